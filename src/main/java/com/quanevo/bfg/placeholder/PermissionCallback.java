package com.quanevo.bfg.placeholder;

/**
 * Returning true from either boolean method asks again or opens the app settings.
 */
public interface PermissionCallback 
{
    // Called when all requested permissions are granted
    void onPermissionsGranted();

    // When permission denied previously and will ask again then this method will call 
    boolean onPermissionPreviouslyDenied(String permission);

    // When permission is disabled from the setting then this method will call 
    boolean onPermissionDisabled(String permission);
}
