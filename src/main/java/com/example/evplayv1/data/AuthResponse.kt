/*
 * Result of login, registration and settings updates, in which token, auth_token and user may be
 * null.
 */
package com.example.evplayv1.data

data class AuthResponse(
    val success: Boolean,
    val message: String,
    val token: String?,
    val auth_token: String? = null,
    val user: User?
)
