/*
 * Runs the real ScreenTimeService under Robolectric: start() saves the counters and then creates
 * the service, which reads them back. The service counts seconds on its own threads in real time,
 * so waitFor polls and runs the main looper until a condition holds. Each test destroys its
 * controller at the end.
 */
package com.evmenix.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ScreenTimeServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = ScreenTimeStorage(app)

    private fun start(
        saved: ScreenTimeData,
        intent: Intent? = null
    ): ServiceController<ScreenTimeService> {
        storage.saveScreenTime(saved)
        // Only create() is run here; a test that needs onStartCommand calls startCommand itself,
        // passing the intent given to this method.
        return Robolectric.buildService(ScreenTimeService::class.java, intent).create()
    }

    /** The service's loop ticks on its own threads, in real seconds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // Up to 50 tries, 100 ms apart, which is about 5 s. Each try first runs what the service
        // posted to the main thread.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(100)
        }
        throw AssertionError("no $what within 5 s")
    }

    /**
     * The overlay bubbles are the views currently added through the application's WindowManager.
     */
    private fun bubbles() = Shadow.extract<ShadowWindowManagerImpl>(
        app.getSystemService(WindowManager::class.java)
    ).views

    @Test
    fun goesForegroundWithSavedMinutesOnItsChannel() {
        val controller = start(ScreenTimeData(125, 0, 0))
        val shadow = shadowOf(controller.get())
        val notification = shadow.lastForegroundNotification
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(1, shadow.lastForegroundNotificationId)
        assertEquals("screen_time_channel", notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_LOW,
            manager.getNotificationChannel("screen_time_channel").importance)
        // 125 minutes is 125 / 60 = 2 hours and 125 % 60 = 5 minutes, padded to "05".
        assertEquals("2 h 05 min", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        controller.destroy()
    }

    @Test
    fun runningServiceResumesFromSavedCountersAndCountsEachSecond() {
        val controller = start(ScreenTimeData(7, 59, 10))
        // Saved at 7 min 59 s, so the next counted second rolls over to 8 minutes.
        waitFor("minute counted") { storage.loadScreenTime().screenTimeMinutes == 8L }
        // Checks the exact state after one second: 0 leftover seconds and 11 continuous seconds.
        assertEquals(ScreenTimeData(8, 0, 11), storage.loadScreenTime())
        controller.destroy()
    }

    @Test
    fun timeRequestBroadcastsCurrentMinutes() {
        val request = Intent(ScreenTimeService.ACTION_REQUEST_UPDATE)
        // Only the request-update intent makes the service broadcast right away, and single()
        // checks that it sends exactly one time broadcast.
        val controller = start(ScreenTimeData(42, 0, 0), request).startCommand(0, 1)
        val broadcast =
            shadowOf(app).broadcastIntents.single { it.action == EvmeNix.ACTION_TIME_UPDATED }
        assertEquals(42L, broadcast.getLongExtra(EvmeNix.EXTRA_TIME, -1))
        controller.destroy()
    }

    @Test
    fun stopSavesRemovesBubbleAndReleasesWakeLock() {
        ShadowSettings.setCanDrawOverlays(true)
        // 299 saved continuous seconds means the first counted second reaches 5 minutes and shows
        // a bubble.
        val controller = start(ScreenTimeData(0, 0, 299))
        waitFor("bubble") { bubbles().isNotEmpty() }
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        // Destroying the service must remove the bubble, release the wake lock, save the latest
        // counters (at least 300 continuous seconds) and unregister its screen-off receiver.
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(bubbles().isEmpty())
        assertFalse(wakeLock.isHeld)
        assertTrue(storage.loadScreenTime().continuousScreenTimeSeconds >= 300)
        assertTrue(shadowOf(app).registeredReceivers
            .none { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) })
    }
}
