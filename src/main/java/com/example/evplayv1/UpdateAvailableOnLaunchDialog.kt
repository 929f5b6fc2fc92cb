/*
 * Shows an alert offering an app update, with its version and changelog. Update calls
 * onNavigateToUpdates, while Later, a tap outside or back call onDismiss.
 */
package com.example.evplayv1

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.example.evplayv1.settings.UpdateInfo
import com.example.evplayv1.ui.theme.AppButton

// Offers the app update found at launch
@Composable
fun UpdateAvailableOnLaunchDialog(
    updateInfo: UpdateInfo,
    onNavigateToUpdates: () -> Unit,
    onDismiss: () -> Unit
) {
    // Neither button closes the dialog by itself, so the caller must stop composing it in both
    // callbacks.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Update Available") },
        text = { Text("Version ${updateInfo.version} is available.\n\n${updateInfo.changelog}") },
        confirmButton = {
            AppButton(onClick = onNavigateToUpdates) { Text("Update") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Later") }
        }
    )
}
