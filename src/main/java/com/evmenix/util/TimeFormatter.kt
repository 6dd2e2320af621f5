package com.evmenix.util

/**
 * Formats today's screen time for the notification title: "45 min" under an hour, else
 * "2 h 05 min".
 */
object TimeFormatter {
    fun formatTime(minutes: Long): String {
        if (minutes < 60) {
            return "$minutes min"
        }
        return "${minutes / 60} h ${(minutes % 60).toString().padStart(2, '0')} min"
    }
}
