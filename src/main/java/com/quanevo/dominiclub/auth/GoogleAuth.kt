/*
 * Runs Google sign-in for the club screen in two halves. auth starts the sign-in intent for a
 * result, asks for an ID token for the app's web client id and uses the GOOGLE ordinal as the
 * request code. The screen must then hand the returned intent to processAuth, which sends the
 * account's ID token on to Firebase.
 */
package com.quanevo.dominiclub.auth

import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.GoogleAuthProvider
import com.quanevo.dominiclub.DCActivity
import com.quanevo.dominiclub.R

object GoogleAuth {
    private val TAG = GoogleAuth::class.simpleName

    fun auth(activity: DCActivity) {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(activity.getString(R.string.default_web_client_id))
            .build()
        activity.startActivityForResult(GoogleSignIn.getClient(activity, options).signInIntent, DCActivity.SIGN_IN_TYPE.GOOGLE.ordinal)
    }

    fun processAuth(activity: DCActivity, resultCode: Int, data: Intent?) {
        val account = try {
            GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
        } catch (e: ApiException) {
            // resultCode is only logged; the intent alone decides success, and any ApiException
            // ends as a failed Google sign-in with no message.
            Log.w(TAG, "Google sign in failed (result $resultCode): status ${e.statusCode}")
            activity.signInFailed(DCActivity.SIGN_IN_TYPE.GOOGLE)
            return
        }
        FirebaseSignIn.signInWithCredential(activity, GoogleAuthProvider.getCredential(account.idToken, null), DCActivity.SIGN_IN_TYPE.GOOGLE)
    }
}
