package com.example.evplayv1

import android.util.Log
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Extension functions for CAN bus operations
 */
suspend fun GPIOService.observeCanBusConnection() {
    // One gear collector and one monitoring loop, however often the bus reconnects.
    var gearJob: Job? = null
    var monitorJob: Job? = null
    canBusManager.isConnected.collect { isConnected ->
        val wasConnected = canBusConnected
        // Stored before updateVideoLockoutState so the lockout check reads the new connection
        // state.
        canBusConnected = isConnected
        
        Log.i("GPIOService", "CAN bus connection state changed: $wasConnected -> $isConnected")
        
        // Make sure the video lockout state is updated when connection state changes
        updateVideoLockoutState()
        
        // If we've just connected, (re)acquire a wake lock
        if (isConnected) {
            // Releasing first restarts the timeout, so each connect grants a fresh 600000 ms hold.
            wakeLock?.let {
                if (it.isHeld) {
                    it.release()
                }
                it.acquire(10*60*1000L) // 10 minutes timeout
                Log.i("GPIOService", "Renewed wake lock for CAN bus monitoring")
            }
            
            // Runs in its own coroutine because collect suspends while the flow emits and would
            // hold up this handler.
            if (gearJob?.isActive != true) gearJob = serviceScope.launch {
                canBusManager.currentGear.collect { gear ->
                    if (gear != currentGear) {
                        Log.i("GPIOService", "Gear changed via StateFlow: $currentGear -> $gear")
                        
                        // Save previous gear for state transition tracking
                        val previousGear = currentGear
                        // Assigned before updateVideoLockoutState so the lockout check sees the
                        // new gear.
                        currentGear = gear
                        updateVideoLockoutState()
                        
                        // Handle Reverse gear transitions - ensure we switch to vehicle source
                        if (gear == "R" && currentSourceIsAndroid && !isSwitchingForReverse) {
                            Log.i("GPIOService", "Reverse gear detected while on Android source - switching to vehicle")
                            // Set before launching so further R emissions don't start a second
                            // forced switch.
                            isSwitchingForReverse = true
                            
                            serviceScope.launch {
                                // Give a moment for the gear change to stabilize
                                delay(100)
                                
                                // Force switch to vehicle camera
                                GPIOManager.forceVehicleSource()
                                Log.i("GPIOService", "Forced switch to vehicle source due to reverse gear")
                                
                                // Reset the flag after a short delay
                                delay(500)
                                // Cleared 600 ms after the gear change (100 + 500), unless a non-R
                                // gear clears it first.
                                isSwitchingForReverse = false
                            }
                        } else if (gear != "R" && isSwitchingForReverse) {
                            // Reset the flag if we're switching to a different gear
                            isSwitchingForReverse = false
                        }
                        
                        // Track Drive gear timing for Auto Switch
                        if (gear == "D") {
                            // Record when we entered Drive gear
                            timeEnteredDrive = System.currentTimeMillis()
                            // Only a D to P change calls handleAutoSwitch, and that path keeps
                            // timeEnteredDrive; any other non-D gear clears it.
                            Log.i("GPIOService", "Entered Drive gear - tracking time for Auto Switch")
                        } else if (previousGear == "D" && gear == "P") {
                            // Handle Auto Switch check
                            handleAutoSwitch()
                        } else if (gear != "D") {
                            // Reset Drive timer for any other gear
                            timeEnteredDrive = null
                        }
                    }
                }
            }
            
            // Start listening for CAN bus messages
            if (monitorJob?.isActive != true) monitorJob = serviceScope.launch {
                Log.i("GPIOService", "Starting CAN bus monitoring")
                // Launched separately so the connection collector keeps receiving state changes.
                canBusManager.startMonitoring()
            }
        } else {
            // If disconnected, reset gear state
            if (currentGear != "--") {
                Log.i("GPIOService", "CAN bus disconnected, resetting gear from $currentGear to --")
                // The check skips redundant lockout updates when the gear is already reset to
                // "--".
                currentGear = "--"
                updateVideoLockoutState()
            }
        }
    }
}
