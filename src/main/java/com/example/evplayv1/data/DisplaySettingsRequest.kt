/*
 * Carries a required device id; every display field defaults to null, so a request can hold only
 * deviceId plus any subset of settings.
 */
package com.example.evplayv1.data

data class DisplaySettingsRequest(
    val deviceId: String,
    val autoBrightness: Boolean? = null,
    val dayBrightness: Int? = null,
    val nightBrightness: Int? = null,
    val nightModeEnabled: Boolean? = null,
    val nightModeStartHour: Int? = null,
    val nightModeStartMinute: Int? = null,
    val nightModeEndHour: Int? = null,
    val nightModeEndMinute: Int? = null
)
