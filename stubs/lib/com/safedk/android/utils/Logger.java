// Stand-in for SafeDK's Logger (SafeDK is not served): the instrumented calls log their line.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
