/*
 * Connects Facebook login to the club's Firebase sign-in. init registers a callback on the shared
 * LoginManager through the given callback manager, so it must run before auth starts a login that
 * asks for the e-mail and public profile. A success hands the access token on as a Firebase
 * credential, and a cancel or an error reports a failed Facebook sign-in to the club screen.
 */
package com.quanevo.dominiclub.auth

import android.util.Log
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.firebase.auth.FacebookAuthProvider
import com.quanevo.dominiclub.DCActivity

object FacebookAuth {
    private val TAG = FacebookAuth::class.simpleName

    fun init(callbackManager: CallbackManager) {
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                // Without a live club screen the token is dropped and nothing is reported.
                val activity = DCActivity.sharedInstance() ?: return
                FirebaseSignIn.signInWithCredential(activity, FacebookAuthProvider.getCredential(result.accessToken.token), DCActivity.SIGN_IN_TYPE.FACEBOOK)
            }

            override fun onCancel() {
                Log.i(TAG, "Facebook login cancelled")
                DCActivity.sharedInstance()?.signInFailed(DCActivity.SIGN_IN_TYPE.FACEBOOK)
            }

            override fun onError(error: FacebookException) {
                Log.w(TAG, "Facebook login failed: ${error.message}")
                DCActivity.sharedInstance()?.signInFailed(DCActivity.SIGN_IN_TYPE.FACEBOOK, error.localizedMessage)
            }
        })
    }

    fun auth(activity: DCActivity) {
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("email", "public_profile"))
    }
}
