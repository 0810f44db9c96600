/*
 * A SessionEvent named "StopFirstLoad" that carries no parameters of its own.
 */
package com.quanevo.analytics.AppAnalytics.Events;

import android.app.Activity;

import com.quanevo.analytics.AppAnalytics.SessionEvent;

public class FailedStartEvent extends SessionEvent {
    private static String EVENT_NAME = "StopFirstLoad";

    public FailedStartEvent(Activity activity) {
        super(activity, EVENT_NAME);
    }
}
