/*
 * A closed set of authentication UI states: only a sent password reset and an error carry a
 * message, and the rest are singleton markers.
 */
package com.example.evplayv1.ui.auth

sealed class AuthState {
    data object Idle : AuthState()
    data object Loading : AuthState()
    data object Success : AuthState()
    data object Authenticated : AuthState()
    data object RegistrationSuccess : AuthState()
    data object SettingsUpdated : AuthState()
    data class PasswordResetSent(val message: String) : AuthState()
    data class Error(val message: String) : AuthState()
}
