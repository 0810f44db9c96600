/*
 * Builds a "Rating.WindowFirstTime" SessionEvent with a single "choice" parameter. The choice
 * string is added exactly as given.
 */
package com.quanevo.analytics.AppAnalytics.Events;

import android.app.Activity;

import com.quanevo.analytics.AppAnalytics.SessionEvent;

public class RatingFirstTimeEvent extends SessionEvent {
    private static String EVENT_NAME = "Rating.WindowFirstTime";

    private static String PARAM_CHOICE = "choice";

    public RatingFirstTimeEvent(Activity activity, String choice) {
        super(activity, EVENT_NAME);
        addParam(PARAM_CHOICE, choice);
    }
}
