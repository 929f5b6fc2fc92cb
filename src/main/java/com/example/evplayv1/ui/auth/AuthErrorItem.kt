/*
 * Shows the message of an AuthState.Error as red theme-coloured text with bottom padding, as one
 * lazy-list item; any other state renders nothing.
 */
package com.example.evplayv1.ui.auth

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AuthErrorItem(
    private val authState: State<AuthState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading value during composition subscribes this item, so each new auth state recomposes
        // it.
        val state = authState.value
        if (state is AuthState.Error) {
            val message = state.message
            // The match ignores case and finds the phrase anywhere, so "Error: Device is already
            // registered." is also hidden.
            if (!message.contains("device is already registered", ignoreCase = true)) {
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(bottom = 16.dp)
                )
            }
        }
    }
}
