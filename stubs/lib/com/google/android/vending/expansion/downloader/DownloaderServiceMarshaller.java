// Stand-in for the APK Expansion Downloader library's DownloaderServiceMarshaller (not served): a client's calls
// to the service become messages to the service's Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * The proxy forwards only onClientUpdated; the library's proxy also sends abort, pause, continue,
 * download-flag and status requests to the service.
 */
public class DownloaderServiceMarshaller {
    private static final String TAG = "DownloaderService";

    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;
    public static final String PARAM_MESSENGER = "EMH";

    public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                Bundle params = new Bundle();
                params.putParcelable(PARAM_MESSENGER, clientMessenger);
                msg.setData(params);
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "client update not sent", e);
                }
            }
        };
    }
}
