/*
 * Builds a "Rating.WindowLater" SessionEvent with a single "choice" parameter.
 */
package com.quanevo.analytics.AppAnalytics.Events;

import android.app.Activity;

import com.quanevo.analytics.AppAnalytics.SessionEvent;

public class RatingEvent extends SessionEvent {
    private static String EVENT_NAME = "Rating.WindowLater";

    private static String PARAM_CHOICE = "choice";

    /**
     * These are the choice values offered to callers. The constructor passes choice through
     * without checking it against them.
     */
    public static String EVENT_PARAM_RATE_NO = "no";
    public static String EVENT_PARAM_RATE_YES = "yes";
    public static String EVENT_PARAM_RATE_NEVER = "never";

    public RatingEvent(Activity activity, String choice) {
        super(activity, EVENT_NAME);
        addParam(PARAM_CHOICE, choice);
    }
}
