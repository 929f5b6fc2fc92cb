/*
 * Follows `update_engine_client --follow` as root and turns its error-stream lines into percent
 * callbacks and readable status messages, blocking the calling thread until the stream ends or a
 * terminal status appears. Each line is matched against several regexes for a status name and a
 * progress number. The remembered percent, status and message are used to hold steady in early
 * states, drop repeated messages and restart the count for a new download. On UPDATED_NEED_REBOOT
 * it saves the build string and schedules a reboot. The finally block closes the streams and stops
 * the client whatever the outcome.
 */
package com.example.evplayv1.updater

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun OSUpdateManager.monitorUpdateProgress(
    updateInfo: OSUpdateManager.OSUpdateInfo,
    onProgress: (Int) -> Unit,
    onStatusChange: (String) -> Unit
) {
    Log.i("OSUpdateManager", "Monitoring update with 'update_engine_client --follow'")

    val command = arrayOf("su", "0", "update_engine_client", "--follow")
    var process: Process? = null
    var reader: BufferedReader? = null
    // -1 means no percent has been reported yet, so the first computed percent always differs from
    // it.
    var lastProgressPercent = -1
    var lastStatus = ""
    // Stops the same message from reaching onStatusChange twice in a row.
    var lastReportedStatusMessage = ""
    // Lets a later IDLE be reported as a pause rather than as initialization.
    var downloadStarted = false

    try {
        process = Runtime.getRuntime().exec(command)
        // Read the client's output from the error stream
        reader = BufferedReader(InputStreamReader(process.errorStream))
        var line: String?

        while (reader.readLine().also { line = it } != null) {
            val lineToLog = line ?: continue
            Log.d("OSUpdateManager", "Follow: $lineToLog")

            // Debug logging for status lines
            if (lineToLog.contains("onStatusUpdate") || lineToLog.contains("UPDATE_STATUS")) {
                Log.i("OSUpdateManager", "Status line detected: $lineToLog")
            }

            // Parse Status and Progress in one go
            val statusMatch = Regex("""onStatusUpdate\(UPDATE_STATUS_(\w+)\s*\([0-9]+\),\s*([0-9.]+)\)""").find(lineToLog)
            // Catches status names that are not in the full onStatusUpdate form.
            val statusOnlyMatch = Regex("""UPDATE_STATUS_(\w+)""").find(lineToLog)

            // Fallback: look for any progress indicators in the line
            val parenthesizedProgressMatch = Regex("""\(([0-9.]+)\)""").find(lineToLog.replace(Regex("""UPDATE_STATUS_\w+\s*\([0-9]+\)"""), "")) // Matches (0.XX) or (XX), not a status code
            val progressWordMatch = Regex("""progress\s+([0-9.]+)""").find(lineToLog) // Matches progress X.XX

            // Lines that match none of the four patterns are logged and otherwise skipped.
            if (statusMatch != null || statusOnlyMatch != null || parenthesizedProgressMatch != null || progressWordMatch != null) {
                // Empty when the line carries only a progress number.
                val currentStatus = statusMatch?.groupValues?.get(1) ?: statusOnlyMatch?.groupValues?.get(1) ?: ""

                // Early states keep the last known progress
                val isEarlyState = currentStatus in listOf(
                    "IDLE", "CHECKING_FOR_UPDATE", "UPDATE_AVAILABLE", "CLEANUP_PREVIOUS_UPDATE"
                )

                // Calculate Progress Value
                val progressValue = when {
                    // Early states ignore any number on the line and repeat the last percent, or 0
                    // before any.
                    isEarlyState -> if (lastProgressPercent != -1) lastProgressPercent / 100f else 0f
                    // The order of checks sets precedence: an onStatusUpdate fraction, then
                    // "progress X", then a bare parenthesized number.
                    statusMatch != null -> statusMatch.groupValues.getOrNull(2)?.toFloatOrNull() ?: 0f
                    progressWordMatch != null -> progressWordMatch.groupValues.getOrNull(1)?.toFloatOrNull() ?: 0f
                    parenthesizedProgressMatch != null -> {
                        // For example "(45)" becomes 0.45 and "(0.45)" stays 0.45; exactly 1 stays
                        // 1, giving 100%.
                        val value = parenthesizedProgressMatch.groupValues.getOrNull(1)?.toFloatOrNull() ?: 0f
                        // Values above 1 are treated as percentages
                        if (value > 1f) value / 100f else value
                    }
                    // Reached for a non-early status with no number, e.g. a bare
                    // UPDATE_STATUS_VERIFYING, so the percent is kept.
                    lastProgressPercent != -1 -> lastProgressPercent / 100f
                    else -> 0f
                }

                // Calculate and report progress
                val currentProgressPercent = (progressValue * 100).toInt().coerceIn(0, 100)

                // Reset progress for new download
                if (lastStatus == "CLEANUP_PREVIOUS_UPDATE" && currentStatus == "DOWNLOADING") {
                    Log.d("OSUpdateManager", "Resetting progress for new download")
                    // Runs after the current percent is computed, so this same line takes the
                    // initial-download branch below.
                    lastProgressPercent = -1
                }

                // Debug logging for progress discrepancies
                if (progressValue > 0f) {
                    Log.d("OSUpdateManager", "Parsed progress: value=$progressValue, percent=$currentProgressPercent% for status: $currentStatus")
                }

                // Always report progress while finalizing
                val isFinalizing = currentStatus == "FINALIZING"
                if (currentProgressPercent != lastProgressPercent || isFinalizing) {
                    // Special handling for initial download
                    if (currentStatus == "DOWNLOADING" && lastProgressPercent == -1) {
                        // First download progress update - ensure it starts from 0%
                        if (currentProgressPercent > 10) {
                            // For example a first DOWNLOADING value of 0.35 gives 35, which is
                            // reported as 0; the next 35 is still sent because DOWNLOADING always
                            // passes the check below.
                            Log.d("OSUpdateManager", "Forcing initial download progress to 0% (got $currentProgressPercent%)")
                            onProgress(0)
                            lastProgressPercent = 0
                        } else {
                            // Accept reasonable initial values
                            onProgress(currentProgressPercent)
                            lastProgressPercent = currentProgressPercent
                        }
                    } else if (currentProgressPercent >= lastProgressPercent || currentStatus == "DOWNLOADING" || isFinalizing) {
                        // Reached when the percent rose, or during DOWNLOADING or FINALIZING; a
                        // drop elsewhere, such as 80 to 20 while VERIFYING, is not reported and 80
                        // is kept.
                        onProgress(currentProgressPercent)
                        Log.i("OSUpdateManager", "Progress updated: $currentProgressPercent% (from value: $progressValue) [Status: $currentStatus]")
                        lastProgressPercent = currentProgressPercent
                    }
                }
                
                // Status message determination
                val statusMessage = when (currentStatus) {
                    "IDLE" -> {
                        // If a download had started, this is a pause
                        if (downloadStarted) {
                            "Update paused"
                        } else {
                            "Initializing update..."
                        }
                    }
                    "CHECKING_FOR_UPDATE" -> "Checking for update..."
                    "UPDATE_AVAILABLE" -> "Update available, preparing..."
                    "DOWNLOADING" -> {
                        // Set as a side effect while the message is being chosen.
                        downloadStarted = true
                        "Downloading update..."
                    }
                    "VERIFYING" -> "Verifying update..."
                    "FINALIZING" -> "Finalizing installation..."
                    "UPDATED_NEED_REBOOT" -> {
                        // Just ensure progress is at 100% on success
                        if (lastProgressPercent < 100) onProgress(100)
                        // Sent here directly and recorded, so the duplicate check below does not
                        // send it again; onProgress(100) does not update lastProgressPercent,
                        // because the loop ends on this status anyway.
                        val successMsg = "Update installed! Device will reboot."
                        onStatusChange(successMsg)
                        lastReportedStatusMessage = successMsg

                        // Store the installed build after successful update
                        saveInstalledOSBuild(updateInfo.buildString)

                        // Reboot after a short delay
                        CoroutineScope(Dispatchers.IO).launch {
                            // The reboot runs in a new IO coroutine that this function does not
                            // cancel, so the loop breaks and cleanup runs during the 3000 ms wait.
                            delay(3000)
                            Log.i("OSUpdateManager", "Initiating reboot after successful OS update")
                            try {
                                val rebootCommand = arrayOf("su", "0", "reboot")
                                Runtime.getRuntime().exec(rebootCommand)
                            } catch (e: Exception) {
                                Log.e("OSUpdateManager", "Failed to reboot device", e)
                            }
                        }

                        successMsg // Return this message
                    }
                    "ERROR", "REPORTING_ERROR_EVENT" -> "Update failed ($currentStatus)"
                    "DISABLED" -> "Update engine disabled"
                    "" -> if (currentProgressPercent > 0) "Updating... $currentProgressPercent%" else null
                    else -> "Processing update ($currentStatus)..."
                }

                // Only send status update if defined and changed
                if (statusMessage != null && statusMessage != lastReportedStatusMessage) {
                    // Progress-only lines at 0% yield null and send no message.
                    onStatusChange(statusMessage)
                    Log.d("OSUpdateManager", "Status updated: $statusMessage")
                    lastReportedStatusMessage = statusMessage
                }

                // Update last status
                if (currentStatus.isNotEmpty()) {
                    // Progress-only lines leave lastStatus alone, so a CLEANUP_PREVIOUS_UPDATE to
                    // DOWNLOADING change is still detected across them.
                    lastStatus = currentStatus
                }

                // Stop monitoring conditions
                if (currentStatus in listOf("UPDATED_NEED_REBOOT", "REPORTING_ERROR_EVENT", "ERROR", "DISABLED")) {
                    // Breaking here goes straight to the finally block; reaching end of stream
                    // also ends the loop.
                    Log.i("OSUpdateManager", "Update monitor ending with status: $currentStatus")
                    break
                }
            }
        }
    } catch (e: InterruptedException) {
        // Re-sets the interrupt flag so code further up the thread can still see it.
        Thread.currentThread().interrupt()
        Log.w("OSUpdateManager", "Monitor interrupted.", e)
        onStatusChange("Monitor cancelled.")
    } catch (e: Exception) {
        Log.e("OSUpdateManager", "Error monitoring.", e)
        // Any other failure is passed to the caller as a status message with the exception text.
        onStatusChange("Error monitoring: ${e.message}")
    } finally {
        Log.d("OSUpdateManager", "Cleaning monitor resources.")
        // Closing the reader also closes the process error stream it wraps.
        reader?.close()
        process?.inputStream?.close()
        process?.outputStream?.close()
        // After a break on a terminal status the following client may still be running, so it is
        // destroyed here.
        if (process != null && process.isAlive) {
            process.destroy()
        }
        Log.i("OSUpdateManager", "Exited monitor.")
    }
}
