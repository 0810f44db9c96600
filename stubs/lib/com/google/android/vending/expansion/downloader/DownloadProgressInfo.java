// Stand-in for the APK Expansion Downloader library's DownloadProgressInfo (not served): bytes done out of the
// bytes of all expansion files. Nothing is downloaded here (the licence is refused first), so none is ever sent.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
