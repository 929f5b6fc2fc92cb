package com.example.evplayv1

import android.util.Log
import kotlinx.coroutines.delay

/**
 * Video source switching methods for GPIOService 
 */

/**
 * Switch to EV Play as the video source
 */
suspend fun GPIOService.switchToEvPlaySource() {
    // Send source switch commands
    val success = this.sendSourceSwitchCommands(true)
    
    // Touch updates, delays and the restart run only when the switch commands succeed; a failure
    // only logs.
    if (success) {
        Log.i("GPIOService", "Successfully switched to EV Play source")
        
        // Update TouchService with source state
        if (this.isTouchServiceBound && this.touchService != null) {
            // Update source state
            this.touchService!!.setSourceState(true)
        }
        
        // With the later 300 ms wait, the touch controller is reinitialised 500 ms after the
        // switch.
        delay(200) // Give a short delay for system to stabilize
        
        // Explicitly clear I2C buffers to prevent touch input getting stuck
        if (this.isTouchServiceBound && this.touchService != null) {
            Log.i("GPIOService", "Resetting touch state after switching to Android source")
            // Buffers are cleared after the 200 ms wait and before the controller is
            // reinitialised.
            this.touchService!!.clearI2CBuffers()
        }
        
        // Allow more time for the Android display to stabilize before restarting touch
        delay(300)
        
        // Initialize the touch controller with the new display connection
        initializeTouchController()
        
        // Make sure touch service is still running after source change
        if (this.isTouchServiceBound && this.touchService != null && !this.touchService!!.isRunning) {
            Log.w("GPIOService", "TouchService is bound but not running. Restarting it...")
            // start() runs only if initialize() reports success; otherwise TouchService stays
            // stopped.
            if (this.touchService!!.initialize(3000, 1500)) {
                this.touchService!!.start()
            }
        }
    } else {
        Log.e("GPIOService", "Failed to send source switch commands")
    }
}
