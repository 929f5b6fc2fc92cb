/*
 * Calls switchToVehicleSource, waits one second, then clears the switching flag.
 */
package com.example.evplayv1

import kotlinx.coroutines.delay

suspend fun switchSourceAndClearFlag(isSwitchingSourceState: androidx.compose.runtime.MutableState<Boolean>) {
    switchToVehicleSource()
    delay(1000)
    isSwitchingSourceState.value = false
}
