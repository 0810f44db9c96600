/*
 * Signs in to the club's own Firebase auth instance with a credential from any provider and routes
 * the outcome to the club screen. signInWithCredential always passes false for e-mail consent.
 * onComplete can also be called directly with a finished task and a consent flag. On failure it
 * reports the exception's message; for a new account it saves the uid and reports a registration
 * before the login.
 */
package com.quanevo.dominiclub.auth

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.quanevo.dominiclub.DCActivity
import com.quanevo.dominiclub.Helper
import com.quanevo.dominiclub.UserInfoHelper

/* The last step of every sign-in: the result of the club's Firebase app reaches the club screen */
internal object FirebaseSignIn {
    private val TAG = FirebaseSignIn::class.simpleName

    fun signInWithCredential(activity: DCActivity, credential: AuthCredential, signInType: DCActivity.SIGN_IN_TYPE) {
        Helper.getDominiClubFirebaseAuthInstance().signInWithCredential(credential).addOnCompleteListener { task ->
            onComplete(activity, task, signInType, false)
        }
    }

    fun onComplete(activity: DCActivity, task: Task<AuthResult>, signInType: DCActivity.SIGN_IN_TYPE, hasEmailConsent: Boolean) {
        if (!task.isSuccessful) {
            Log.w(TAG, "$signInType sign in failed: ${task.exception}")
            // With no exception on the task the failure message is null.
            activity.signInFailed(signInType, task.exception?.localizedMessage)
            return
        }
        if (task.result.additionalUserInfo.isNewUser) {
            UserInfoHelper.saveUserId(UserInfoHelper.getCrtFirebaseUser()!!.uid) // the registration event carries the uid
            // The provider's enum ordinal is the registration type the screen receives.
            activity.onRegistration(signInType.ordinal, hasEmailConsent)
        }
        activity.onLogin()
    }
}
