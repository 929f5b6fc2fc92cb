/*
 * Groups a device id, a timestamp and a preference map.
 */
package com.example.evplayv1.data

data class PreferenceSyncRequest(
    val deviceId: String,
    val timestamp: Long,
    val preferences: Map<String, Any>
)
