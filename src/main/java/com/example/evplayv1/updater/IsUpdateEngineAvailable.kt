/*
 * Runs `which` as root to find update_engine_client, returning true only on exit status 0 and
 * false if running it throws.
 */
package com.example.evplayv1.updater

import android.util.Log

internal fun isUpdateEngineAvailable(): Boolean {
    return try {
        val command = arrayOf("su", "0", "which", "update_engine_client")
        val suProcess = Runtime.getRuntime().exec(command);
        (suProcess.waitFor() == 0).also { suProcess.destroy() }
    }
    catch (e: Exception) {
        Log.e("OSUpdateManager", "Error checking UEC", e)
        false
    }
}
