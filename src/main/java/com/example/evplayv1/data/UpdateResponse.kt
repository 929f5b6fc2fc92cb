/*
 * Describes an update in camelCase fields; hash, release date, auto-update flag, tier and both
 * tokens are nullable, and all others are required.
 */
package com.example.evplayv1.data

data class UpdateResponse(
    val updateAvailable: Boolean,
    val latestVersion: String,
    val changelog: String,
    val downloadUrl: String,
    val fileHash: String?,
    val fileSize: Long,
    val releaseDate: String?,
    val autoUpdate: Boolean?,
    val userTier: String?,
    val authToken: String?,
    val b2AuthToken: String?,
    val updateCommand: String
)
