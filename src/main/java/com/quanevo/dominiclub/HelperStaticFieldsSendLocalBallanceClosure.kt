/*
 * Handles the balance-send response by storing the parsed JSON in resultData. If the
 * first-registered-game field is present, it sends two analytics events that name the inviter, and
 * the second one also carries the current user id. Any exception is printed, and onComplete runs
 * afterwards.
 */
package com.quanevo.dominiclub

import android.app.Activity
import android.content.Context

import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

class HelperStaticFieldsSendLocalBallanceClosure(
    val resultData: AtomicReference<JSONObject?>,
    val context: Context,
    val gameInfo: Helper.staticFields.gameInfo,
    val onComplete: () -> Unit
) : (String) -> Unit {
    override fun invoke(p1: String) {
        try {
            resultData.set(JSONObject(p1))
            // getString throws when the key is missing instead of returning null, so that case
            // lands in the catch and no events are sent.
            if(resultData.get()?.getString(ServerHelper.Events.IS_FIRST_REGISTERED_GAME.fieldName) != null)
            {
                // отправка событий в аналитику
                with(Helper.staticFields)
                {
                    // If the context is not an Activity, the cast throws. The catch then absorbs
                    // it and neither event is sent.
                    InviteEvent.sendAnalytics(context as Activity,
                        ServerHelper.Events.GET_COINS_INVITE.fieldName,
                        JSONObject(mapOf<String, Any>(ServerHelper.EventParam.UNUQIE_ID.fieldName to gameInfo.m_invitedBy)).toString())

                    InviteEvent.sendAnalytics(context,
                        ServerHelper.Events.GET_COINS_FRIENDLINK.fieldName,
                        JSONObject(mapOf<String, Any>(ServerHelper.EventParam.UNUQIE_ID.fieldName to gameInfo.m_invitedBy,
                        ServerHelper.EventParam.USER_ID.fieldName to UserInfoHelper.staticFields.getCrtUserId())).toString())
                }
            }
        } catch (e: Exception) {
            print(e.localizedMessage)
        } finally {
            onComplete()
        }
    }

}
