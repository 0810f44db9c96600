/*
 * Builds store links for a package id and opens them. It first tries the store app's own URI
 * scheme and falls back to the web page when no activity can handle that scheme.
 */
package com.quanevo.bfg.placeholder.helpers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.quanevo.bfg.placeholder.App

class helperFuncs {

    companion object staticFields
    {
        @JvmStatic
        fun getAppPkg():String
        {
            return App.getApp().packageName
        }
        
        @JvmStatic
        fun openInMarket(activity: Activity, pkgId: String) {
            val isGP: Boolean = isGooglePlay()
            val marketAppLink = if(isGP) getGPLinkByPkg(pkgId, true) else getAmazonLinkByPkg(pkgId, true)
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(marketAppLink))
                )
            } catch (anfe: ActivityNotFoundException) {
                // A browser can open the https fallback when no installed app handles the store
                // scheme.
                val marketLink = if(isGP) getGPLinkByPkg(pkgId, false) else getAmazonLinkByPkg(pkgId, false)
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(marketLink))
                )
            }
        }

        fun getGPLinkByPkg(pkgId: String, shortLink: Boolean): String = (if(shortLink) "market://details?id=" else "https://play.google.com/store/apps/details?id=") + pkgId
        fun getAmazonLinkByPkg(pkgId: String, shortLink: Boolean): String = (if(shortLink) "amzn://apps/android?p=" else "https://www.amazon.com/gp/mas/dl/android?p=") + pkgId

        fun isGooglePlay(): Boolean = true
    }

}
