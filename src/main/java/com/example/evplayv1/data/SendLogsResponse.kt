/*
 * Pairs a success flag with a message string, matching SimpleResponse's shape.
 */
package com.example.evplayv1.data

data class SendLogsResponse(
    val success: Boolean,
    val message: String
)
