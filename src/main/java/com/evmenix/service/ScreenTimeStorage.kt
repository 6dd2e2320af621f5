/*
 * Saves the three screen-time counters in a private SharedPreferences file and reads them back,
 * returning 0 for any key not yet written.
 */
package com.evmenix.service

import android.content.Context
import android.util.Log

class ScreenTimeStorage(private val context: Context) {
    companion object {
        private const val TAG = "ScreenTimeStorage"
        private const val PREFS_NAME = "ScreenTimePrefs"
        private const val KEY_SCREEN_TIME = "screenTimeMinutes"
        private const val KEY_SECONDS_COUNTER = "secondsCounter"
        private const val KEY_CONTINUOUS_TIME = "continuousScreenTimeSeconds"
    }

    fun loadScreenTime(): ScreenTimeData {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Each getter must match the type written in saveScreenTime, Long for minutes and Int for
        // the others, or SharedPreferences throws ClassCastException.
        val data = ScreenTimeData(
            screenTimeMinutes = prefs.getLong(KEY_SCREEN_TIME, 0L),
            secondsCounter = prefs.getInt(KEY_SECONDS_COUNTER, 0),
            continuousScreenTimeSeconds = prefs.getInt(KEY_CONTINUOUS_TIME, 0)
        )
        Log.d(TAG, "Temps d'écran chargé: ${data.screenTimeMinutes} minutes")
        return data
    }

    fun saveScreenTime(data: ScreenTimeData) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            putLong(KEY_SCREEN_TIME, data.screenTimeMinutes)
            putInt(KEY_SECONDS_COUNTER, data.secondsCounter)
            putInt(KEY_CONTINUOUS_TIME, data.continuousScreenTimeSeconds)
            // Inside the Kotlin apply block, this resolves to Editor.apply(), which updates memory
            // at once and writes to disk asynchronously.
            apply()
        }
        Log.d(TAG, "Temps d'écran sauvegardé: ${data.screenTimeMinutes} minutes")
    }
}
