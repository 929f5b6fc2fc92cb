/*
 * Bundles current version and device id; the OS build is optional, defaulting to null.
 */
package com.example.evplayv1.data

data class UpdateCheckRequest(
    val current_version: String,
    val device_id: String,
    val os_build: String? = null
)
