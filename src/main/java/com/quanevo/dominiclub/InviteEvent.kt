/*
 * Sends invite analytics events only while the private enable flag is true. One path goes through
 * EventInterpreter with an Activity, and the other goes through the native onSendEventOnce with a
 * unique key.
 */
package com.quanevo.dominiclub

import android.app.Activity

import com.quanevo.analytics.AppAnalytics.EventInterpreter

class InviteEvent {

    companion object{

        // переключатель отправки событий
        private var enable = true

        fun sendAnalytics(activity:Activity, nameEvent: String, jsonData:String)
        {
            if(!enable)
                return

            EventInterpreter.sendAnalyticsJson(activity, nameEvent, jsonData)
        }

        fun sendAnalyticsEngine(uniqueKey:String, nameEvent: String, jsonData:String)
        {
            if(!enable)
                return

            onSendEventOnce(uniqueKey, nameEvent, jsonData)
        }

        /**
         * Implemented in native code, so its library must be loaded before sendAnalyticsEngine is
         * called.
         */
        external fun onSendEventOnce(uniqueKey:String, eventName: String, json:String)
    }
}
