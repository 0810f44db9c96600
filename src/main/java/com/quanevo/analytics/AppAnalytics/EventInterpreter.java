/*
 * Turns a JSON object string into a SessionEvent: each top-level key becomes a parameter holding
 * its parsed value, and then the event is sent. Any parse or send failure is only printed.
 */
package com.quanevo.analytics.AppAnalytics;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventInterpreter {

    public static void sendAnalyticsJson(Activity activity, String eventName, String jsonParams) {
        try {
            SessionEvent sessionEvent = new SessionEvent(activity, eventName);
            JSONObject json = new JSONObject(jsonParams);
            JSONArray keys = json.names();
            // names() returns null for an empty object such as "{}", so the event is then sent
            // with no parameters.
            if (keys != null) {
                for (int i = 0; i < keys.length(); i++) {
                    sessionEvent.addParam(keys.getString(i), json.get(keys.getString(i)));
                }
            }
            sessionEvent.sendEvent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
