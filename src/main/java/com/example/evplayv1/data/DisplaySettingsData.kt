/*
 * Holds a full display configuration with every field non-null: brightness levels, plus a
 * night-mode window stored as separate hour and minute ints.
 */
package com.example.evplayv1.data

data class DisplaySettingsData(
    val autoBrightness: Boolean,
    val dayBrightness: Int,
    val nightBrightness: Int,
    val nightModeEnabled: Boolean,
    val nightModeStartHour: Int,
    val nightModeStartMinute: Int,
    val nightModeEndHour: Int,
    val nightModeEndMinute: Int
)
