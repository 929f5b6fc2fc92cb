package com.example.evplayv1.data

// Data class for Registration
data class RegisterRequest(
    val email: String,
    val password: String,
    val name: String,
    val deviceId: String,
    val shareAnalytics: Boolean,
    val selectedYear: String = "",
    val selectedVehicle: String = "",
    val selectedGeneration: String = "",
    val androidOSBuild: String,
    val appVersion: String
)
