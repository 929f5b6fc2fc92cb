/*
 * Request body that carries only a device identifier, used to fetch display settings.
 */
package com.example.evplayv1.data

data class DeviceIdRequest(
    val deviceId: String
)
