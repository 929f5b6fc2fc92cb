package com.example.evplayv1

import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every method touches shared state without locking; the monitor loop runs on an IO thread while
 * the public methods run on whichever thread calls them.
 */
object GPIOManager {
    private const val TAG = "GPIOManager"

    // GPIO Pins
    private const val SWITCH_GPIO = 133       // Output: controls switch
    private const val RF_RELAY_GPIO = 38      // Input: vehicle signal from RF remote
    private const val OVERRIDE_GPIO = 135     // Input: forces vehicle source

    // States
    @Volatile private var switchOutputState = false     // false = Vehicle (LOW), true = Android (HIGH)
    private var rfRelayPreviousState = false  // For detecting state changes
    private var overridePreviousState = false // For detecting state changes

    /**
     * Both intervals are in milliseconds and are compared with differences of
     * System.currentTimeMillis().
     */
    private const val DEBOUNCE_TIME = 3000  // 3 seconds cooldown
    private const val VOICE_THRESHOLD = 1000 // 1 second - threshold to distinguish voice commands from RF presses
    /**
     * 0L means no switch has happened yet, and the cooldown checks treat it as "no cooldown".
     */
    @Volatile private var lastSwitchTime: Long = 0L
    private var rfPressStartTime: Long = 0L // Track when RF relay went HIGH

    // Callback for cooldown notifications
    private var cooldownCallback: ((Int) -> Unit)? = null

    fun setCooldownCallback(callback: (Int) -> Unit) {
        cooldownCallback = callback
    }

    fun initialize() {
        try {
            // Setup GPIO pins
            initializeGpio(SWITCH_GPIO, "out")
            initializeGpio(RF_RELAY_GPIO, "in")
            initializeGpio(OVERRIDE_GPIO, "in")

            // ALWAYS START WITH VEHICLE SOURCE
            setGpioLow(SWITCH_GPIO)
            switchOutputState = false  // false = Vehicle source
            lastSwitchTime = 0L
            rfPressStartTime = 0L

            Log.d(TAG, "GPIO initialized successfully - default to Vehicle Source")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize GPIO", e)
        }
    }

    /**
     * Each call starts another loop that never ends, so it should be called once. onStateChange
     * and the cooldown callback are invoked on the IO thread, not the main thread.
     */
    fun monitorPins(onStateChange: (Boolean, Boolean, Boolean) -> Unit) {
        // Run in coroutine
        CoroutineScope(Dispatchers.IO).launch {
            // Track switch state for extra debouncing
            var lastSwitchState = switchOutputState
            var pendingSwitchState: Boolean? = null
            var lastSwitchChangeTime = 0L
            val SWITCH_DEBOUNCE_TIME = 50L // 50ms debounce for noisy switch

            // With a 100 ms poll, the 50 ms window means a new level is confirmed on the second
            // read that sees it, about 100 to 200 ms after the change.
            while (true) {
                try {
                    // Read current states
                    val rfRelayState = readGpioValue(RF_RELAY_GPIO) == "1"
                    val overrideState = readGpioValue(OVERRIDE_GPIO) == "1"
                    val switchState = readGpioValue(SWITCH_GPIO) == "1"
                    
                    // Debounce switch output pin changes
                    if (switchState != lastSwitchState) {
                        if (pendingSwitchState == null) {
                            // First change detected
                            pendingSwitchState = switchState
                            lastSwitchChangeTime = System.currentTimeMillis()
                        } else if (pendingSwitchState == switchState) {
                            // Only trigger if it's been stable for the full debounce time
                            if (System.currentTimeMillis() - lastSwitchChangeTime >= SWITCH_DEBOUNCE_TIME) {
                                Log.d(TAG, "Switch pin state changed (debounced): $lastSwitchState -> $switchState")
                                // The cooldown starts here, including after toggleSwitch and the
                                // override below, since neither sets lastSwitchTime itself
                                // (requestToggle also starts it when it approves).
                                lastSwitchTime = System.currentTimeMillis() // Update switch time on the state change
                                switchOutputState = switchState // Update our internal state
                                pendingSwitchState = null // Reset for next change
                                lastSwitchState = switchState // Update our tracking variable
                            }
                        } else {
                            // Value bounced, restart the debounce window
                            pendingSwitchState = switchState
                            lastSwitchChangeTime = System.currentTimeMillis()
                        }
                    } else if (pendingSwitchState != null) {
                        pendingSwitchState = null // Reset if values match
                    }
                    
                    // Detect RF relay state change (LOW -> HIGH)
                    if (rfRelayState && !rfRelayPreviousState) {
                        // RF press detected (signal went HIGH)
                        rfPressStartTime = System.currentTimeMillis()
                        // Durations are measured at the poll interval, so a 250 ms press reads as
                        // roughly 200 to 300 ms, and pulses shorter than one poll can be missed.
                        Log.d(TAG, "RF relay HIGH detected - waiting for LOW")
                    }
                    // Detect RF relay state change (HIGH -> LOW)
                    else if (!rfRelayState && rfRelayPreviousState) {
                        // RF press ended (signal returned to LOW)
                        val pressDuration = System.currentTimeMillis() - rfPressStartTime

                        // Only toggle if:
                        // 1. Press was momentary (< 1 second)
                        // 2. Not in cooldown period
                        // 3. Override is not active
                        if (pressDuration < VOICE_THRESHOLD && !overrideState) {
                            // Checking cooldown at release, not at press, means a press that
                            // starts in cooldown but ends after it still toggles.
                            val timeSinceLastSwitch = System.currentTimeMillis() - lastSwitchTime

                            if (lastSwitchTime == 0L || timeSinceLastSwitch >= DEBOUNCE_TIME) {
                                Log.d(TAG, "RF relay momentary pulse (${pressDuration}ms) - toggling source")
                                toggleSwitch()
                            } else {
                                // Started during cooldown period
                                val remainingTime = DEBOUNCE_TIME - timeSinceLastSwitch
                                // This rounds up. For example, 2500 ms remaining gives 2 + 1 = 3
                                // seconds, and exactly 2000 ms also gives 3.
                                val secondsRemaining = (remainingTime / 1000).toInt() + 1
                                Log.d(TAG, "RF relay pulse during cooldown - time since last: ${timeSinceLastSwitch}ms")
                                Log.d(TAG, "Time remaining in cooldown: $secondsRemaining seconds")

                                // Notify about the remaining cooldown
                                cooldownCallback?.invoke(secondsRemaining)
                            }
                        } else {
                            // Held for 1+ second (voice command) - IGNORE IT
                            Log.d(TAG, "RF relay signal ended (${pressDuration}ms) - no toggle (too long or debounced)")
                        }

                        rfPressStartTime = 0L
                    }

                    // Override PIN behavior: Force switch to vehicle source when activated
                    if (overrideState && !overridePreviousState && switchOutputState) {
                        // Override just became active and we're on Android -> switch to Vehicle
                        setGpioLow(SWITCH_GPIO)
                        switchOutputState = false
                    }

                    // Update previous states
                    rfRelayPreviousState = rfRelayState
                    overridePreviousState = overrideState

                    // Notify UI
                    onStateChange(rfRelayState, overrideState, switchState)

                } catch (e: Exception) {
                    Log.e(TAG, "Error monitoring pins", e)
                }

                Thread.sleep(100) // Poll every 100ms to detect short pulses
            }
        }
    }

