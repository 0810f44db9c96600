/*
 * Lazily created single instance that holds the support page URL. init reads it from the
 * zendesk_url string resource, and show starts ZendeskActivity from the game activity with the
 * ticket fields and tags as intent extras. init has to run before the activity opens, since
 * ZendeskActivity parses getSupportUrl(), which stays null until then.
 */
package com.quanevo.bfg.placeholder.support.Zendesk;

import android.content.Intent;
import android.util.Log;

import com.quanevo.bfg.placeholder.App;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.support.Zendesk.ui.ZendeskActivity;
import com.quanevo.cc5.R;

public class ZendeskManager {
    private static final String TAG = "ZendeskManager";
    private static ZendeskManager m_Instance = null;

    private String m_SupportUrl = null;

    public static ZendeskManager getInstance() {
        if (m_Instance == null)
            m_Instance = new ZendeskManager();
        return m_Instance;
    }

    public void init() {
        m_SupportUrl = App.getApp().getString(R.string.zendesk_url);
        Log.d(TAG, "init: " + m_SupportUrl);
    }

    public String getSupportUrl() {
        return m_SupportUrl;
    }

    // Opens the support screen with the ticket's fields (json object) and tags
    public void show(String fieldsJson, String tags) {
        GameActivity activity = GameActivity.getGameActivity();
        Intent intent = new Intent(activity, ZendeskActivity.class);
        intent.putExtra(ZendeskActivity.EXTRA_FIELDS, fieldsJson);
        intent.putExtra(ZendeskActivity.EXTRA_TAGS, tags);
        activity.startActivity(intent);
    }
}
