package com.example.evplayv1.settings

import androidx.compose.runtime.MutableState
import com.example.evplayv1.GPIOManager

/**
 * Scales the target from the given screen to the touch controller's 3000x1500 space and writes it
 * to the controller's position register 0x10 (I2C bus 1, address 0x48) as X high, X low, Y high,
 * Y low, the way GPIOService initialises it. Runs the root shell, so call it off the main thread.
 */
internal fun computeVoiceControlResult(
    screenWidth: MutableState<String>,
    screenHeight: MutableState<String>,
    targetX: MutableState<String>,
    targetY: MutableState<String>
): Result<Unit> {
    val width = screenWidth.value.trim().toIntOrNull()
    val height = screenHeight.value.trim().toIntOrNull()
    val x = targetX.value.trim().toIntOrNull()
    val y = targetY.value.trim().toIntOrNull()
    if (width == null || height == null || x == null || y == null || width <= 0 || height <= 0) {
        return Result.failure(IllegalArgumentException("Please enter valid numbers for all fields"))
    }

    val scaledX = x * 3000 / width
    val scaledY = y * 1500 / height
    val command = String.format(
        "i2cset -y 1 0x48 0x10 0x%02X 0x%02X 0x%02X 0x%02X i",
        (scaledX shr 8) and 0xFF, scaledX and 0xFF, (scaledY shr 8) and 0xFF, scaledY and 0xFF
    )
    return if (GPIOManager.runShellCommand(command)) {
        Result.success(Unit)
    } else {
        Result.failure(Exception("Failed to send the position to the touch controller"))
    }
}
