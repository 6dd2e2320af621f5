/*
 * Builds and posts the ongoing, low-importance notification whose title is the screen time
 * formatted by TimeFormatter. The constructor registers the channel the builder uses, so every
 * later notification has its channel, and updateNotification rebuilds the whole notification and
 * reposts it under a fixed id.
 */
package com.evmenix.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.evmenix.R
import com.evmenix.util.TimeFormatter

class ScreenTimeNotificationManager(
    private val context: Context,
    private val notificationManager: NotificationManager
) {
    init {
        // Low importance keeps the minute updates quiet.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                "screen_time_channel",
                context.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    fun createNotification(screenTimeMinutes: Long): Notification {
        // The "screen_time_channel" channel, created in init, must exist before posting on
        // Android 8 and above.
        val notification = NotificationCompat.Builder(context, "screen_time_channel")
            .setSmallIcon(R.drawable.ic_time)
            .setContentTitle(TimeFormatter.formatTime(screenTimeMinutes))
            .setOngoing(true)
            .setShowWhen(false)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(null)
            .setTicker(null)
            .build()

        // Added after build so clear-all actions leave the notification in place, alongside
        // setOngoing.
        notification.flags = notification.flags or NotificationCompat.FLAG_NO_CLEAR
        return notification
    }

    fun updateNotification(screenTimeMinutes: Long) {
        // Reusing id 1 replaces the earlier notification on each update, and setOnlyAlertOnce
        // keeps the replacement silent.
        notificationManager.notify(1, createNotification(screenTimeMinutes))
    }
}
