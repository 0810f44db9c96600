/*
 * Asks the user for Android runtime permissions through the given activity and reports each
 * outcome to a PermissionCallback. getPermissions drops the permissions already granted and, if
 * none are left, calls onPermissionsGranted. Otherwise, on API 23 and up, it sorts each missing
 * permission three ways: denied before (the callback decides whether to ask again), never asked (a
 * SharedPreferences flag tells this apart, and the permission is requested), or blocked (the
 * callback may open the app settings page). The host activity must forward
 * onRequestPermissionsResult and onActivityResult here. Both re-run getPermissions with the stored
 * callback, so the flow repeats until everything is granted or the callbacks stop asking.
 */
package com.quanevo.bfg.placeholder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.PermissionChecker;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class Permission
{
    private Activity m_Activity = null;
    /**
     * The callback and list from the most recent getPermissions call, kept so the two result hooks
     * can resume the same flow.
     */
    private PermissionCallback m_Callback = null;
    private ArrayList<String> m_RequestPermissions = null;

    /**
     * Request code for the system permission dialog; onRequestPermissionsResult only acts on
     * results carrying it.
     */
    private final static int REQUEST_READ_WRITE = 200;
    /**
     * SharedPreferences file holding one boolean per permission name, keyed by the permission
     * string itself.
     */
    private static String m_srPrefName = "Permissions";
    /**
     * Request code for the app settings screen, matched in onActivityResult.
     */
    private final static int PERMISSION_REQUEST_CODE = 1;
    
    public Permission(Activity activity)
    {
        m_Activity = activity;
    }

    // when permission is asked for the first time it will return false so we must differentiate between the first time asking for permission and subsequently
    private void firstTimeAskingPermission(String permission, boolean isFirstTime)
    {
        SharedPreferences sharedPreference = m_Activity.getSharedPreferences(m_srPrefName, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once, so a read in the same pass already sees
        // false.
        sharedPreference.edit().putBoolean(permission, isFirstTime).apply();
    }

    private boolean isFirstTimeAskingPermission(String permission)
    {
        // The default of true makes a permission with no stored key count as never asked.
        return m_Activity.getSharedPreferences(m_srPrefName, Context.MODE_PRIVATE).getBoolean(permission, true);
    }

    private void openApplicationSettings()
    {
        // The package: URI opens the details page of this app rather than a generic settings list.
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, 
                                              Uri.parse("package:" + m_Activity.getPackageName()));
        safedk_Activity_startActivityForResult(m_Activity, appSettingsIntent, PERMISSION_REQUEST_CODE);
    }

    public void getPermission(String requestPermission, PermissionCallback callback)
    {
        ArrayList<String> mRequestPermission = new ArrayList<>();
        mRequestPermission.add(requestPermission);
        getPermissions(mRequestPermission, callback);
    }

    public void getPermissions(ArrayList<String> requestPermissions, PermissionCallback callback)
    {
        // Stored before anything else so that a later result callback re-checks the same request.
        m_Callback = callback;
        m_RequestPermissions = requestPermissions;
        ArrayList<String> notGrantedPermissions = checkPermission(requestPermissions);

        // If all permission granted
        if (notGrantedPermissions.isEmpty())
        {
            // Called synchronously, before getPermissions returns.
            m_Callback.onPermissionsGranted();
            return;
        }

        // If some permission not granted
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ArrayList<String> permissionsToAsk = new ArrayList<>();
            boolean bOpenSettings = false;

            for (String permission : notGrantedPermissions)
            {
                // If user previously denied the permission
                if (m_Activity.shouldShowRequestPermissionRationale(permission)) 
                {
                    // if user wants to ask again for that permission
                    if (m_Callback.onPermissionPreviouslyDenied(permission))
                        permissionsToAsk.add(permission);
                }

                // Either never asked before or denied with 'don't ask again'
                else
                {
                    // A permission never asked and one blocked with "don't ask again" both give
                    // false for the rationale, so only the stored flag separates them.
                    if (isFirstTimeAskingPermission(permission))
                    {
                       // The flag is cleared before the request, so on the next pass a false
                       // rationale for this permission is read as blocked.
                       firstTimeAskingPermission(permission, false);
                       permissionsToAsk.add(permission);
                    }

                    else
                    {
                        // Android denies a request for it without asking: it is checked again on return from the settings
                        if (m_Callback.onPermissionDisabled(permission))
                            bOpenSettings = true;
                    }
                }
            }
            // Settings open at most once per call, even if several permissions are blocked; the
            // dialog for the askable ones is still requested afterwards.
            if (bOpenSettings)
                openApplicationSettings();

            if (!permissionsToAsk.isEmpty())
                requestPermission(permissionsToAsk);
        }
    }

    private ArrayList<String> checkPermission(ArrayList<String> requestPermissions) 
    {
        ArrayList<String> notGrantedPermissions = new ArrayList<>();

        for (String permission : requestPermissions) 
        {
            // Any result other than PERMISSION_GRANTED counts as missing.
            if (PermissionChecker.checkSelfPermission(m_Activity, permission) != PackageManager.PERMISSION_GRANTED)
                notGrantedPermissions.add(permission);

        }
        return notGrantedPermissions;
    }

    private void requestPermission(ArrayList<String> permissions) 
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            String[] permissionListArray = new String[permissions.size()];
            permissionListArray = permissions.toArray(permissionListArray);
            // The answer arrives in the activity's onRequestPermissionsResult, which must pass it
            // on to this object.
            m_Activity.requestPermissions(permissionListArray, REQUEST_READ_WRITE);
        }
    }

    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (requestCode == REQUEST_READ_WRITE)
                getPermissions(new ArrayList<>(Arrays.asList(permissions)), m_Callback);
        }
    }

    public void onActivityResult(int requestCode)
    {
        if (requestCode == PERMISSION_REQUEST_CODE)
            getPermissions(m_RequestPermissions, m_Callback);
    }

    /**
     * Logs a fixed message, ignores a null intent, and otherwise starts the intent for a result
     * with the given code.
     */
    public static void safedk_Activity_startActivityForResult(Activity activity, Intent intent,
            int requestCode)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null)
        {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
