package com.example.evplayv1

import com.example.evplayv1.GPIOManager.readGpioValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pins are read on the caller's dispatcher; any value other than "1" counts as off.
 */
suspend fun loadGpioStates(
    rfRelayState: androidx.compose.runtime.MutableState<Boolean>,
    overrideState: androidx.compose.runtime.MutableState<Boolean>,
    switchOutputState: androidx.compose.runtime.MutableState<Boolean>,
    accPowerState: androidx.compose.runtime.MutableState<Boolean>
) {
    // Read GPIO pin 38 for relay RF power status
    val rf = readGpioValue(38) == "1"
    
    // Read GPIO pin 135 for override status
    val over = readGpioValue(135) == "1"
    
    // Read GPIO pin 133 for switch output status
    val switchOut = readGpioValue(133) == "1"
    
    // Read GPIO pin 134 for ACC power status
    val accPwr = readGpioValue(134) == "1"
    
    // All four reads finish before any state changes, so the UI gets the four values in one
    // main-thread block.
    withContext(Dispatchers.Main) {
        updateStatusStates(rf, over, switchOut, accPwr, rfRelayState, overrideState, switchOutputState, accPowerState)
    }
}
