/*
 * Starts the club screen when Helper.isInternetAvailable reports a connection, otherwise the
 * no-internet screen, from the given activity.
 */
package com.quanevo.dominiclub

import android.content.Intent
import androidx.fragment.app.FragmentActivity

class ActivityHelper {
    companion object {
        @JvmStatic
        fun showClubActivity(activity: FragmentActivity){
            val intent = if (Helper.isInternetAvailable(activity)) Intent(activity, DCActivity::class.java) else Intent(activity, NIActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
