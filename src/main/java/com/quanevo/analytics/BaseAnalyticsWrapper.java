/*
 * Abstract base for an analytics backend, reached through a static singleton. Each subclass
 * construction replaces the stored instance, so getInstance returns the most recently constructed
 * wrapper, or null before any exists. Subclasses supply lifecycle hooks, event and revenue
 * sending, deep-link requests and event-name mapping.
 */
package com.quanevo.analytics;

import android.app.Activity;
import android.app.Application;

import java.util.HashMap;

public abstract class BaseAnalyticsWrapper {
    private static BaseAnalyticsWrapper mInstance = null;

    protected BaseAnalyticsWrapper() {
        // The last constructed instance wins and replaces any earlier one.
        mInstance = this;
    }

    public static BaseAnalyticsWrapper getInstance() {
        return mInstance;
    }

    public abstract void init(Application app);

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void shutdown(Activity activity);

    public abstract void sendEvent(Activity activity, String eventName, HashMap<String, Object> params);

    public abstract void sendRevenue(String product_id_full, double price, String currency, String purchaseToken);

    /**
     * Reports the screen through the subclass's sendEvent as a "CurrentScreen" event whose only
     * parameter, "name", holds the screen name.
     */
    public void setCurrentScreen(Activity activity, String name) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        sendEvent(activity, "CurrentScreen", params);
    }

    public abstract void requestDeepLink(Activity activity);

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void activityIsReady(Activity activity) {
    }

    protected abstract String getMappedEventName(String eventName);

}
