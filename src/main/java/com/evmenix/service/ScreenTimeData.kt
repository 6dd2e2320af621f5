/*
 * Snapshot of total minutes, a seconds counter and continuous seconds.
 */
package com.evmenix.service

data class ScreenTimeData(
    val screenTimeMinutes: Long,
    val secondsCounter: Int,
    val continuousScreenTimeSeconds: Int
)
