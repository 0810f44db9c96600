/*
 * Sends one HTTP GET off the main thread. doInBackground fetches the first URL argument and turns
 * the outcome into a one-line text, and onPostExecute logs that text on the main thread.
 */
package com.quanevo.bfg.placeholder.server;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestToServer extends AsyncTask<String, Void, String> {
    private static final String TAG = "RequestToServer";

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            StringBuilder reply = new StringBuilder();
            // Status codes of 400 and above are read from the error stream, so the server's error
            // body still appears in the result; lines are joined without separators.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    code < 400 ? connection.getInputStream() : connection.getErrorStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null)
                    reply.append(line);
            }
            return "GET " + urls[0] + " -> " + code + " " + reply;
        } catch (Exception e) {
            return "GET " + urls[0] + " failed: " + e;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, result);
    }
}
