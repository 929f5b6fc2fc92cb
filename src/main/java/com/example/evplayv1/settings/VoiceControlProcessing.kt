/*
 * Runs a voice-control computation off the main thread and reports the outcome through Compose
 * state: a busy flag brackets the work, then either the success or the error dialog flag is
 * raised.
 */
package com.example.evplayv1.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun processVoiceControl(
    isProcessing: MutableState<Boolean>,
    screenWidth: MutableState<String>,
    screenHeight: MutableState<String>,
    targetX: MutableState<String>,
    targetY: MutableState<String>,
    showSuccessDialog: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    showErrorDialog: MutableState<Boolean>
) {
    isProcessing.value = true
    // The work runs on the IO dispatcher, and the function suspends until it returns, so the flags
    // below are set back in the caller's context.
    val result = withContext(Dispatchers.IO) {
        computeVoiceControlResult(screenWidth, screenHeight, targetX, targetY)
    }
    isProcessing.value = false
    if (result.isSuccess) {
        showSuccessDialog.value = true
    } else {
        // A failure whose exception has no message shows the fixed fallback text.
        errorMessage.value = result.exceptionOrNull()?.message ?: "Unknown error"
        showErrorDialog.value = true
    }
}
