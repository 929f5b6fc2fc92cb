/*
 * Writes four booleans into their matching Compose states; loadGpioStates calls it inside
 * withContext(Dispatchers.Main) after reading the pins, so these writes run on the main thread.
 */
package com.example.evplayv1

fun updateStatusStates(
    rf: Boolean,
    over: Boolean,
    switchOut: Boolean,
    accPwr: Boolean,
    rfRelayState: androidx.compose.runtime.MutableState<Boolean>,
    overrideState: androidx.compose.runtime.MutableState<Boolean>,
    switchOutputState: androidx.compose.runtime.MutableState<Boolean>,
    accPowerState: androidx.compose.runtime.MutableState<Boolean>
) {
    rfRelayState.value = rf
    overrideState.value = over
    switchOutputState.value = switchOut
    accPowerState.value = accPwr
}
