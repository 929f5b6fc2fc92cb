package com.example.evplayv1

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resets the USB connection so Android Auto reconnects: the USB port is turned off and, a second
 * later, on again, through the root shell.
 */
suspend fun executeUSBCommand(): Boolean = withContext(Dispatchers.IO) {
    GPIOManager.runShellCommand(
        "echo 0 > /sys/class/android_usb/android0/enable; sleep 1; echo 1 > /sys/class/android_usb/android0/enable"
    )
}
