/*
 * Searches a list of content providers for a stored user id. It keeps a DBHelper open on the
 * provider holding the id, or on the app's own provider if none does. Construction registers the
 * object as the static instance, loads the provider list and starts the search on the main thread.
 * Each DBHelper callback either finishes the search or advances an index and opens the next
 * provider. The static helpers read, write and delete the id through whichever DBHelper the
 * instance holds at that moment.
 */
package com.quanevo.dominiclub

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

class UserInfoHelper(
    fragmentActivity: FragmentActivity,
    onComplete: () -> Unit
) {

    /**
     * Replaced at every step of a search or removal. getCrtUserId and saveUserId act on whatever
     * it points to last.
     */
    private var m_dbHelper: DBHelper? = null

    private var m_contentProviders: ArrayList<String> = arrayListOf()
    private var m_crtContentProvider = 0
    private var m_crtContentProviderToDeleteFrom = 0


    private var m_onComplete: (() -> Unit)? = null
    private val m_crtActivity = fragmentActivity


    private fun continueFindUserId(fragmentActivity: FragmentActivity) {
        m_crtContentProvider++
        findUserIdFromContentProviders(fragmentActivity)
    }

    // Walks the known content providers looking for a stored user id,
    // then falls back to our own provider when none has it.
    private fun findUserIdFromContentProviders(fragmentActivity: FragmentActivity) {

        // getOrNull returns null once the index passes the end. For example, with two providers
        // and no id in either, the index goes 0, 1, 2, and the third lookup falls through to
        // opening our own provider.
        val findUserIdFromContentProvider = m_contentProviders.getOrNull(m_crtContentProvider);

        if (findUserIdFromContentProvider != null) {

            m_dbHelper = DBHelper(
                fragmentActivity,
                Uri.parse(findUserIdFromContentProvider), {

                    val foundUserId = m_dbHelper?.getValue(DBHelper.staticFields.dbKeys.USER_ID._key)

                    if (foundUserId != null) {

                        // An id from a foreign provider triggers saveUserId and the static
                        // find-user callback. An id already in our provider skips both. Either
                        // way, loading then completes.
                        if (!DCContentProvider.isOurProvider(findUserIdFromContentProvider)) {
                            saveUserId(foundUserId)
                            m_callbackFindUser?.invoke()
                        }

                        continueLoading()

                    } else {
                        continueFindUserId(fragmentActivity)
                    }

                })

        } else {
            val ourProvider = DCContentProvider.Companion.contentProviderStuff.contentUri

            m_dbHelper = DBHelper(
                fragmentActivity,
                ourProvider, {
                    continueLoading()
                })

        }


    }

    /**
     * Opens each listed provider in turn and removes the id where present. After the whole list is
     * walked, it opens our provider and calls onComplete.
     */
    private fun removeUserIdFromContentProviders(
        fragmentActivity: FragmentActivity,
        onComplete: () -> Unit
    ) {

        val removeUserIdFromContentProvider =
            m_contentProviders.getOrNull(m_crtContentProviderToDeleteFrom);

        if (removeUserIdFromContentProvider != null) {

            m_dbHelper = DBHelper(
                fragmentActivity,
                Uri.parse(removeUserIdFromContentProvider), {

                    val crtUserId = m_dbHelper?.getValue(DBHelper.staticFields.dbKeys.USER_ID._key)

                    if (crtUserId != null) {

                        m_dbHelper?.removeValue(DBHelper.staticFields.dbKeys.USER_ID._key)

                    }

                    m_crtContentProviderToDeleteFrom++
                    removeUserIdFromContentProviders(fragmentActivity, onComplete)

                })

        } else {

            val ourProvider = DCContentProvider.Companion.contentProviderStuff.contentUri

            m_dbHelper = DBHelper(
                fragmentActivity,
                ourProvider, {
                    onComplete()
                })

        }

    }

    private fun continueLoading() {
        m_onComplete?.invoke()
    }

    companion object staticFields {

        /**
         * Static, so it outlives any instance. It fires only when an id is found in a provider
         * that is not ours.
         */
        private var m_callbackFindUser: (() -> Unit)? = null

        private var m_instance: UserInfoHelper? = null
        internal var m_useInviteBonus = false

        private fun getInstance(): UserInfoHelper? {
            return m_instance
        }


        /**
         * Returns an empty string when there is no instance or the open provider has no id.
         * isLoggedIn depends on this.
         */
        fun getCrtUserId(): String {

            val instance: UserInfoHelper? = getInstance()

            return instance?.m_dbHelper?.getValue(DBHelper.staticFields.dbKeys.USER_ID._key) ?: ""
        }

        @JvmStatic
        fun isLoggedIn(): Boolean {
            return (getCrtUserId().count() > 0)
        }

        fun saveUserId(userId: String) {

            val instance: UserInfoHelper? = getInstance()

            instance?.m_dbHelper?.setValue(DBHelper.staticFields.dbKeys.USER_ID._key, userId)


        }

        /**
         * Restarts the walk from the first provider. Without an instance nothing happens, and
         * onComplete is never called.
         */
        fun deleteUserId(fragmentActivity: FragmentActivity, onComplete: () -> Unit) {

            val instance: UserInfoHelper? = getInstance()

            if (instance != null) {

                instance.m_crtContentProviderToDeleteFrom = 0
                instance.removeUserIdFromContentProviders(fragmentActivity, onComplete)

            }
        }

        fun getCrtFirebaseUser(): FirebaseUser? {
            return FirebaseAuth.getInstance(Helper.getDominiClubFirebaseInstance()).currentUser
        }

        fun getCrtActivity(): FragmentActivity? = getInstance()?.m_crtActivity

        fun useInviteBonus(use: Boolean) { m_useInviteBonus = use }

        @JvmStatic
        fun setCallbackFindUserStatic(onCompleteLocal: () -> Unit) {
            m_callbackFindUser = onCompleteLocal
        }
    }

    /**
     * m_instance is overwritten here, so the static helpers act on the most recently constructed
     * object.
     */
    init {

        m_onComplete = onComplete
        m_instance = this

        m_contentProviders = DCContentProvider.getDCContentProviders(fragmentActivity)

        Helper.runOnMainThread {
            findUserIdFromContentProviders(fragmentActivity)
        }


    }


}
