/*
 * Resets the update engine's status, then reboots the device, running both commands through su as
 * user 0 on the IO dispatcher and reporting the outcome as a Result instead of throwing.
 */
package com.example.evplayv1.updater

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun applyPendingUpdate(): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        Log.i("OSUpdateManager", "Resetting status & rebooting...")
        // The reset's exit code is ignored, and waitFor only makes sure the reboot starts after
        // the reset has finished.
        Runtime.getRuntime().exec(arrayOf("su", "0", "update_engine_client", "--reset_status")).waitFor()
        val process = Runtime.getRuntime().exec(arrayOf("su", "0", "reboot"))
        // A reboot that is still running after the timeout counts as success.
        if (process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() != 0) {
            val errorMessage = "Reboot failed (code ${process.exitValue()}). Err: ${process.errorStream.bufferedReader().readText()}"
            Result.failure(Exception(errorMessage))
        } else Result.success(Unit)
    } catch (e: Exception) {
        // Any exception from starting or waiting on either command is logged and returned as a
        // failure.
        Log.e("OSUpdateManager", "Error applying/rebooting", e); Result.failure(e)
    }
}
