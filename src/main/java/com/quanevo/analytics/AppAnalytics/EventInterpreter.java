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
            if (keys != null) {
                for (int key = 0; key < keys.length(); key++) {
                    sessionEvent.addParam(keys.getString(key), json.get(keys.getString(key)));
                }
            }
            sessionEvent.sendEvent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
