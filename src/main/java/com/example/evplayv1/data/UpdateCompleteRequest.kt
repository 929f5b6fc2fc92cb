/*
 * Reports an update for a device and version; status defaults to "completed" unless the caller
 * passes another value.
 */
package com.example.evplayv1.data

data class UpdateCompleteRequest(
    val device_id: String,
    val version: String,
    val status: String = "completed"
)
