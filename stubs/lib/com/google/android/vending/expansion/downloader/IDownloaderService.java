// Stand-in for the APK Expansion Downloader library's IDownloaderService (not served): what a client asks of the service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    // the service sends its state (and later changes) to this client messenger
    void onClientUpdated(Messenger clientMessenger);
}
