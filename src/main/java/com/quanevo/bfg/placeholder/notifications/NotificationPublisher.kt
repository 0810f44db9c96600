/*
 * Receives the broadcast scheduled by NotificationsScheduler and turns its extras into a
 * notification that reopens GameActivity when tapped. The notification id extra is copied onto the
 * activity intent, so NotificationsScheduler can read it and report the tap.
 */
package com.quanevo.bfg.placeholder.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.cc5.R

class NotificationPublisher : BroadcastReceiver() {
    companion object staticFields {
        const val NOTIFICATION_TITLE = "NOTIFICATION_TITLE"
        const val NOTIFICATION_TEXT = "NOTIFICATION_TEXT"
        const val NOTIFICATION_ID = "NOTIFICATION_ID"
        const val CHANNEL_ID = "main_channel"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not add another one, so repeating this on every broadcast leaves a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                CHANNEL_ID,
                context.packageName + " notification",
                NotificationManager.IMPORTANCE_DEFAULT
            )

            notificationChannel.description =
                "Notifications from " + context.packageName
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val contentTitle = intent.getStringExtra(NOTIFICATION_TITLE)
        val contentText = intent.getStringExtra(NOTIFICATION_TEXT)
        val notificationId = intent.getStringExtra(NOTIFICATION_ID)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)

        builder.setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true)
            .setContentTitle(contentTitle).setContentText(contentText)

        val activityIntent = Intent(context, GameActivity::class.java)
        activityIntent.action = Intent.ACTION_MAIN
        // SINGLE_TOP makes a GameActivity already on top receive this intent through onNewIntent
        // instead of starting a new instance.
        activityIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        activityIntent.putExtra(NOTIFICATION_ID, notificationId)
        val pendingIntentFlag: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        // Using the current time as the request code keeps PendingIntents for different
        // notifications from matching one another. toInt keeps only the low 32 bits of the
        // millisecond count.
        val contentIntent =
            PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), activityIntent, pendingIntentFlag)

        builder.setContentIntent(contentIntent)
        val notification = builder.build()
        // Every notification is posted under id 0, so a new one replaces any notification from
        // here that is still shown.
        notificationManager.notify(0, notification)
    }
}
