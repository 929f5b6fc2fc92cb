package com.example.evplayv1.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import java.io.BufferedWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Forwards the touch controller at I2C bus 1, address 0x48, to a virtual touchscreen.
 * A report is read from the position register 0x10 onward: X high, X low, Y high, Y low (in the
 * controller's space, the size given to initialize) and the touch state at 0x14 (1 = finger down).
 * The virtual device is registered with the uinput tool ("uinput -", JSON commands on its stdin);
 * touches are injected only while the EV Play source is shown. Everything goes through the root
 * shell, as in GPIOService.
 */
class TouchService : Service() {
    companion object {
        private const val TAG = "TouchService"
        private const val DEVICE_NAME = "EV_Play_Touch_Device"
        private const val POLL_INTERVAL_MS = 20L
    }

    interface TouchEventListener {
        fun onTouchEvent(event: String, x: Int, y: Int) {}
    }

    inner class TouchServiceBinder : Binder() {
        fun getService(): TouchService = this@TouchService
    }

    private val binder = TouchServiceBinder()
    private val serviceScope = CoroutineScope(Dispatchers.IO)
    private var loopJob: Job? = null
    private var touchEventListener: TouchEventListener? = null
    private var uinputProcess: Process? = null
    private var uinputWriter: BufferedWriter? = null

    @Volatile
    private var isEvPlaySource = false
    private var touchDown = false
    private var deviceTouchDown = false
    private var lastX = 0
    private var lastY = 0

    val isRunning: Boolean
        get() = loopJob?.isActive == true

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    fun setTouchEventListener(listener: TouchEventListener) {
        touchEventListener = listener
    }

    fun setSourceState(isEvPlay: Boolean) {
        Log.i(TAG, "Source state: ${if (isEvPlay) "EV Play" else "Vehicle"}")
        isEvPlaySource = isEvPlay
    }

    /**
     * Registers the virtual touch device with an X range of 0..width-1 and a Y range of
     * 0..height-1, replacing any device registered before.
     */
    @Synchronized
    fun initialize(width: Int, height: Int): Boolean {
        closeDevice()
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("su", "0", "uinput", "-"))
            val writer = process.outputStream.bufferedWriter()
            writer.write(
                "{\"id\":1,\"command\":\"register\",\"name\":\"$DEVICE_NAME\",\"vid\":1,\"pid\":1,\"bus\":\"usb\"," +
                    "\"configuration\":[{\"type\":\"UI_SET_EVBIT\",\"data\":[1,3]},{\"type\":\"UI_SET_KEYBIT\",\"data\":[330]}," +
                    "{\"type\":\"UI_SET_ABSBIT\",\"data\":[0,1]},{\"type\":\"UI_SET_PROPBIT\",\"data\":[1]}]," +
                    "\"abs_info\":[{\"code\":0,\"info\":{\"value\":0,\"minimum\":0,\"maximum\":${width - 1},\"fuzz\":0,\"flat\":0,\"resolution\":0}}," +
                    "{\"code\":1,\"info\":{\"value\":0,\"minimum\":0,\"maximum\":${height - 1},\"fuzz\":0,\"flat\":0,\"resolution\":0}}]}"
            )
            writer.newLine()
            writer.flush()
            uinputProcess = process
            uinputWriter = writer
            Log.i(TAG, "Virtual touch device registered (${width}x$height)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register the virtual touch device", e)
            false
        }
    }

    fun start() {
        if (isRunning) return
        loopJob = serviceScope.launch {
            Log.i(TAG, "Touch loop started")
            while (isActive) {
                readTouchReport()?.let { (x, y, down) -> handleReport(x, y, down) }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        loopJob?.cancel()
        loopJob = null
        Log.i(TAG, "Touch loop stopped")
    }

    /**
     * Clears the controller's pending touch report and lifts a finger still down on the virtual
     * device, so no touch stays stuck across a source switch.
     */
    @Synchronized
    fun clearI2CBuffers() {
        runShellCommand("i2cset -y 1 0x48 0x14 0x00 b")
        if (deviceTouchDown) injectTouch("UP", lastX, lastY)
        touchDown = false
    }

    /** Returns x, y and whether a finger is down, or null when the read fails. */
    private fun readTouchReport(): Triple<Int, Int, Boolean>? {
        val output = runShellCommand("i2ctransfer -y 1 w1@0x48 0x10 r5@0x48") ?: return null
        val bytes = output.trim().split(Regex("\\s+")).mapNotNull { it.removePrefix("0x").toIntOrNull(16) }
        if (bytes.size < 5) return null
        return Triple((bytes[0] shl 8) or bytes[1], (bytes[2] shl 8) or bytes[3], bytes[4] == 1)
    }

    @Synchronized
    private fun handleReport(x: Int, y: Int, down: Boolean) {
        val event = when {
            down && !touchDown -> "DOWN"
            down && (x != lastX || y != lastY) -> "MOVE"
            !down && touchDown -> "UP"
            else -> return
        }
        touchDown = down
        lastX = x
        lastY = y
        if (isEvPlaySource) injectTouch(event, x, y)
        touchEventListener?.onTouchEvent(event, x, y)
    }

    private fun injectTouch(event: String, x: Int, y: Int) {
        val events = when (event) {
            "DOWN" -> "3,0,$x,3,1,$y,1,330,1,0,0,0"
            "MOVE" -> "3,0,$x,3,1,$y,0,0,0"
            else -> "1,330,0,0,0,0"
        }
        val writer = uinputWriter ?: return
        try {
            writer.write("{\"id\":1,\"command\":\"inject\",\"events\":[$events]}")
            writer.newLine()
            writer.flush()
            deviceTouchDown = event != "UP"
        } catch (e: Exception) {
            Log.e(TAG, "Failed to inject touch $event", e)
        }
    }

    private fun closeDevice() {
        try {
            uinputWriter?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Error closing the virtual touch device", e)
        }
        uinputProcess?.destroy()
        uinputWriter = null
        uinputProcess = null
        deviceTouchDown = false
    }

    /** Runs one command in a root shell; returns its output, or null when it fails. */
    private fun runShellCommand(command: String): String? {
        return try {
            val process = Runtime.getRuntime().exec("su 0")
            process.outputStream.bufferedWriter().use { writer ->
                writer.write(command)
                writer.newLine()
            }
            val output = process.inputStream.bufferedReader().readText()
            if (process.waitFor() == 0) output else null
        } catch (e: Exception) {
            Log.e(TAG, "Shell command error: $command", e)
            null
        }
    }

    override fun onDestroy() {
        stop()
        closeDevice()
        serviceScope.cancel()
        super.onDestroy()
    }
}
