package com.quanevo.bfg.placeholder.downloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

// Downloads the game's OBB (expansion file) from Google Play when it is missing
public class GooglePlayObbDownloaderService extends DownloaderService {
    // the app's licensing key from the Google Play Console (Services & APIs)
    private static final String BASE64_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    private static final byte[] SALT = new byte[] {
        7, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84
    };

    /**
     * Handed to the downloader library for its license check.
     */
    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // The library needs a class name, not an instance, to address the alarm receiver.
        return GooglePlayObbAlarmReciever.class.getName();
    }
}
