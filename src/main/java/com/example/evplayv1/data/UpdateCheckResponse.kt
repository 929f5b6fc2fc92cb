/*
 * Holds an update check result in snake_case fields; only success and message are required, every
 * other field is nullable.
 */
package com.example.evplayv1.data

data class UpdateCheckResponse(
    val success: Boolean,
    val message: String,
    val update_available: Boolean?,
    val latest_version: String?,
    val changelog: String?,
    val download_url: String?,
    val file_hash: String?,
    val file_size: Long?,
    val release_date: String?,
    val auto_update: Boolean?,
    val user_tier: String?,
    val auth_token: String?,
    val b2_auth_token: String?,
    val command: String?
)
