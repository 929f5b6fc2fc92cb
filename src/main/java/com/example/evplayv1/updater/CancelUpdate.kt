/*
 * Asks update_engine_client, through su as user 0 on the IO dispatcher, to cancel the current
 * update, returning a Result instead of throwing.
 */
package com.example.evplayv1.updater

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun cancelUpdate(): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        Log.i("OSUpdateManager", "Attempting cancel...")
        val process = Runtime.getRuntime().exec(arrayOf("su", "0", "update_engine_client", "--cancel"))
        // Waits with no timeout, and a nonzero exit code becomes a failure carrying the command's
        // stderr text.
        if (process.waitFor() == 0) Result.success(Unit)
        else Result.failure(Exception("Cancel failed (code ${process.exitValue()}). Err: ${process.errorStream.bufferedReader().readText()}"))
    } catch (e: Exception) { Log.e("OSUpdateManager", "Error cancelling", e); Result.failure(e) }
}
