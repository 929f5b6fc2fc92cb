/*
 * Bundles login credentials with the device id, OS build and app version strings.
 */
package com.example.evplayv1.data

data class LoginRequest(
    val email: String,
    val password: String,
    val deviceId: String,
    val androidOSBuild: String,
    val appVersion: String
)
