/*
 * Queries update_engine_client status through su as user 0 and returns the current operation it
 * reports. It returns UNKNOWN when no operation is reported, or ERROR_FETCH if running the command
 * throws.
 */
package com.example.evplayv1.updater

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getUpdateEngineStatus(): String = withContext(Dispatchers.IO) {
    try {
        val process = Runtime.getRuntime().exec(arrayOf("su", "0", "update_engine_client", "--status"))
        // Stdout is read only after the process has exited.
        process.waitFor()
        // Value of the first "CURRENT_OP=" line in the status output.
        process.inputStream.bufferedReader().readText().lines()
            .firstOrNull { it.startsWith("CURRENT_OP=") }?.substringAfter("=")?.trim() ?: "UNKNOWN"
    } catch (e: Exception) { Log.e("OSUpdateManager", "Error getting status", e); "ERROR_FETCH" }
}
