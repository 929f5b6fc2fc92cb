package com.example.evplayv1.data

/**
 * Sent as the request body of requestPasswordReset.
 */
data class PasswordResetRequest(
    val email: String
)
