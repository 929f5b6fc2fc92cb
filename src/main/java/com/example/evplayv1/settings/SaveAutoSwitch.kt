/*
 * Writes the enabled flag and minute count to the user repository, then navigates back.
 */
package com.example.evplayv1.settings

import androidx.compose.runtime.MutableState
import com.example.evplayv1.data.UserRepository

/** Saves the auto-switch settings, then navigates back. */
internal suspend fun saveAutoSwitch(
    userRepository: UserRepository, onBackClick: () -> Unit,
    isEnabled: MutableState<Boolean>,
    minutesInDrive: MutableState<Int>
) {
    userRepository.setAutoSwitchEnabled(isEnabled.value)
    userRepository.setAutoSwitchMinutes(minutesInDrive.value)
    // Navigation comes after both repository calls, so it is skipped if either throws.
    onBackClick()
}
