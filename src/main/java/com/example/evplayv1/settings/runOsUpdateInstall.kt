/*
 * Runs an OS update through OSUpdateManager, forwarding its progress and status callbacks into
 * Compose state and logging each step. After a 500 ms pause it suspends on installOSUpdate. On
 * success it shows a final status and hands the dialog to finishOsInstallDialog in a new
 * coroutine. On failure it shows the error in the status and closes the dialog three seconds
 * later.
 */
package com.example.evplayv1.settings

import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.evplayv1.updater.OSUpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun runOsUpdateInstall(
    manager: OSUpdateManager,
    info: OSUpdateManager.OSUpdateInfo,
    osInstallationProgress: MutableState<Float>,
    osInstallationStatus: MutableState<String>,
    coroutineScope: CoroutineScope,
    showOSInstallDialog: MutableState<Boolean>,
    isInstallingOS: MutableState<Boolean>,
    osErrorMessage: MutableState<String>
) {
    kotlinx.coroutines.delay(500)

    Log.d("UpdatesContent", "About to start OS update installation")
    // Progress arrives as a percentage, so 80 is stored as 0.8.
    val result = manager.installOSUpdate(
        updateInfo = info,
        onProgress = { progress ->
            Log.d("UpdatesContent", "OS Update progress: $progress%")
            osInstallationProgress.value = progress / 100f
        },
        onStatusChange = { status ->
            Log.d("UpdatesContent", "OS Update status: $status")
            osInstallationStatus.value = status
        }
    )

    if (result.isSuccess) {
        Log.d("UpdatesContent", "OS update completed successfully")
        osInstallationStatus.value = "Update completed successfully! Device will reboot soon."
        osInstallationProgress.value = 1f
        coroutineScope.launch {
            finishOsInstallDialog(showOSInstallDialog, isInstallingOS, osErrorMessage)
        }
    }

    val e = result.exceptionOrNull()
    if (e != null) {
        Log.e("UpdatesContent", "OS update failed", e)
        osInstallationStatus.value = "Update failed: ${e.message}"
        // Keep dialog open for 3 seconds before closing it
        coroutineScope.launch {
            // The delay keeps the failure status readable before the dialog closes and the message
            // moves to osErrorMessage.
            kotlinx.coroutines.delay(3000)
            showOSInstallDialog.value = false
            isInstallingOS.value = false
            osErrorMessage.value = "OS update failed: ${e.message}"
        }
    }
}
