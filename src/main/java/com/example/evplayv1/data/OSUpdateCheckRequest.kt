package com.example.evplayv1.data

// ===============================
// OS UPDATE REQUEST
// ===============================
data class OSUpdateCheckRequest(
    val current_os_build: String,  // Current OS build string
    val device_id: String          // Device ID
)
