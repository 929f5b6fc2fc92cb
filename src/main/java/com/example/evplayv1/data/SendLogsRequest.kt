package com.example.evplayv1.data

// Data class for Send Logs
data class SendLogsRequest(
    val authToken: String,
    val deviceId: String,
    val logs: String,
    val appVersion: String,
    val osVersion: String,
    val timestamp: Long = System.currentTimeMillis() / 1000
)