    /**
     * Returns false and reports whole seconds left while in cooldown. It returns true once it has
     * started a toggle, even if the pin write fails.
     */
    fun requestToggle(): Boolean {
        // Called by soft button - goes through debounce check
        val timeSinceLastSwitch = System.currentTimeMillis() - lastSwitchTime

        if (lastSwitchTime != 0L && timeSinceLastSwitch < DEBOUNCE_TIME) {
            val remainingTime = DEBOUNCE_TIME - timeSinceLastSwitch
            val seconds = (remainingTime / 1000).toInt() + 1
            Log.d(TAG, "Soft button toggle request denied - cooldown active: ${seconds}s remaining")

            // Notify about the remaining cooldown
            cooldownCallback?.invoke(seconds)

            return false
        }

        Log.d(TAG, "Soft button toggle request approved")
        // The cooldown starts now, so a second request before the pin change is seen is refused.
        lastSwitchTime = System.currentTimeMillis()
        toggleSwitch()
        return true
    }

    fun forceVehicleSource() {
        // Force switch to vehicle source - bypasses cooldown
        if (readGpioValue(SWITCH_GPIO) == "1") {
            Log.d(TAG, "Force switching to Vehicle source (bypass cooldown)")
            setGpioLow(SWITCH_GPIO)
            switchOutputState = false
            lastSwitchTime = System.currentTimeMillis()
        } else {
            Log.d(TAG, "Already on Vehicle source, no action needed")
        }
    }

    private fun toggleSwitch() {
        try {
            if (switchOutputState) {
                // Switch to Vehicle (LOW)
                Log.d(TAG, "Toggling switch: Android → Vehicle (LOW)")
                setGpioLow(SWITCH_GPIO)
                switchOutputState = false
            } else {
                // Switch to Android (HIGH)
                Log.d(TAG, "Toggling switch: Vehicle → Android (HIGH)")
                setGpioHigh(SWITCH_GPIO)
                switchOutputState = true
            }
            // NOTE: lastSwitchTime is NOT updated here - monitorPins handles that
        } catch (e: Exception) {
            Log.e(TAG, "Failed to toggle switch", e)
        }
    }

    fun updateLastSwitchTime() {
        // Restart the cooldown from now
        lastSwitchTime = System.currentTimeMillis()
        Log.d(TAG, "Last switch time updated to $lastSwitchTime")
    }

    fun isAndroidSourceActive(): Boolean = switchOutputState

    private fun initializeGpio(pin: Int, direction: String) {
        val path = "/sys/class/gpio/gpio$pin"

        if (!File(path).exists()) {
            runShellCommand("echo $pin > /sys/class/gpio/export")
            // This gives sysfs time to create the gpioN directory before the direction is written
            // into it.
            Thread.sleep(100)
        }

        runShellCommand("echo $direction > $path/direction")
    }

    private fun setGpioLow(pin: Int) {
        runShellCommand("echo 0 > /sys/class/gpio/gpio$pin/value")
    }

    private fun setGpioHigh(pin: Int) {
        runShellCommand("echo 1 > /sys/class/gpio/gpio$pin/value")
    }

    internal fun readGpioValue(pin: Int): String {
        return try {
            File("/sys/class/gpio/gpio$pin/value").readText().trim()
        } catch (e: Exception) {
            // A failed read counts as LOW, which on the switch pin looks like Vehicle source.
            Log.e(TAG, "Failed to read GPIO $pin", e)
            "0"
        }
    }

    fun runShellCommand(command: String): Boolean {
        return try {
            // The command is written to the stdin of a root shell so that the shell handles the
            // redirection, which exec alone would not. The result is true only on exit code 0.
            val process = Runtime.getRuntime().exec("su 0")
            val writer = process.outputStream.bufferedWriter(Charsets.UTF_8)
            writer.write(command)
            writer.newLine()
            writer.flush()
            writer.close()
            (process.waitFor() == 0).also { process.destroy() }
        } catch (e: Exception) {
            Log.e(TAG, "Shell command error: $command", e)
            false
        }
    }
}
