// Part of the device stand-in: the app as the phone runs it after installing it. A phone grants the manifest's
// install-time permissions before the app starts; Robolectric grants none (and without INTERNET the Adjust SDK
// refuses to start and drops every event).
package device;

import android.Manifest;
import android.content.Context;

import com.quanevo.bfg.placeholder.App;

import org.robolectric.Shadows;

public class InstalledApp extends App
{
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Only these three are granted; a phone grants every install-time permission the manifest
        // declares.
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
    }
}
