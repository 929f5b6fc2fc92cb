/*
 * Pairs a success flag and message with settings, which default to null when absent.
 */
package com.example.evplayv1.data

data class DisplaySettingsResponse(
    val success: Boolean,
    val message: String,
    val settings: DisplaySettingsData? = null
)
