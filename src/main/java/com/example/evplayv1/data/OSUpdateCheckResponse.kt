package com.example.evplayv1.data

/**
 * Response for the OS update check API
 */
data class OSUpdateCheckResponse(
    val success: Boolean,
    val message: String,
    val update_available: Boolean?,
    val latest_version: String?,
    val build_string: String?,
    val changelog: String?,
    val download_url: String?,
    val properties_url: String?,
    val file_size: Long?,
    val release_date: String?,
    val user_tier: String?,
    val targeted_builds: List<String>? = null  // Optional: list of targeted build IDs
)
