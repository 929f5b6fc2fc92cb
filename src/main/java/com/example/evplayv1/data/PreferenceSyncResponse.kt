/*
 * Sync reply; performFullSync reads its direction, server timestamp and preferences.
 */
package com.example.evplayv1.data

data class PreferenceSyncResponse(
    val success: Boolean,
    val message: String,
    val sync_direction: String? = null,  // "upload", "download" or "no_change"
    val server_timestamp: Long? = null,
    val preferences: Map<String, Any>? = null
)
