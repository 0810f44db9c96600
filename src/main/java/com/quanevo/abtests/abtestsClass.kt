/*
 * Loads remote config with bundled defaults, then reports every key starting with the A/B test
 * prefix to analytics, sending one event per key. initClass should run first, because getValue
 * reads whichever config is active when it is called. The onComplete callback runs only after
 * activation and reporting.
 */
package com.quanevo.abtests

import android.app.Activity
import android.util.Log
import com.quanevo.analytics.AppAnalytics.EventInterpreter
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import org.json.JSONObject

class abtestsClass {
    companion object staticFields {
        val TAG: String = javaClass.simpleName
        private val m_abTestsPrefix = "AB_TEST_"
        private val m_abTestValueEvent = "AB_TEST_VALUE"

        fun initClass(_activity: Activity, onComplete: () -> Unit) {
            val remoteConfig = Firebase.remoteConfig

            remoteConfig.setDefaultsAsync(R.xml.abtests_defaults)
            // The listener runs whether the fetch succeeds or fails, so after a failed fetch the
            // reported values come from the defaults or from a previously activated config.
            remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
                val logString: String = "remoteConfig "
                Log.d(TAG, logString + "activated")
                Log.d(TAG, logString + if (task.isSuccessful) "fetch complete" else "fetch failed")
                sendABTestValues(_activity)

                onComplete()
            }
        }

        @JvmStatic
        fun getValue(_key: String): String {
            return Firebase.remoteConfig.getString(_key)
        }

        private fun sendABTestValues(_activity: Activity) {
            val keysSet = Firebase.remoteConfig.getKeysByPrefix(m_abTestsPrefix)
            val it = keysSet.iterator()
            while (it.hasNext()) {
                val abTestKey = it.next()
                val abTestValue = getValue(abTestKey)
                val jsonAB = JSONObject(mapOf(abTestKey to abTestValue)).toString()
                EventInterpreter.sendAnalyticsJson(_activity, m_abTestValueEvent, jsonAB)
            }
        }
    }
}
