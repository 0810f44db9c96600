/*
 * Opens the support page in a full-screen WebView and adds the handed-over fields and tags to its
 * URL as query parameters. Each key k of the fields object becomes the parameter "tf_" + k, e.g.
 * {"subject":"Crash","level":3} gives tf_subject=Crash and tf_level=3, since getString turns the
 * number into text.
 */
package com.quanevo.bfg.placeholder.support.Zendesk.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanevo.bfg.placeholder.support.Zendesk.ZendeskManager;

import org.json.JSONObject;

import java.util.Iterator;

// The customer-support screen: the support page, its request form filled in with the handed-over fields and tags
public class ZendeskActivity extends Activity {
    private static final String TAG = "ZendeskActivity";
    public static final String EXTRA_FIELDS = "zendesk_fields";
    public static final String EXTRA_TAGS = "zendesk_tags";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri.Builder url = Uri.parse(ZendeskManager.getInstance().getSupportUrl()).buildUpon();
        String fields = getIntent().getStringExtra(EXTRA_FIELDS);
        String tags = getIntent().getStringExtra(EXTRA_TAGS);
        try {
            // Absent fields count as an empty object; text that is not a JSON object is logged,
            // and the page opens without field parameters.
            JSONObject json = new JSONObject(fields != null ? fields : "{}");
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                url.appendQueryParameter("tf_" + key, json.getString(key));
            }
        } catch (Exception e) {
            Log.e(TAG, "fields: " + e);
        }
        // Tags go in unchanged as a single parameter, and only when non-empty.
        if (tags != null && !tags.isEmpty())
            url.appendQueryParameter("tags", tags);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links on the page load inside this WebView rather than in a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        Log.d(TAG, "show: " + url);
        webView.loadUrl(url.toString());
    }
}
