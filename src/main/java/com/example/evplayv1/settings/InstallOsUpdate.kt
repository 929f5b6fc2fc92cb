/*
 * Runs a manual OS update through OSUpdateManager and mirrors its progress and status into Compose
 * states that drive an install dialog. On success or failure it sets a final status, then after
 * three seconds closes the dialog, clears the in-progress flag and stores a summary message.
 */
package com.example.evplayv1.settings

import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.evplayv1.updater.OSUpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun installOsUpdate(
    osUpdateManager: OSUpdateManager,
    osUpdateInfo: MutableState<OSUpdateManager.OSUpdateInfo?>,
    osInstallationProgress: MutableState<Float>,
    osInstallationStatus: MutableState<String>,
    coroutineScope: CoroutineScope,
    showOsInstallDialog: MutableState<Boolean>,
    isInstallationInProgress: MutableState<Boolean>,
    osUpdateErrorMessage: MutableState<String>
) {
    Log.d("UpdatesContent", "Starting OS update installation")

    // osUpdateInfo.value must be non-null here, or the !! throws before any state changes.
    osUpdateManager.installOSUpdate(
        osUpdateInfo.value!!,
        { progress: Int ->
            Log.d("UpdatesContent", "OS Update progress: $progress%")
            // Progress arrives as a percentage, so 45 becomes 0.45f for the dialog's bar.
            osInstallationProgress.value = progress / 100f
        },
        { status: String ->
            Log.d("UpdatesContent", "OS Update status: $status")
            osInstallationStatus.value = status
        }
    ).onSuccess {
        Log.d("UpdatesContent", "OS update completed successfully (manual)")
        osInstallationStatus.value = "Update completed successfully! Device will reboot soon."
        // Fills the bar even if the last reported progress was below 100.
        osInstallationProgress.value = 1f

        // Keep the dialog visible for a moment before closing it
        coroutineScope.launch {
            // Launched separately, so this function returns at once while the dialog stays visible
            // three seconds.
            delay(3000)
            showOsInstallDialog.value = false
            isInstallationInProgress.value = false
            osUpdateErrorMessage.value = "OS update installed successfully. Device will reboot in a few seconds."
        }
    }.onFailure { exception ->
        Log.e("UpdatesContent", "OS update failed (manual)", exception)
        osInstallationStatus.value = "Update failed: ${exception.message}"

        // The same delayed close as on success, so the failure status stays readable first.
        coroutineScope.launch {
            delay(3000)
            showOsInstallDialog.value = false
            isInstallationInProgress.value = false
            osUpdateErrorMessage.value = "OS update failed: ${exception.message}"
        }
    }
}
