/*
 * Exposes checkInitialSourceState as an internal suspend extension on GPIOService.
 */
package com.example.evplayv1

internal suspend fun GPIOService.initialSourceStateCheck() {
    checkInitialSourceState()
}
