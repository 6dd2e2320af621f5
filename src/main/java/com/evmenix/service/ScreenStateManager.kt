/*
 * Follows screen-on, screen-off and unlock broadcasts to keep an on/off flag and hold a partial
 * wake lock while the screen is on. initialize must run before any other call, since it sets both
 * lateinit fields and registers the receiver. A screen-off starts a coroutine in the given scope
 * that, 30 seconds later, calls timeTracker.resetContinuousTime() only if the keyguard is still
 * locked, and an unlock cancels it.
 */
package com.evmenix.service

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ScreenStateManager(
    private val context: Context,
    private val timeTracker: EvmeNix,
    private val scope: CoroutineScope
) {
    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var keyguardManager: KeyguardManager
    /**
     * Starts true, so the device counts as on until a screen-off broadcast arrives.
     */
    private var isScreenOn = true
    private var lockTimer: Job? = null

    companion object {
        private const val WAKE_LOCK_TAG = "ScreenTimeService:WakeLock"
        /**
         * In seconds; startLockTimer multiplies by 1000, giving a 30000 ms delay.
         */
        private const val SCREEN_OFF_RESET_DELAY = 30 // 30 secondes
        private const val TAG = "ScreenStateManager"
    }

    fun initialize() {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            WAKE_LOCK_TAG
        ).apply {
            // The timeout is 10*60*1000 = 600000 ms, after which the system releases the lock by
            // itself.
            acquire(10*60*1000L) // 10 minutes pour éviter la mise en veille
        }

        val screenStateFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        context.registerReceiver(screenReceiver, screenStateFilter)
    }

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> handleScreenOn()
                Intent.ACTION_SCREEN_OFF -> handleScreenOff()
                Intent.ACTION_USER_PRESENT -> handleUserPresent()
            }
        }
    }

    private fun handleScreenOn() {
        Log.d(TAG, "Écran allumé")
        isScreenOn = true
        // Reacquires only when the lock was released at screen-off or has timed out, so acquires
        // do not stack.
        if (!wakeLock.isHeld) {
            wakeLock.acquire(10*60*1000L)
        }
    }

    private fun handleScreenOff() {
        Log.d(TAG, "Écran éteint")
        isScreenOn = false
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
        // Démarrer le timer de réinitialisation
        startLockTimer()
    }

    private fun handleUserPresent() {
        Log.d(TAG, "Appareil déverrouillé")
        // Annuler le timer si l'utilisateur déverrouille l'appareil
        lockTimer?.cancel()
    }

    private fun startLockTimer() {
        // Cancelling first leaves at most one pending reset when screen-off arrives several times.
        lockTimer?.cancel()
        lockTimer = scope.launch {
            delay(SCREEN_OFF_RESET_DELAY * 1000L)
            // Vérifier si l'appareil est toujours verrouillé
            if (keyguardManager.isKeyguardLocked) {
                Log.d(TAG, "Réinitialisation du temps continu après ${SCREEN_OFF_RESET_DELAY} secondes de verrouillage")
                timeTracker.resetContinuousTime()
            }
        }
    }

    fun cleanup() {
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
        lockTimer?.cancel()
        // Like the wake-lock check above, this needs initialize to have run first.
        context.unregisterReceiver(screenReceiver)
    }

    /**
     * An on but locked screen returns false, since both conditions must hold.
     */
    fun isDeviceActive(): Boolean {
        return isScreenOn && !keyguardManager.isKeyguardLocked
    }
}
