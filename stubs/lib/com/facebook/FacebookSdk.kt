// Stand-in for the Facebook SDK's core (com.facebook.android:facebook-core; a sign-in service, not reachable here):
// FacebookSdk, CallbackManager (hands an activity result to the callback registered for its request code),
// FacebookCallback, FacebookException, AccessToken. The login itself is in com.facebook.login.LoginManager.
package com.facebook

import android.content.Context
import android.content.Intent
import android.util.Log

object FacebookSdk {
    @JvmStatic
    fun sdkInitialize(applicationContext: Context) {
        // Only logs here; the real SDK reads the app ID from the manifest.
        Log.i("FacebookSdk", "sdkInitialize for ${applicationContext.packageName}")
    }
}

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}

internal class CallbackManagerImpl : CallbackManager {
    private val m_callbacks = HashMap<Int, (Int, Intent?) -> Unit>()

    fun registerCallback(requestCode: Int, callback: (Int, Intent?) -> Unit) {
        m_callbacks[requestCode] = callback
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = m_callbacks[requestCode] ?: return false
        callback(resultCode, data)
        return true
    }
}

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

open class FacebookException(message: String?) : RuntimeException(message)

class AccessToken(val token: String)
