/*
 * Builds an invite link and shares it, and reads the inviter back when a link arrives.
 * showShareDialog starts stage1, which wraps the Play Store URL carrying invitedBy=<current user
 * id> in a Firebase dynamic link and asks Firebase to shorten it. On success the short link is
 * saved and passed to stage2. Stage2 puts the link into the invite message and opens a share
 * chooser. onLinkReceived takes the invitedBy value from an incoming deep link, stores it in the
 * game info and sends an analytics event.
 */
package com.quanevo.dominiclub

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.safedk.android.utils.Logger

import org.json.JSONObject

class DynamicLinkHelper()
{
    companion object staticFields {
        private const val STORED_INVITE_LINK_KEY = "STORED_INVITE_LINK_KEY"

        public fun getGPLinkByPkg(id: String, shortLink: Boolean): String {
            val prefix = if (shortLink) "market://details?id=" else "https://play.google.com/store/apps/details?id="
            return "$prefix$id"
        }
        public fun stage1LinkGeneration(activity: Activity) {
            val gpLink = getGPLinkByPkg(activity.packageName, false)
            // The inviter id travels as the invitedBy query parameter on the store URL, and
            // onLinkReceived reads it back on the receiving device.
            val fullDeeplink =
                    "$gpLink&invitedBy=${UserInfoHelper.getCrtUserId()}"


            // Prepare to create a dynamic link.
            val dynamicLink = FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLink(Uri.parse(fullDeeplink))
                    .setDomainUriPrefix(activity.getString(R.string.dynamic_links_url_prefix))
                    .setAndroidParameters(DynamicLink.AndroidParameters.Builder(activity.packageName)
                            .setFallbackUrl(Uri.parse(gpLink))
                            .build())
                    .setGoogleAnalyticsParameters(DynamicLink.GoogleAnalyticsParameters.Builder()
                            .setSource(Helper.m_gameInfo.m_gameId)
                            .setCampaign("invite_friend")
                            .setMedium(activity.packageName)
                            .build()).buildDynamicLink()
            // The long link above is only assembled locally; this second request shortens it
            // through Firebase. On failure, the complete listener returns early while the failure
            // listener shows the no-connection toast.
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLongLink(dynamicLink.uri).buildShortDynamicLink()
                    .addOnCompleteListener { task: Task<ShortDynamicLink> ->
                        if (!task.isSuccessful) return@addOnCompleteListener
                        val shortDynamicLink = task.result.shortLink.toString()
                        Helper.saveString(activity, STORED_INVITE_LINK_KEY, shortDynamicLink)
                        stage2TextGeneration(activity, shortDynamicLink)
                    }.addOnFailureListener { Helper.showToastOnUIThread(activity, R.string.token_no_connection, Toast.LENGTH_SHORT) }
        }
        public fun stage2TextGeneration(activity: Activity, shortDynamicLink: String) {
            // Every %game_dynamic_link% placeholder in the localized message is replaced with the
            // short link.
            val textToShare = activity.getString(R.string.token_invite_friend_msg).replace("%game_dynamic_link%", shortDynamicLink)
            showShareDialogInternal(activity, textToShare)
        }
        private fun showShareDialogInternal(activity: Activity, textToShare: String) {
            val intent = Intent(activity, ApplicationSelectorReceiver::class.java)
            // The chooser reports the app the user picks by broadcasting through this
            // PendingIntent to ApplicationSelectorReceiver. Request code 0 with
            // FLAG_UPDATE_CURRENT means the same PendingIntent is reused across calls.
            val pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_TEXT, textToShare)
            safedk_Activity_startActivity(activity, Intent.createChooser(sharingIntent, activity.getString(R.string.token_invite_friend), pendingIntent.intentSender))
        }


        @JvmStatic
        public fun showShareDialog(activity: Activity)
        {
            stage1LinkGeneration(activity)
        }

        @JvmStatic
        fun onLinkReceived(activity: Activity, deeplink: String) {
            // The whole link is percent-decoded before parsing, so encoded query text inside it,
            // such as an embedded invitedBy, becomes a visible parameter.
            val uri = Uri.parse(Uri.decode(deeplink))
            // Only the first invitedBy parameter is handled, because the loop breaks right after
            // it. An empty value is still stored, but no event is sent for it.
            for (name in uri.queryParameterNames) {
                if (name != "invitedBy") {
                    continue
                }
                val invitedBy = uri.getQueryParameter(name)
                if (invitedBy != null) {
                    Helper.m_gameInfo.m_invitedBy = invitedBy

                    if (invitedBy.isNotEmpty()) {
                        val params = mapOf(
                                ServerHelper.EventParam.UNUQIE_ID.fieldName to invitedBy
                        )

                            InviteEvent.sendAnalyticsEngine(
                                    ServerHelper.Events.UNIQUE_ID_INSTALL_FRIENDLINK.fieldName,
                                    ServerHelper.Events.INSTALL_FRIENDLINK.fieldName,
                                    JSONObject(params).toString()
                            )
                    }
                }
                break
            }
        }

        /**
         * Logs the call and then starts the activity; a null intent is ignored.
         */
        fun safedk_Activity_startActivity(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
