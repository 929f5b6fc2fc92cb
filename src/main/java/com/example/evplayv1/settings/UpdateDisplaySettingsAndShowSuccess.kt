/*
 * Saves the current display settings and raises the success dialog flag, and must run inside a
 * coroutine. It first tries updateDisplaySettings. If the returned Result is a failure, or the
 * call throws, it stores the same settings with saveDisplaySettings instead. Either way, the flag
 * becomes true whenever the function returns normally.
 */
package com.example.evplayv1.settings

import androidx.compose.runtime.MutableState

import com.example.evplayv1.data.DisplaySettings
import com.example.evplayv1.data.UserRepository

// Helper function to update display settings and show success
internal suspend fun updateDisplaySettingsAndShowSuccess(
    userRepository: UserRepository,
    displaySettingsState: MutableState<DisplaySettings>,
    showSuccessDialogState: MutableState<Boolean>
) {
    try {
        val result = userRepository.updateDisplaySettings(displaySettingsState.value)
        if (result.isSuccess) {
            showSuccessDialogState.value = true
        } else {
            // Fallback to local save
            userRepository.saveDisplaySettings(displaySettingsState.value)
            showSuccessDialogState.value = true
        }
    } catch (e: Exception) {
        // Fallback to local save
        userRepository.saveDisplaySettings(displaySettingsState.value)
        showSuccessDialogState.value = true
    }
}
