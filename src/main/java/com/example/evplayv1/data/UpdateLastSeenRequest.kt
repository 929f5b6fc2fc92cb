/*
 * Pairs a device id with its OS build and app version, all non-null strings.
 */
package com.example.evplayv1.data

data class UpdateLastSeenRequest(
    val deviceId: String,
    val androidOSBuild: String,
    val appVersion: String
)
