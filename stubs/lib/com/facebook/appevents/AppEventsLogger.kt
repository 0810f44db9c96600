// Stand-in for the Facebook SDK's app events (com.facebook.android:facebook-core; an analytics service, not reachable here): the app's activation
// is logged, as it would be sent to Facebook.
package com.facebook.appevents

import android.app.Application
import android.util.Log

object AppEventsLogger {
    @JvmStatic
    fun activateApp(application: Application) {
        Log.i("AppEventsLogger", "activateApp ${application.packageName}")
    }
}
