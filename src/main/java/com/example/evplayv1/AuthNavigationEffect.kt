/*
 * Watches the auth state and, on success while login is hidden, shows the success dialog, switches
 * to login and resets the state.
 */
package com.example.evplayv1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.evplayv1.ui.auth.AuthState
import com.example.evplayv1.ui.auth.AuthViewModel

@Composable
fun AuthNavigationEffect(
    viewModel: AuthViewModel,
    authState: State<AuthState>,
    showLogin: MutableState<Boolean>,
    showSuccessDialog: MutableState<Boolean>
) {
    LaunchedEffect(authState.value) {
        // Checking showLogin keeps the dialog from opening again once login is already shown.
        if (authState.value is AuthState.Success && !showLogin.value) {
            showSuccessDialog.value = true
            showLogin.value = true
            viewModel.resetAuthState()
        }
    }
}
