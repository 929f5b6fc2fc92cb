/*
 * Brightness levels and a night-mode schedule whose default window, 20:00 to 06:00, crosses
 * midnight.
 */
package com.example.evplayv1.data

data class DisplaySettings(
    val autoBrightness: Boolean = false,
    val dayBrightness: Int = 80,
    val nightBrightness: Int = 30,
    val nightModeEnabled: Boolean = false,
    val nightModeStartHour: Int = 20,
    val nightModeStartMinute: Int = 0,
    val nightModeEndHour: Int = 6,
    val nightModeEndMinute: Int = 0
)
