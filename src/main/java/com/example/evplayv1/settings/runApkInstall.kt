/*
 * Downloads and installs the app update held in updateInfo, mirroring its progress into Compose
 * state and reporting status to the server. The "downloading" report runs in its own coroutine and
 * is not awaited, while the installer call suspends. Afterwards exactly one Result branch clears
 * the dialog and either schedules a "completed" report or writes the error text.
 */
package com.example.evplayv1.settings

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.evplayv1.data.UserRepository
import com.example.evplayv1.updater.APKUpdateInstaller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun runApkInstall(
    context: Context,
    coroutineScope: CoroutineScope,
    userRepository: UserRepository,
    updateInfo: MutableState<UpdateInfo?>,
    installationProgress: MutableState<Float>,
    installationStatus: MutableState<String>,
    showInstallDialog: MutableState<Boolean>,
    isInstalling: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    val apkInstaller = APKUpdateInstaller(context)

    // Report download start
    coroutineScope.launch {
        try {
            // Each !! read requires updateInfo.value to be non-null here and in every later step,
            // or a NullPointerException is thrown.
            val result = userRepository.reportUpdateComplete(
                updateInfo.value!!.version,
                "downloading"
            )
            result.onFailure { error ->
                Log.e("UpdatesContent", "Failed to report download start", error)
            }
        } catch (e: Exception) {
            Log.e("UpdatesContent", "Error reporting download start", e)
        }
    }

    // The callback gets a percentage, and dividing by 100 gives the 0..1 fraction, so 45 becomes
    // 0.45.
    val installResult = apkInstaller.downloadAndInstallAPK(
        downloadUrl = updateInfo.value!!.downloadUrl,
        fileName = "evplay_${updateInfo.value!!.version}.apk",
        expectedHash = updateInfo.value!!.fileHash,
        b2AuthToken = updateInfo.value!!.b2AuthToken,
        onProgress = { progress, status ->
            installationProgress.value = progress / 100f
            installationStatus.value = status
        }
    )

    if (installResult.isSuccess) {
        showInstallDialog.value = false
        isInstalling.value = false

        // errorMessage is reused to carry this success notice, because the dialog that showed
        // progress has just been closed.
        errorMessage.value = "Update downloaded! Please approve the installation when prompted by Android."

        // Report update completion to server
        coroutineScope.launch {
            // The report is sent one second after the result, in its own coroutine, so this
            // function returns without waiting for it.
            delay(1000) // Wait a bit after install
            val completeResult = userRepository.reportUpdateComplete(
                updateInfo.value!!.version,
                "completed"
            )
            completeResult.onSuccess {
                Log.d("UpdatesContent", "Update completion reported successfully")
            }
            completeResult.onFailure { error ->
                Log.e("UpdatesContent", "Failed to report update completion", error)
            }
        }
    }

    val err = installResult.exceptionOrNull()
    if (err != null) {
        showInstallDialog.value = false
        isInstalling.value = false

        // Check if permissions are needed
        if (err.message?.contains("Install unknown apps") == true) {
            // A failure whose message mentions Install unknown apps gets the settings path
            // appended, while any other failure, including one with a null message, falls to the
            // generic text.
            errorMessage.value = "Permission required: ${err.message}\n\n" +
                "Go to Settings > Apps > EV Play > Install unknown apps"
        } else {
            errorMessage.value = "Installation failed: ${err.message}"
        }
    }
}
