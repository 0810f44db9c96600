// Stand-in for the APK Expansion Downloader library's Helpers (not served): where Google Play puts the expansion
// files, and the string resource of each download state. The real library ships those strings as its own
// resources; here they are the app's (res/values/downloader_strings.xml), looked up by name.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    private static Context s_AppContext;

    static void init(Context context) {
        s_AppContext = context.getApplicationContext();
    }

    // <external storage>/Android/obb/<package>/main.<versionCode>.<package>.obb (patch. for the patch file)
    static File getExpansionFile(Context c, boolean mainFile, int versionCode) {
        String name = (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName() + "/" + name);
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        String name;
        switch (state) {
            case IDownloaderClient.STATE_IDLE: name = "state_idle"; break;
            case IDownloaderClient.STATE_FETCHING_URL: name = "state_fetching_url"; break;
            case IDownloaderClient.STATE_DOWNLOADING: name = "state_downloading"; break;
            case IDownloaderClient.STATE_COMPLETED: name = "state_completed"; break;
            case IDownloaderClient.STATE_FAILED_UNLICENSED: name = "state_failed_unlicensed"; break;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL: name = "state_failed_fetching_url"; break;
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL: name = "state_failed_sdcard_full"; break;
            case IDownloaderClient.STATE_FAILED_CANCELED: name = "state_failed_cancelled"; break;
            case IDownloaderClient.STATE_FAILED: name = "state_failed"; break;
            default: name = "state_unknown";
        }
        // Gives 0 if the app lacks the string and throws before init; the real library returns its
        // own IDs.
        return s_AppContext.getResources().getIdentifier(name, "string", s_AppContext.getPackageName());
    }
}
