package com.evmenix.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenTimeServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun goesForegroundWithSavedMinutesOnItsChannel() {
        ScreenTimeStorage(app).saveScreenTime(ScreenTimeData(125, 0, 0))
        val controller = Robolectric.buildService(ScreenTimeService::class.java).create()
        val shadow = shadowOf(controller.get())
        val notification = shadow.lastForegroundNotification
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(1, shadow.lastForegroundNotificationId)
        assertEquals("screen_time_channel", notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_LOW,
            manager.getNotificationChannel("screen_time_channel").importance)
        assertEquals("2 h 05 min", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        controller.destroy()
    }
}
