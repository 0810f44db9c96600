/*
 * Builds a "FirstRun" SessionEvent that carries a version code and a version name.
 */
package com.quanevo.analytics.AppAnalytics.Events;

import android.app.Activity;

import com.quanevo.analytics.AppAnalytics.SessionEvent;

public class FirstStartEvent extends SessionEvent {
    private static String EVENT_NAME = "FirstRun";

    private static String PARAM_VERSION = "version";
    private static String PARAM_VERSION_NAME = "version_name";

    public FirstStartEvent(Activity activity) {
        super(activity, EVENT_NAME);
        // Both values are fixed literals, so every install reports code 1 and name "1.0".
        addParam(PARAM_VERSION, 1);// Потом можно исправить код версии
        addParam(PARAM_VERSION_NAME, "1.0");// Потом можно исправить имя версии
    }
}
