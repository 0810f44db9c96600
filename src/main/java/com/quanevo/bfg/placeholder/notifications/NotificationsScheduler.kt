/*
 * Schedules local notifications as alarms that broadcast to NotificationPublisher, cancels shown
 * notifications, and reports taps. As an activity observer, it checks the game activity's launch
 * intent and each new intent for the id extra that NotificationPublisher attached, then pushes any
 * non-empty id to the game's message processor.
 */
package com.quanevo.bfg.placeholder.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.quanevo.bfg.placeholder.App
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.bfg.placeholder.GameNativeMsgProcessor
import com.quanevo.bfg.placeholder.billing.ActivityObserver
import com.quanevo.cc5.BuildConfig

class NotificationsScheduler: ActivityObserver() {


    companion object staticFields {
       @JvmStatic
       fun scheduleNotification(startTimeSec: Long, windowLengthSec: Long, title:String, text: String, notifId: String): Unit
        {
            if(!BuildConfig.LOCAL_NOTIFICATION)
                return

            val notificationIntent = Intent(App.getApp() as Context, NotificationPublisher::class.java)

            // An empty title leaves the extra unset, so the publisher reads null and shows no
            // title.
            if (title.isNotEmpty())
                notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_TITLE, title)

            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_TEXT, text)
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notifId)
            val pendingIntentFlag =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT

            // A time-based request code gives each call its own PendingIntent, so a later schedule
            // does not replace an earlier alarm.
            val pendingIntent = PendingIntent.getBroadcast(
                App.getApp() as Context,
                System.currentTimeMillis().toInt(),
                notificationIntent,
                pendingIntentFlag
            )

            val alarmManager = App.getApp().getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val startDateMs: Long = startTimeSec * 1000L
            val windowMs: Long = windowLengthSec * 1000L
            // RTC_WAKEUP takes wall-clock epoch milliseconds and wakes the device. The alarm may
            // fire anywhere in the window: for example, a start of 100 s and a window of 600 s
            // deliver between 100000 ms and 700000 ms.
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, startDateMs, windowMs, pendingIntent)
            return
        }

        @JvmStatic
        fun cancelAllNotifications(): Unit
        {
            val notificationManager = App.getApp().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // This removes only notifications already shown; alarms set through AlarmManager stay
            // pending.
            notificationManager.cancelAll()
        }
    }

    override fun onCreate() {
        val activity = GameActivity.getGameActivity()
        val notifId = activity?.intent?.getStringExtra(NotificationPublisher.NOTIFICATION_ID) ?: ""
        if(notifId.isNotEmpty()) {
            onNotificationClickCallback(notifId)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        val notifId = intent?.getStringExtra(NotificationPublisher.NOTIFICATION_ID) ?: ""
        if(notifId.isNotEmpty()){
            onNotificationClickCallback(notifId)
        }
    }

    fun onNotificationClickCallback(notifId: String) {
        GameActivity.getGameActivity().m_GameNativeMsgProcessor.pushMessage(GameNativeMsgProcessor.EMsgBFG_OnNotificationClick, notifId)
    }
}
