// Stand-in for the APK Expansion Downloader library's DownloaderService (not served): the service that asks
// Google Play's licence server for the expansion files' URLs and downloads them. There is no Google Play here:
// its licence server refuses this package, so no URL comes back and the download ends in STATE_FAILED_UNLICENSED.
// Clients bind to it and get its state through their Messenger (DownloaderServiceMarshaller / ClientMarshaller).
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    private final Handler m_Handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what != DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE)
                return false;
            m_ClientMessenger = msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
            sendState();
            return true;
        }
    });
    private final Messenger m_ServiceMessenger = new Messenger(m_Handler);
    private Messenger m_ClientMessenger;
    private int m_State = IDownloaderClient.STATE_IDLE;

    // the app's licensing key (Base64 RSA) that checks the licence server's signed answer
    public abstract String getPublicKey();

    // salt of the cached licence answer
    public abstract byte[] getSALT();

    // receiver of the alarm that retries a paused download; a refused licence is final, so none is set here
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return m_ServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        // The key and salt are only measured here; the real service verifies the signed answer
        // with them.
        Log.i(TAG, "licence check of " + getPackageName() + " (public key of " + getPublicKey().length()
                + " chars, salt of " + getSALT().length + " bytes)");
        // the answer of the licence server comes back later, as Google Play's does
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "licence server: NOT_LICENSED, no expansion file URL for " + getPackageName());
                // Every start ends here, whatever the key; the real service can fetch URLs and
                // download.
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void setState(int state) {
        m_State = state;
        sendState();
    }

    private void sendState() {
        if (m_ClientMessenger == null)
            return;
        try {
            m_ClientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, m_State, 0));
        } catch (RemoteException e) {
            Log.e(TAG, "client gone", e);
            m_ClientMessenger = null;
        }
    }
}
