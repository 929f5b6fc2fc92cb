/*
 * Immutable data class of five Boolean flags; instances compare equal when all five match.
 */
package com.example.evplayv1

data class SafeModeRestrictions(
    val disableAutoUpdates: Boolean,
    val disableBackgroundSync: Boolean,
    val disableCanBus: Boolean,
    val disableGPIO: Boolean,
    val basicUIOnly: Boolean
)
