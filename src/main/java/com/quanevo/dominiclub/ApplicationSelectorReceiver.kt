/*
 * Turns any broadcast that carries extras into an invite-friends analytics event tagged with the
 * current user id, and only logs failures.
 */
package com.quanevo.dominiclub

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.quanevo.dominiclub.ServerHelper.EventParam
import com.quanevo.dominiclub.ServerHelper.Events.INVITE_FRIENDS
import com.google.gson.Gson
import java.util.Objects

class ApplicationSelectorReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Throws when the intent has no extras, which the catch below absorbs.
            val extras = Objects.requireNonNull(intent.extras)
            if (!extras.isEmpty) {

                val uniqueMap = hashMapOf(EventParam.UNUQIE_ID.fieldName to UserInfoHelper.getCrtUserId())
                val gson = Gson()
                // The !! throws if no current activity is recorded, which is also caught and
                // logged.
                InviteEvent.sendAnalytics(UserInfoHelper.getCrtActivity()!!, INVITE_FRIENDS.fieldName, gson.toJson(uniqueMap));
            }
        } catch (exp: Exception) {
            exp.printStackTrace()
            Log.d(this::class.java.simpleName, "Error: collection is null! Please, debugging.\n$Unit" )
        }
    }

}
