// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth; a Google sign-in service, not served here):
// accounts are kept in memory for each FirebaseApp (e-mail + password, or a provider's token), with the user that is
// signed in; a new account is told from a returning one, a wrong password fails. Results come as gms Tasks.
package com.google.firebase.auth

import android.util.Log
import android.util.Patterns
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.util.UUID

/**
 * Accounts exist only in this object's memory, one set for each FirebaseApp name, and vanish with
 * the process, unlike Firebase's accounts, which are kept on its server.
 */
class FirebaseAuth private constructor(private val m_appName: String) {
    private class Account(val user: FirebaseUser, val password: String?)

    // key: "password:<e-mail>" or "<provider>:<token>"
    private val m_accounts = HashMap<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = "password:" + email.lowercase()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return failure("ERROR_INVALID_EMAIL", "Not an e-mail address: $email")
        if (password.length < 6) return failure("ERROR_WEAK_PASSWORD", "A password needs at least 6 characters")
        if (m_accounts.containsKey(key)) return failure("ERROR_EMAIL_ALREADY_IN_USE", "An account with this e-mail address exists already")
        return signedIn(newAccount(key, password), true)
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = m_accounts["password:" + email.lowercase()]
            ?: return failure("ERROR_USER_NOT_FOUND", "No account has this e-mail address")
        if (account.password != password) return failure("ERROR_WRONG_PASSWORD", "Wrong password for this account")
        return signedIn(account, false)
    }

    @Synchronized
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        if (credential.m_token.isEmpty()) return failure("ERROR_INVALID_CREDENTIAL", "The sign-in credential carries no token")
        // Unlike Firebase, the token is never checked with its provider, so any non-empty token
        // signs in and each unseen provider:token pair makes a new user.
        val key = credential.provider + ":" + credential.m_token
        val account = m_accounts[key]
        return signedIn(account ?: newAccount(key, null), account == null)
    }

    fun signOut() {
        Log.i(TAG, "[$m_appName] signed out ${currentUser?.uid}")
        currentUser = null
    }

    private fun newAccount(key: String, password: String?): Account =
        Account(FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28)), password).also { m_accounts[key] = it }

    private fun signedIn(account: Account, isNewUser: Boolean): Task<AuthResult> {
        currentUser = account.user
        Log.i(TAG, "[$m_appName] signed in ${account.user.uid} (new user: $isNewUser)")
        return Tasks.forResult(AuthResult(AdditionalUserInfo(isNewUser)))
    }

    private fun failure(errorCode: String, message: String): Task<AuthResult> {
        Log.w(TAG, "[$m_appName] $errorCode: $message")
        return Tasks.forException(FirebaseAuthException(errorCode, message))
    }

    companion object {
        private const val TAG = "FirebaseAuth"
        private val s_instances = HashMap<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth = synchronized(s_instances) {
            s_instances.getOrPut(app.name) { FirebaseAuth(app.name) }
        }
    }
}

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val additionalUserInfo: AdditionalUserInfo)

class AdditionalUserInfo internal constructor(val isNewUser: Boolean)

open class AuthCredential internal constructor(val provider: String, internal val m_token: String)

class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

object GoogleAuthProvider {
    /**
     * Two null tokens give an empty token, which signInWithCredential then rejects; the Firebase
     * SDK instead refuses to build such a credential.
     */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com", idToken ?: accessToken ?: "")
}

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential = AuthCredential("facebook.com", accessToken)
}
