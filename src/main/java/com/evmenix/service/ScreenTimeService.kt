/*
 * A foreground service that owns the screen-time components and drives them. onCreate wires up
 * storage, the notification wrapper, the overlay manager and the EvmeNix tracker. It then starts a
 * loop that advances the tracker once per second while ScreenStateManager reports the device
 * active. ACTION_REQUEST_UPDATE triggers a fresh broadcast, and onDestroy saves state before
 * cancelling the loop.
 */
package com.evmenix.service

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import android.view.WindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ScreenTimeService : Service() {
    companion object {
        private const val TAG = "ScreenTimeService"
        const val ACTION_REQUEST_UPDATE = "com.evmenix.REQUEST_UPDATE"
    }

    private lateinit var timeTracker: EvmeNix
    private lateinit var stateManager: ScreenStateManager
    private lateinit var storage: ScreenTimeStorage
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; Dispatchers.Default runs
     * updateTime off the main thread.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service en cours de création")

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        storage = ScreenTimeStorage(this)
        val notificationManagerWrapper = ScreenTimeNotificationManager(this, notificationManager)
        val overlayManager = ScreenTimeOverlayManager(this, windowManager)

        timeTracker = EvmeNix(
            this,
            notificationManagerWrapper,
            overlayManager,
            storage,
            serviceScope
        )

        // Must come after timeTracker exists, since the tracker is passed in.
        stateManager = ScreenStateManager(this, timeTracker, serviceScope)
        stateManager.initialize()

        // Démarre le service en premier plan
        startForeground(
            1,
            notificationManagerWrapper.createNotification(storage.loadScreenTime().screenTimeMinutes)
        )

        // Counting starts only after startForeground; the notification shows the minutes read from
        // storage, the same value the tracker loaded.
        startTimeTracking()
    }

    private fun startTimeTracking() {
        serviceScope.launch {
            while (isActive) {
                if (stateManager.isDeviceActive()) {
                    timeTracker.updateTime()
                }
                // The delay follows the work, so each pass lasts slightly over a second yet counts
                // as exactly one; while the device is inactive, the loop keeps waking but counts
                // nothing.
                delay(1000) // Met à jour chaque seconde
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_REQUEST_UPDATE -> {
                timeTracker.broadcastCurrentTime()
            }
        }
        // The system recreates a sticky service after killing it, possibly with a null intent,
        // which intent?.action sends to no branch.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Service en cours de destruction")
        // Saving and overlay removal are requested before the scope is cancelled.
        timeTracker.cleanup()
        stateManager.cleanup()
        serviceScope.cancel()
    }
}
