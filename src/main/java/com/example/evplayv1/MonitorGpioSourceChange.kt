package com.example.evplayv1

/**
 * Apply the current GPIO source state
 */
suspend fun GPIOService.monitorGpioSourceChange() {
    // Re-applies the stored currentSourceIsAndroid flag; no GPIO pin is read here.
    handleSourceChange(currentSourceIsAndroid)
}
