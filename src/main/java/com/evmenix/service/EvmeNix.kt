/*
 * Counts screen-on time for the service. Each call to updateTime counts one second. Seconds roll
 * into a daily minute total and into a separate continuous-use counter. Once a minute, the total
 * goes to the notification, is broadcast inside the app and all three counters are saved through
 * ScreenTimeStorage. The continuous counter decides when the overlay bubble appears, and the
 * overlay's dismiss callback changes how often it comes back.
 */
package com.evmenix.service

import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import java.util.Calendar

class EvmeNix(
    private val context: Context,
    private val notificationManager: ScreenTimeNotificationManager,
    private val overlayManager: ScreenTimeOverlayManager,
    private val storage: ScreenTimeStorage,
    private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "EvmeNix"
        const val EXTRA_TIME = "extra_time"
        const val ACTION_TIME_UPDATED = "com.evmenix.TIME_UPDATED"
        private const val OVERLAY_UPDATE_INTERVAL = 60  // Mettre à jour toutes les minutes
        private const val CONTINUOUS_SCREEN_TIME_INTERVAL = 300  // 5 minutes avant d'afficher l'overlay
    }

    private var screenTimeMinutes: Long = 0
    private var secondsCounter: Int = 0
    private var continuousScreenTimeSeconds: Int = 0
    /**
     * Read from the clock at construction, not from storage, so a day change is detected only
     * relative to when this object was created.
     */
    private var lastDayOfYear: Int = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
    private var isOverlayDismissed = false
    private var lastOverlayShowTime = 0

    init {
        loadSavedTime()
        // A tap on the bubble calls back here before the overlay removes itself, which switches
        // the show cadence in updateTime to every five minutes.
        overlayManager.setOnDismissListener {
            onOverlayDismissed()
        }
    }

    private fun loadSavedTime() {
        val data = storage.loadScreenTime()
        screenTimeMinutes = data.screenTimeMinutes
        secondsCounter = data.secondsCounter
        continuousScreenTimeSeconds = data.continuousScreenTimeSeconds
    }

    /**
     * Clears only the daily total; continuousScreenTimeSeconds carries over midnight unchanged.
     */
    private fun resetDailyTime() {
        screenTimeMinutes = 0
        secondsCounter = 0
        notificationManager.updateNotification(screenTimeMinutes)
        broadcastCurrentTime()
        saveCurrentTime()
        Log.d(TAG, "Temps d'écran journalier réinitialisé")
    }

    private fun saveCurrentTime() {
        storage.saveScreenTime(ScreenTimeData(screenTimeMinutes, secondsCounter, continuousScreenTimeSeconds))
    }

    fun broadcastCurrentTime() {
        val intent = Intent(ACTION_TIME_UPDATED)
        intent.putExtra(EXTRA_TIME, screenTimeMinutes)
        // Setting the package limits delivery to receivers inside this app; the extra is a Long
        // count of minutes.
        intent.`package` = context.packageName
        context.sendBroadcast(intent)
    }

    fun cleanup() {
        saveCurrentTime()
        overlayManager.removeOverlay()
    }

    /**
     * Restarts the continuous-use cycle: any visible bubble is removed, and the next one appears
     * only after another 300 counted seconds.
     */
    fun resetContinuousTime() {
        continuousScreenTimeSeconds = 0
        isOverlayDismissed = false
        lastOverlayShowTime = 0
        overlayManager.removeOverlay()
        saveCurrentTime()
    }

    private fun onOverlayDismissed() {
        isOverlayDismissed = true
        lastOverlayShowTime = continuousScreenTimeSeconds
    }

    fun updateTime() {
        val currentDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        if (currentDayOfYear != lastDayOfYear) {
            resetDailyTime()
            lastDayOfYear = currentDayOfYear
        }

        // Example: a counter at 59 becomes 60 here, so minutes go up by one and the counter
        // returns to 0; notification, broadcast and save happen only on this once-a-minute path.
        secondsCounter++
        continuousScreenTimeSeconds++
        
        if (secondsCounter >= 60) {
            screenTimeMinutes++
            secondsCounter = 0

            // Mise à jour de la notification
            notificationManager.updateNotification(screenTimeMinutes)

            // Diffusion du temps mis à jour
            broadcastCurrentTime()
            saveCurrentTime()
        }

        // Gestion de l'affichage de la bulle
        if (continuousScreenTimeSeconds >= CONTINUOUS_SCREEN_TIME_INTERVAL) {
            // Première apparition après 5 minutes ou si l'utilisateur n'a pas fermé la bulle
            if (!isOverlayDismissed) {
                // Mise à jour toutes les minutes si la bulle n'a pas été fermée
                if (continuousScreenTimeSeconds % OVERLAY_UPDATE_INTERVAL == 0) {
                    // When not dismissed, the bubble shows at 300 s and then every 60 s (360, 420,
                    // ...); if it already exists, showOverlay only refreshes its text and layout.
                    overlayManager.showOverlay(continuousScreenTimeSeconds)
                }
            } else {
                // Si la bulle a été fermée, la réafficher toutes les 5 minutes
                if (continuousScreenTimeSeconds % CONTINUOUS_SCREEN_TIME_INTERVAL == 0) {
                    // If dismissed at 330 s, nothing shows until 600 s, the next multiple of 300;
                    // then the flag is cleared and the per-minute cadence resumes.
                    isOverlayDismissed = false  // Réinitialiser pour permettre le nouvel affichage
                    overlayManager.showOverlay(continuousScreenTimeSeconds)
                }
            }
        }
    }
}
