/*
 * Holds a success flag and a message string as one result.
 */
package com.example.evplayv1.data

data class SimpleResponse(
    val success: Boolean,
    val message: String
)
