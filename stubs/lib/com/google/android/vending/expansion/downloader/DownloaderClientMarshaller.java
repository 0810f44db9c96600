// Stand-in for the APK Expansion Downloader library's DownloaderClientMarshaller (not served): starts the
// downloader service when the main expansion file is not where Google Play puts it, and makes the client stub
// that binds to the service and hands the service's messages to the app's IDownloaderClient.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

public class DownloaderClientMarshaller {
    private static final String TAG = "DownloaderClient";

    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    // the alarm receiver's form: the real library makes an activity PendingIntent of it for its notification
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        return startDownloadServiceIfRequired(context, (PendingIntent) null, serviceClass);
    }

    // notificationClient: the real library's download notification opens it; this stand-in posts no notification
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        Helpers.init(context);
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        // Only the main file's existence counts; the real library also checks its recorded size.
        if (Helpers.getExpansionFile(context, true, versionCode).isFile())
            return NO_DOWNLOAD_REQUIRED;
        Log.i(TAG, "main expansion file " + versionCode + " missing: starting " + serviceClass.getName());
        context.startService(new Intent(context, serviceClass));
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private boolean m_Bound;

            private final Messenger m_Messenger = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Only state changes are passed on; the real stub also forwards progress, so
                    // onDownloadProgress never runs here.
                    if (msg.what != MSG_ONDOWNLOADSTATE_CHANGED)
                        return false;
                    client.onDownloadStateChanged(msg.arg1);
                    return true;
                }
            }));

            private final ServiceConnection m_Connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.v(TAG, "service disconnected: " + name);
                }
            };

            @Override
            public Messenger getMessenger() {
                return m_Messenger;
            }

            @Override
            public void connect(Context c) {
                if (m_Bound)
                    return;
                m_Bound = c.bindService(new Intent(c, serviceClass), m_Connection, Context.BIND_DEBUG_UNBIND);
                if (!m_Bound)
                    Log.e(TAG, "cannot bind to " + serviceClass.getName());
            }

            @Override
            public void disconnect(Context c) {
                if (!m_Bound)
                    return;
                c.unbindService(m_Connection);
                m_Bound = false;
            }
        };
    }
}
