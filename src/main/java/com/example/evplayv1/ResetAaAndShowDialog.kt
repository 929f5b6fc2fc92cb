/*
 * Runs executeUSBCommand, waits one second, then clears the resetting flag before raising the
 * reset-complete dialog flag.
 */
package com.example.evplayv1

import kotlinx.coroutines.delay

suspend fun resetAaAndShowDialog(isResettingAAState: androidx.compose.runtime.MutableState<Boolean>, showResetCompleteDialogState: androidx.compose.runtime.MutableState<Boolean>) {
    executeUSBCommand()
    delay(1000)
    isResettingAAState.value = false
    showResetCompleteDialogState.value = true
}
