package com.example.evplayv1

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Switch back to vehicle camera as the video source
 */
suspend fun GPIOService.switchToVehicleSource() {
    // Send source switch commands
    this.sendSourceSwitchCommands(false)
    
    // Ensure touch subsystem has time to react to source change
    delay(100)
    
    // Unlike the EV Play switch, this runs whether or not the switch commands succeeded.
    if (this.isTouchServiceBound && this.touchService != null) {
        // Explicitly clear I2C buffers
        Log.i("GPIOService", "Resetting touch state after switching to Vehicle source")
        this.touchService!!.clearI2CBuffers()
    }
}

/**
 * Puts the video source on the vehicle from outside the service: GPIO 133 low through GPIOManager.
 */
suspend fun switchToVehicleSource() = withContext(Dispatchers.IO) {
    GPIOManager.forceVehicleSource()
}
