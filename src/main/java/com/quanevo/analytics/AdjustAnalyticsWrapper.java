/*
 * Reports analytics to the Adjust SDK. init picks the app token by store platform and the
 * environment by the debug flag, starts Adjust, then loads a JSON asset that maps event names to
 * Adjust event tokens. sendEvent and sendRevenue look up a token through getMappedEventName and
 * drop the event with a warning when none is mapped, so names missing from that asset are never
 * tracked. onResume and onPause forward the activity lifecycle to Adjust, and requestDeepLink
 * hands the launching intent's URI to Adjust.
 */
package com.quanevo.analytics;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class AdjustAnalyticsWrapper extends BaseAnalyticsWrapper {
    private static final String TAG = "AdjustAnalyticsWrapper";
    /**
     * Key looked up for every revenue event, so the events asset needs a "Revenue" entry for
     * sendRevenue to track anything.
     */
    private static final String REVENUE_EVENT = "Revenue";

    private final AnalyticsConfig m_Config;
    /**
     * Starts as an empty object, so lookups return null and events are skipped until init has
     * loaded the asset; it stays that way when loading fails.
     */
    private JSONObject m_EventTokens = new JSONObject();

    public AdjustAnalyticsWrapper(AnalyticsConfig config) {
        super();
        m_Config = config;
    }

    @Override
    public void init(Application app) {
        // Any platform value other than "AMAZON_APPSTORE", including the empty default, selects
        // the Google token.
        String appToken = "AMAZON_APPSTORE".equals(m_Config.getSTORE_PLATFORM())
                ? m_Config.getADJUST_APP_TOKEN_AMAZON() : m_Config.getADJUST_APP_TOKEN_GOOGLE();
        String environment = m_Config.getDEBUG() ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig adjustConfig = new AdjustConfig(app, appToken, environment);
        if (m_Config.getDEBUG())
            adjustConfig.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(adjustConfig);

        // Reads the whole asset; readLine drops the line breaks, which JSON does not need. Any
        // read or parse error is only logged and leaves the previous map in place.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(app.getAssets().open(m_Config.getADJUST_EVENTS_CONFIG()), "UTF-8"))) {
            StringBuilder json = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                json.append(line);
            m_EventTokens = new JSONObject(json.toString());
        } catch (Exception e) {
            Log.e(TAG, "cannot read " + m_Config.getADJUST_EVENTS_CONFIG() + ": " + e);
        }
        Log.d(TAG, "init: " + environment + ", " + m_EventTokens.length() + " events mapped");
    }

    @Override
    public void onResume(Activity activity) {
        Adjust.onResume();
    }

    @Override
    public void onPause(Activity activity) {
        Adjust.onPause();
    }

    @Override
    public void shutdown(Activity activity) {
        Log.d(TAG, "shutdown: " + activity.getClass().getSimpleName());
    }

    @Override
    public void sendEvent(Activity activity, String eventName, HashMap<String, Object> params) {
        String token = getMappedEventName(eventName);
        if (token == null) {
            Log.w(TAG, "sendEvent: no Adjust token for " + eventName);
            return;
        }
        AdjustEvent event = new AdjustEvent(token);
        // params must not be null; each value is sent as its String.valueOf text, so a null value
        // arrives as "null".
        for (Map.Entry<String, Object> param : params.entrySet())
            event.addCallbackParameter(param.getKey(), String.valueOf(param.getValue()));
        Adjust.trackEvent(event);
        Log.d(TAG, "sendEvent: " + eventName + " (" + token + ") " + params);
    }

    @Override
    public void sendRevenue(String product_id_full, double price, String currency, String purchaseToken) {
        String token = getMappedEventName(REVENUE_EVENT);
        if (token == null) {
            Log.w(TAG, "sendRevenue: no Adjust token for " + REVENUE_EVENT);
            return;
        }
        AdjustEvent event = new AdjustEvent(token);
        // price is in currency units, not micros, and the purchase token doubles as the order id.
        event.setRevenue(price, currency);
        event.setOrderId(purchaseToken);
        event.addCallbackParameter("product_id", product_id_full);
        Adjust.trackEvent(event);
        Log.d(TAG, "sendRevenue: " + product_id_full + " " + price + " " + currency + " (" + token + ")");
    }

    @Override
    public void requestDeepLink(Activity activity) {
        Uri data = activity.getIntent().getData();
        if (data != null) {
            Log.d(TAG, "requestDeepLink: " + data);
            Adjust.appWillOpenUrl(data, activity);
        }
    }

    @Override
    protected String getMappedEventName(String eventName) {
        // optString with a null fallback returns null for an absent key, which both senders treat
        // as "not mapped".
        return m_EventTokens.optString(eventName, null);
    }
}
