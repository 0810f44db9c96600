// Stand-in for the phone's media store (authority "media", part of the device stand-in): each inserted row is
// kept in memory and its file lands in a folder.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStore extends ContentProvider
{
    public static File dir;
    public static final List<ContentValues> rows = new ArrayList<>();
    /** The last file handed out for writing. */
    public static ParcelFileDescriptor opened;

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values)
    {
        rows.add(values);
        System.out.println("[device] media store: " + values);
        return ContentUris.withAppendedId(uri, rows.size());
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        return opened = ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment() + ".jpg"), ParcelFileDescriptor.parseMode(mode));
    }
    /**
     * query always gives null, and delete and update change nothing, unlike Android's media store.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
