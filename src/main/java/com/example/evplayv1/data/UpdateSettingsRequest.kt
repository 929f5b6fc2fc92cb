/*
 * Settings update for one deviceId; each other field defaults to null, so callers set any subset.
 */
package com.example.evplayv1.data

data class UpdateSettingsRequest(
    val email: String? = null,
    val shareAnalytics: Boolean? = null,
    val vehicleYear: String? = null,
    val vehicleModel: String? = null,
    val vehicleGeneration: String? = null,
    val deviceId: String
)
