/*
 * Downloads a web page and its linked assets in the background, and flags the more-games cache
 * ready when that succeeds.
 */
package com.quanevo.bfg.placeholder.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.quanevo.bfg.placeholder.GameActivity;

import java.net.URL;

public class WebDownloadTask extends AsyncTask<String, Integer, String> {

    String _localWwwDir;

    public WebDownloadTask(String localWwwDir)
    {
        _localWwwDir = localWwwDir;
    }

    /**
     * Only sUrl[0] is used; any exception is logged and yields a null result.
     */
    @Override
    protected String doInBackground(String... sUrl) {
        try {
            URL url = new URL(sUrl[0]);
            WebsiteDownloader downloader = new WebsiteDownloader(_localWwwDir);
            return downloader.DownloadFile(url, true);
        } catch (Exception e) {
            Log.e("App", "Exception: " + Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * A null result, from a failure or from a path outside the root, leaves the flag unset.
     */
    @Override
    protected void onPostExecute(String result) {
        if (result != null)
            GameActivity.getGameActivity().setIsMoreGamesCacheReady(true);
    }
}
