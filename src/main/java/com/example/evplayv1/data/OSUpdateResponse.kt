package com.example.evplayv1.data

/**
 * OS update information
 */
data class OSUpdateResponse(
    val updateAvailable: Boolean,
    val latestVersion: String,
    val buildString: String,
    val changelog: String,
    val downloadUrl: String,
    val propertiesUrl: String,
    val fileSize: Long,
    val releaseDate: String?,
    val targetedBuilds: List<String> = emptyList()  // Build IDs this release targets
)
