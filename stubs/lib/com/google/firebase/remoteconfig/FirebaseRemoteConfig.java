// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (firebase-config is not served): the defaults come
// from the app's XML resource (<defaultsMap><entry><key/><value/></entry>...); the Remote Config server cannot be
// reached from here, so fetchAndActivate fails and the values stay the defaults.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig s_Instance;

    private final Context m_Context;
    private final Map<String, String> m_Defaults = new HashMap<>();

    private FirebaseRemoteConfig(Context context) {
        m_Context = context;
    }

    // the Remote Config of the default FirebaseApp
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (s_Instance == null)
            s_Instance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        return s_Instance;
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        Map<String, String> defaults = new HashMap<>();
        try (XmlResourceParser parser = m_Context.getResources().getXml(resourceId)) {
            String key = null, value = null;
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG && "key".equals(parser.getName()))
                    key = parser.nextText();
                else if (event == XmlResourceParser.START_TAG && "value".equals(parser.getName()))
                    value = parser.nextText();
                else if (event == XmlResourceParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null && value != null)
                        defaults.put(key, value);
                    key = value = null;
                }
            }
        } catch (Exception e) {
            // A parse or resource error fails the task and keeps the earlier defaults, whereas
            // Firebase's own defaults parser logs XML parse errors and still completes the task.
            Log.e(TAG, "defaults not read", e);
            result.setException(e);
            return result.getTask();
        }
        synchronized (m_Defaults) {
            m_Defaults.clear();
            m_Defaults.putAll(defaults);
        }
        Log.d(TAG, "defaults: " + defaults);
        result.setResult(null);
        return result.getTask();
    }

    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();
        // The task fails at once with an IOException, whereas the SDK reports a failed fetch as a
        // FirebaseRemoteConfigException.
        result.setException(new IOException("The Remote Config server cannot be reached"));
        return result.getTask();
    }

    // the value of the key, "" when there is none
    public String getString(String key) {
        synchronized (m_Defaults) {
            String value = m_Defaults.get(key);
            return value != null ? value : "";
        }
    }

    public Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        synchronized (m_Defaults) {
            for (String key : m_Defaults.keySet())
                if (key.startsWith(prefix))
                    keys.add(key);
        }
        return keys;
    }
}
