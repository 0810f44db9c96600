// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links; needs Google Play services and
// Google's link service, not here): the long link is built from the builder's parameters (domainUriPrefix ?link=..
// &apn=..&afl=..&utm_..., url-encoded); the short link is the same domain with a suffix derived from the long link (hash);
// without the phone's network the link service cannot be reached and the short link fails.
package com.google.firebase.dynamiclinks

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseNetworkException
import java.security.MessageDigest
import java.util.Base64

/**
 * Links are only built on the device and none is registered with Firebase, so a short link made
 * here does not redirect to its long link as the service's short links do.
 */
class FirebaseDynamicLinks private constructor() {
    fun createDynamicLink(): DynamicLink.Builder = DynamicLink.Builder()

    companion object {
        private val s_instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = s_instance
    }
}

class DynamicLink private constructor(val uri: Uri) {
    class Builder internal constructor() {
        private val m_params = LinkedHashMap<String, String>()
        private var m_domainUriPrefix: String? = null
        private var m_longLink: Uri? = null

        fun setLink(link: Uri) = apply { m_params["link"] = link.toString() }
        fun setDomainUriPrefix(domainUriPrefix: String) = apply { m_domainUriPrefix = domainUriPrefix }
        fun setAndroidParameters(parameters: AndroidParameters) = apply { m_params.putAll(parameters.m_params) }
        fun setGoogleAnalyticsParameters(parameters: GoogleAnalyticsParameters) = apply { m_params.putAll(parameters.m_params) }
        fun setLongLink(longLink: Uri) = apply { m_longLink = longLink }

        fun buildDynamicLink(): DynamicLink {
            val builder = Uri.parse(m_domainUriPrefix).buildUpon()
            for ((key, value) in m_params) builder.appendQueryParameter(key, value)
            return DynamicLink(builder.build())
        }

        fun buildShortDynamicLink(): Task<ShortDynamicLink> {
            val connectivity = FirebaseApp.getInstance().applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (connectivity.activeNetworkInfo?.isConnected != true)
                return Tasks.forException(FirebaseNetworkException("The link service cannot be reached"))
            val longLink = m_longLink ?: buildDynamicLink().uri
            // The suffix is the first 17 URL-safe Base64 characters of the long link's SHA-256, so
            // one long link always maps to the same short link.
            val digest = MessageDigest.getInstance("SHA-256").digest(longLink.toString().toByteArray())
            val suffix = Base64.getUrlEncoder().withoutPadding().encodeToString(digest).take(17)
            val shortLink = longLink.buildUpon().clearQuery().path((longLink.path ?: "").trimEnd('/') + "/" + suffix).build()
            return Tasks.forResult(ShortDynamicLink(shortLink))
        }
    }

    class AndroidParameters private constructor(internal val m_params: Map<String, String>) {
        class Builder(packageName: String) {
            private val m_params = linkedMapOf("apn" to packageName)

            fun setFallbackUrl(fallbackUrl: Uri) = apply { m_params["afl"] = fallbackUrl.toString() }
            fun build() = AndroidParameters(m_params)
        }
    }

    class GoogleAnalyticsParameters private constructor(internal val m_params: Map<String, String>) {
        class Builder {
            private val m_params = LinkedHashMap<String, String>()

            fun setSource(source: String) = apply { m_params["utm_source"] = source }
            fun setMedium(medium: String) = apply { m_params["utm_medium"] = medium }
            fun setCampaign(campaign: String) = apply { m_params["utm_campaign"] = campaign }
            fun build() = GoogleAnalyticsParameters(m_params)
        }
    }
}

class ShortDynamicLink internal constructor(val shortLink: Uri)
