// Stand-in for the Facebook SDK's login (com.facebook.android:facebook-login; a sign-in service, not reachable here): the login
// is started for result (action LoginManager.ACTION_LOGIN, extra "permissions", request code 64206); the result the
// device returns reaches the callback registered on the CallbackManager: RESULT_CANCELED -> onCancel, an
// "accessToken" extra -> onSuccess, otherwise onError (with the "error" extra when there is one).
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.FacebookException

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        (callbackManager as CallbackManagerImpl).registerCallback(LOGIN_REQUEST_CODE) { resultCode, data ->
            val token = data?.getStringExtra("accessToken")
            when {
                resultCode == Activity.RESULT_CANCELED -> callback.onCancel()
                token != null -> callback.onSuccess(LoginResult(AccessToken(token)))
                else -> callback.onError(FacebookException(data?.getStringExtra("error") ?: "Facebook sign-in failed"))
            }
        }
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val intent = Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", ArrayList(permissions))
        // Throws ActivityNotFoundException if nothing handles ACTION_LOGIN; the real SDK falls
        // back to a web login.
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE)
    }

    companion object {
        const val ACTION_LOGIN = "com.facebook.LOGIN"
        private const val LOGIN_REQUEST_CODE = 64206
        private val s_instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = s_instance
    }
}
