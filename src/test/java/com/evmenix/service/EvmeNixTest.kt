/*
 * Builds EvmeNix from the real notification and overlay managers and a shared ScreenTimeStorage,
 * and counts seconds by calling updateTime directly, one call for each second, so no real time
 * passes. Results are read back from storage, from notification id 1, from recorded broadcasts and
 * from the views the window manager holds. ScreenStateManager is driven by real broadcasts and
 * keyguard state, with its delays run on a TestScope's virtual clock.
 */
package com.evmenix.service

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import com.evmenix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.Calendar
import java.util.TimeZone

/** The tracker and the screen-state manager, built from the same parts as ScreenTimeService. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class EvmeNixTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = ScreenTimeStorage(app)
    private val notificationManager = app.getSystemService(NotificationManager::class.java)!!
    private val windowManager = app.getSystemService(WindowManager::class.java)!!

    /**
     * The counters are saved before the tracker is built; the expected values below count on them
     * as its starting point. A default TestScope never runs what is launched in it unless a test
     * advances it.
     */
    private fun tracker(saved: ScreenTimeData, scope: CoroutineScope = TestScope()): EvmeNix {
        storage.saveScreenTime(saved)
        return EvmeNix(app, ScreenTimeNotificationManager(app, notificationManager),
            ScreenTimeOverlayManager(app, windowManager), storage, scope)
    }

    /** Counts seconds as the service's loop does, then runs what they posted to the main thread. */
    private fun EvmeNix.tick(seconds: Int) {
        repeat(seconds) { updateTime() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Filters by action because the application records every broadcast it sends.
     */
    private fun timeBroadcasts() =
        shadowOf(app).broadcastIntents.filter { it.action == EvmeNix.ACTION_TIME_UPDATED }

    private fun bubbles() = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views

    /**
     * single() fails on zero bubbles or on more than one, so reading the text also checks that
     * exactly one is shown.
     */
    private fun bubbleText() =
        bubbles().single().findViewById<TextView>(R.id.overlay_text)!!.text.toString()

    private fun minutesText(minutes: Int) =
        app.getString(R.string.continuous_screen_time_format, minutes)

    /**
     * Idling after the send lets the registered receivers handle the intent before the test
     * asserts.
     */
    private fun send(action: String) {
        app.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fullMinuteUpdatesNotificationBroadcastsAndSaves() {
        val tracker = tracker(ScreenTimeData(0, 0, 0))
        // 59 seconds pass without a broadcast; the 60th second makes a whole minute, stored as 1
        // minute, 0 leftover seconds and 60 continuous seconds.
        tracker.tick(59)
        assertTrue(timeBroadcasts().isEmpty())
        tracker.tick(1)
        assertEquals(ScreenTimeData(1, 0, 60), storage.loadScreenTime())
        assertEquals("1 min", shadowOf(notificationManager).getNotification(1)
            .extras.getCharSequence(Notification.EXTRA_TITLE))
        val broadcast = timeBroadcasts().single()
        // The broadcast is limited to the app's own package.
        assertEquals(app.packageName, broadcast.`package`)
        assertEquals(1L, broadcast.getLongExtra(EvmeNix.EXTRA_TIME, -1))
    }

    @Test
    fun dayChangeClearsDailyTimeAndKeepsContinuousTime() {
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            val tracker = tracker(ScreenTimeData(7, 30, 100))
            // Twelve hours behind UTC before noon, fourteen ahead after: another day either way.
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            // The tracker sees the date change on its next tick.
            TimeZone.setDefault(TimeZone.getTimeZone(if (hour < 12) "Etc/GMT+12" else "Etc/GMT-14"))
            tracker.tick(1)
        } finally {
            // The default zone is JVM-wide, so it is restored even on failure to keep other tests
            // in their own zone.
            TimeZone.setDefault(zone)
        }
        // After the tick the daily minutes and seconds are 0 and the continuous count is still the
        // saved 100.
        assertEquals(ScreenTimeData(0, 0, 100), storage.loadScreenTime())
        assertEquals(0L, timeBroadcasts().single().getLongExtra(EvmeNix.EXTRA_TIME, -1))
    }

    @Test
    fun bubbleShowsAtFiveMinutesRefreshesAndComesBackAfterTap() {
        ShadowSettings.setCanDrawOverlays(true)
        val tracker = tracker(ScreenTimeData(0, 0, 299))
        // 299 + 1 = 300 continuous seconds, which is 5 minutes and brings up the bubble.
        tracker.tick(1)
        assertEquals(minutesText(5), bubbleText())
        tracker.tick(60)
        assertEquals(minutesText(6), bubbleText())
        // 360 + 70 = 430 seconds when the bubble is tapped; the tap removes it once the main
        // looper runs.
        tracker.tick(70)
        bubbles().single().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(bubbles().isEmpty())
        // 430 + 169 = 599 seconds: still no bubble, since the tap holds it back until the next
        // whole five minutes.
        tracker.tick(169)
        assertTrue(bubbles().isEmpty())
        // The 600th second is 10 minutes, and the bubble comes back with that figure.
        tracker.tick(1)
        assertEquals(minutesText(10), bubbleText())
    }

    @Test
    fun noBubbleWithoutOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false)
        tracker(ScreenTimeData(0, 0, 299)).tick(1)
        assertTrue(bubbles().isEmpty())
    }

    @Test
    fun deviceIsInactiveWhileScreenOffOrLocked() {
        // Checks activity right after initialize, then while the keyguard is locked, then with it
        // unlocked but the screen off.
        val state = ScreenStateManager(app, tracker(ScreenTimeData(0, 0, 0)), TestScope())
        state.initialize()
        assertTrue(state.isDeviceActive())
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        assertFalse(state.isDeviceActive())
        keyguard.setKeyguardLocked(false)
        send(Intent.ACTION_SCREEN_OFF)
        assertFalse(state.isDeviceActive())
    }

    @Test
    fun thirtySecondsLockedWithScreenOffResetsContinuousTime() {
        val scope = TestScope()
        // Tracker and state manager share one scope, so advanceTimeBy also runs the state
        // manager's delayed work.
        ScreenStateManager(app, tracker(ScreenTimeData(3, 0, 200), scope), scope).initialize()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        send(Intent.ACTION_SCREEN_OFF)
        scope.advanceTimeBy(10_000)
        // After 10 s with the screen off, the unlock broadcast arrives; 30.001 s more pass and the
        // continuous time is still 200.
        send(Intent.ACTION_USER_PRESENT)
        scope.advanceTimeBy(30_001)
        assertEquals("unlocked in time", 200, storage.loadScreenTime().continuousScreenTimeSeconds)
        // The keyguard is still locked from above; this time nothing intervenes, and after 30.001
        // s only the continuous count drops to 0, while the 3 daily minutes stay.
        send(Intent.ACTION_SCREEN_OFF)
        scope.advanceTimeBy(30_001)
        assertEquals(ScreenTimeData(3, 0, 0), storage.loadScreenTime())
    }
}
