/*
 * Builds one analytics event. addParam collects named values, and a repeated name replaces the
 * earlier value. sendEvent passes the activity, the name and the map itself, not a copy, to the
 * BaseAnalyticsWrapper instance.
 */
package com.quanevo.analytics.AppAnalytics;

import android.app.Activity;

import com.quanevo.analytics.BaseAnalyticsWrapper;

import java.util.HashMap;

public class SessionEvent {
    private final Activity m_Activity;
    private final String m_EventName;
    private final HashMap<String, Object> m_Params = new HashMap<String, Object>();

    public SessionEvent(Activity activity, String eventName) {
        m_Activity = activity;
        m_EventName = eventName;
    }

    public void addParam(String name, Object value) {
        m_Params.put(name, value);
    }

    public void sendEvent() {
        BaseAnalyticsWrapper.getInstance().sendEvent(m_Activity, m_EventName, m_Params);
    }
}
