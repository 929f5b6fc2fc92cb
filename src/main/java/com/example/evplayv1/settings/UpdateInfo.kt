/*
 * Describes an available update: its version, changelog, download location, file size, and
 * optional hash, date, tier, and tokens.
 */
package com.example.evplayv1.settings

data class UpdateInfo(
    val version: String,
    val changelog: String,
    val downloadUrl: String,
    val fileHash: String?,
    val fileSize: Long,
    val releaseDate: String?,
    val autoUpdate: Boolean?,
    val userTier: String?,
    val authToken: String?,
    val b2AuthToken: String?
)
