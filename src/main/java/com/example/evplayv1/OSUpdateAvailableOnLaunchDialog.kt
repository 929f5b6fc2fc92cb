/*
 * Shows an alert offering an OS update, with its version, build string and changelog in the body.
 * Update calls onNavigateToUpdates, while Later, a tap outside or back all call onDismiss.
 */
package com.example.evplayv1

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.example.evplayv1.ui.theme.AppButton
import com.example.evplayv1.updater.OSUpdateManager

// Offers the OS update found at launch
@Composable
fun OSUpdateAvailableOnLaunchDialog(
    updateInfo: OSUpdateManager.OSUpdateInfo,
    onNavigateToUpdates: () -> Unit,
    onDismiss: () -> Unit
) {
    // The dialog never closes itself, because both buttons only call back. It stays on screen
    // until the caller stops composing it, for example by clearing the state that shows it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("OS Update Available") },
        text = { Text("OS version ${updateInfo.version} (${updateInfo.buildString}) is available.\n\n${updateInfo.changelog}") },
        confirmButton = {
            AppButton(onClick = onNavigateToUpdates) { Text("Update") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Later") }
        }
    )
}
