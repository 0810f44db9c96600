/*
 * Saves an encoded image to the device's shared photo collection so it shows up in the gallery. On
 * API 29 (Android 10) and later it writes through a new MediaStore row. On older versions it
 * writes the bytes to the given file path and then registers that path with MediaStore. A
 * FileNotFoundException on either branch starts a storage-permission request; once the permission
 * is granted, the whole save runs again with the same arguments.
 */
package com.quanevo.bfg.placeholder.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.quanevo.bfg.placeholder.App;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.PermissionCallback;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

public class ImageGallery {
    public static void setImageToGallery(final String filePath, final byte[] imageData, final int imageDataSize) {
       try {
            // From API 29 on, filePath is ignored. The image is decoded and then re-encoded as
            // JPEG at quality 100 into a row that MediaStore creates on the primary external
            // volume, so the stored bytes can differ from imageData.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                final ContentResolver resolver = GameActivity.getGameActivity().getContentResolver();
                final Uri contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                final ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

                // insert returns the new row's content Uri, and opening an output stream on that
                // Uri is what fills the row with image data.
                final Uri imageUri = resolver.insert(contentUri, contentValues);
                try (OutputStream output = resolver.openOutputStream(imageUri)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                }
            } else {
                // Before API 29 the raw bytes are written unchanged, and then the DATA column
                // points the new MediaStore row at that file.
                try (FileOutputStream output = new FileOutputStream(filePath)) {
                    output.write(imageData);
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.DATA, filePath);
                App.getApp().getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
       } catch (FileNotFoundException e) {
            // Catches a failed file or stream open on either branch and asks for
            // WRITE_EXTERNAL_STORAGE. On grant, the method calls itself again. On a previous
            // denial or a disabled permission, a long toast names the permission instead.
            GameActivity.getGameActivity().mPermissions.getPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
                @Override
                public void onPermissionsGranted() {
                    ImageGallery.setImageToGallery(filePath, imageData, imageDataSize);
                }

                @Override
                public boolean onPermissionPreviouslyDenied(@NonNull String permission) {
                    final String MessageFormat = "You must enable %s permission to save image";
                    final String Message = String.format(Locale.US, MessageFormat, permission);
                    Toast.makeText(GameActivity.getGameActivity().getApplicationContext(), Message, Toast.LENGTH_LONG).show();
                    return false;
                }

                @Override
                public boolean onPermissionDisabled(@NonNull String permission) {
                    final String MessageFormat = "You must enable %s permission to save image";
                    final String Message = String.format(Locale.US, MessageFormat, permission);
                    Toast.makeText(GameActivity.getGameActivity().getApplicationContext(), Message, Toast.LENGTH_LONG).show();
                    return false;
                }
            });
       } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
