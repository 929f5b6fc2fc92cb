/*
 * Shows a one-button alert confirming a new account. OK and a tap outside both call onDismiss,
 * which must stop composing the dialog for it to close.
 */
package com.example.evplayv1

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.evplayv1.ui.theme.AppButton

// Shown on the login screen after an account was created
@Composable
fun RegistrationSuccessDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Registration Successful") },
        text = { Text("Your account has been created. Please log in.") },
        confirmButton = {
            AppButton(onClick = onDismiss) { Text("OK") }
        }
    )
}
