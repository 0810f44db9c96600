// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth; a Google sign-in service, not here):
// the client's sign-in intent (action GoogleSignIn.ACTION_SIGN_IN, extra "serverClientId") asks the device for an
// account; the account comes back in the result intent that the device returns (extra "idToken").
// No id token in the result (cancelled, or no data) fails with ApiException SIGN_IN_CANCELLED (12501).
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInOptions private constructor(internal val m_serverClientId: String?) {
    class Builder(options: GoogleSignInOptions) {
        private var m_serverClientId = options.m_serverClientId

        fun requestIdToken(serverClientId: String) = apply { m_serverClientId = serverClientId }
        fun build() = GoogleSignInOptions(m_serverClientId)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
    }
}

class GoogleSignInClient internal constructor(private val m_options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra("serverClientId", m_options.m_serverClientId)
}

class GoogleSignInAccount internal constructor(val idToken: String)

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    private const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        // Any missing token gives 12501 here; the real library reports the actual status, such as
        // a network error.
        val idToken = data?.getStringExtra("idToken") ?: return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED)))
        return Tasks.forResult(GoogleSignInAccount(idToken))
    }
}
