/*
 * Static entry points for analytics: init builds an AdjustAnalyticsWrapper from the config and
 * initializes it with the application, and each other method forwards its call to the object
 * returned by BaseAnalyticsWrapper.getInstance().
 */
package com.quanevo.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

public class AnalyticsWrapper {

    public static void init(Application app, SharedPreferences preferences, AnalyticsConfig config) {
        new AdjustAnalyticsWrapper(config).init(app);
    }

    public static void activityIsReady(Activity activity) {
        BaseAnalyticsWrapper.getInstance().activityIsReady(activity);
    }

    public static void requestDeepLink(Activity activity) {
        BaseAnalyticsWrapper.getInstance().requestDeepLink(activity);
    }

    public static void onResume(Activity activity) {
        BaseAnalyticsWrapper.getInstance().onResume(activity);
    }

    public static void onPause(Activity activity) {
        BaseAnalyticsWrapper.getInstance().onPause(activity);
    }

    public static void shutdown(Activity activity) {
        BaseAnalyticsWrapper.getInstance().shutdown(activity);
    }

    /**
     * price is passed on unchanged, so callers give it in currency units, as BillingGoogleNew
     * does.
     */
    public static void sendRevenue(String productId, double price, String currency, String purchaseToken) {
        BaseAnalyticsWrapper.getInstance().sendRevenue(productId, price, currency, purchaseToken);
    }
}
