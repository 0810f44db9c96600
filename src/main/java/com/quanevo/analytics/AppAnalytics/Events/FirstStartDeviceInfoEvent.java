/*
 * Builds a "UserInfo.Device" SessionEvent that records five device properties as parameters when
 * it is constructed. These are the OS release and the Build brand, model, product and device
 * strings. Sending is left to the caller.
 */
package com.quanevo.analytics.AppAnalytics.Events;

import android.app.Activity;
import android.os.Build;

import com.quanevo.analytics.AppAnalytics.SessionEvent;

public class FirstStartDeviceInfoEvent extends SessionEvent {
    private static String EVENT_NAME = "UserInfo.Device";

    private static String PARAM_VERSION = "version";
    private static String PARAM_BRAND = "brand";
    private static String PARAM_MODEL = "model";
    private static String PARAM_PRODUCT = "product";
    private static String PARAM_DEVICE = "device";

    public FirstStartDeviceInfoEvent(Activity activity) {
        super(activity, EVENT_NAME);
        // VERSION.RELEASE is the user-visible Android version string, such as "13", not the
        // integer SDK level.
        addParam(PARAM_VERSION, android.os.Build.VERSION.RELEASE);
        addParam(PARAM_BRAND, Build.BRAND);
        addParam(PARAM_MODEL, Build.MODEL);
        addParam(PARAM_PRODUCT, Build.PRODUCT);
        addParam(PARAM_DEVICE, Build.DEVICE);
    }
}
