/*
 * Installs an OS update by passing a remote payload to update_engine_client through su, then hands
 * off to progress monitoring. The FILE_HASH and METADATA_SIZE header values come from the update
 * info when both are set, or else from parsePayloadProperties on the properties URL. Both values
 * must be non-blank before the command is built. The command gets a 30-second wait, and any
 * nonzero exit code becomes a failure Result. Only after success and a short delay does
 * monitorUpdateProgress run with the same callbacks, and exceptions thrown along the way become
 * failure Results reported through onStatusChange.
 */
package com.example.evplayv1.updater

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun OSUpdateManager.installOSUpdateBody(
    updateInfo: OSUpdateManager.OSUpdateInfo,
    onStatusChange: (String) -> Unit,
    onProgress: (Int) -> Unit
): Result<Unit> =
    withContext(Dispatchers.IO) {
        try {
            Log.i("OSUpdateManager", "Starting OS update for version ${updateInfo.version}")
            onStatusChange("Preparing update...")

            val headersContentString: String

            // If either provided value is blank, both are fetched again, so a single non-blank
            // provided value is discarded.
            val (fileHash, metadataSize) = if (updateInfo.fileHash.isNotBlank() && updateInfo.metadataSize.isNotBlank()) {
                Log.d("OSUpdateManager", "Using provided HASH='${updateInfo.fileHash}', METADATA_SIZE='${updateInfo.metadataSize}'")
                Pair(updateInfo.fileHash, updateInfo.metadataSize)
            } else {
                Log.d("OSUpdateManager", "Fetching HASH/METADATA_SIZE from ${updateInfo.propertiesUrl}")
                // A null parse result ends the whole call with a failure Result without calling
                // onStatusChange.
                com.example.evplayv1.updater.parsePayloadProperties(updateInfo.propertiesUrl) ?: return@withContext Result.failure(Exception("Failed to parse payload properties from ${updateInfo.propertiesUrl}"))
            }

            // Fetched values are checked here because the parser may return blank strings.
            if (fileHash.isBlank() || metadataSize.isBlank()) {
                Log.e("OSUpdateManager", "Update failed: Missing FILE_HASH or METADATA_SIZE. HASH='$fileHash', METADATA_SIZE='$metadataSize'")
                onStatusChange("Update failed: Missing FILE_HASH or METADATA_SIZE.")
                return@withContext Result.failure(Exception("Update failed: Missing FILE_HASH or METADATA_SIZE."))
            }
            // Newline-separated key=value lines with a trailing newline, e.g. hash "abc" and size
            // "123" give "FILE_HASH=abc\nMETADATA_SIZE=123\n".
            headersContentString = "FILE_HASH=$fileHash\nMETADATA_SIZE=$metadataSize\n"

            // exec with an array passes each element as its own argument, so the multi-line
            // headers string stays one argument without shell quoting.
            val ueCmd = mutableListOf("su", "0", "update_engine_client",
                "--payload=${updateInfo.payloadUrl}", "--update", "--offset=0",
                "--size=${updateInfo.fileSize}", "--headers=$headersContentString")

            Log.i("OSUpdateManager", "=== PREPARING UPDATE COMMAND ===")
            Log.d("OSUpdateManager", "Payload URL: ${updateInfo.payloadUrl}"); Log.d("OSUpdateManager", "File Hash: $fileHash")
            Log.d("OSUpdateManager", "Metadata Size: $metadataSize"); Log.d("OSUpdateManager", "File Size: ${updateInfo.fileSize}")
            Log.d("OSUpdateManager", "Headers Content String (with newlines):\n$headersContentString")
            Log.i("OSUpdateManager", "Full command array for su: ${ueCmd.joinToString(" ")}")
            Log.i("OSUpdateManager", "=== EXECUTING UPDATE COMMAND ===")
            onStatusChange("Initiating update...")

            val process = Runtime.getRuntime().exec(ueCmd.toTypedArray())
            // These placeholders survive in the logs when a stream is never read, as on the
            // timeout path.
            var resStdOut = "STDOUT: Not read or empty."; var resStdErr = "STDERR: Not read or empty."
            // Sentinel exit codes: -100 timeout, -101 interrupted, -102 other exception. All are
            // nonzero, so each one fails the check below.
            var exitCode = -99; var finalExc: String? = null

            try {
                // waitFor with a timeout returns false when the process is still running after 30
                // seconds.
                val timedOut = !process.waitFor(30, TimeUnit.SECONDS)
                if (timedOut) {
                    Log.e("OSUpdateManager", "Process timed out (30s).")
                    resStdErr = "Process timed out (30s)."
                    try { process.destroyForcibly() }
                    catch (e: Exception) { Log.w("OSUpdateManager", "Exc destroying timed-out proc", e)}
                    exitCode = -100
                } else {
                    exitCode = process.exitValue()
                    // Both streams are read only after the process has exited, and each read
                    // failure is stored as text instead of being thrown.
                    resStdOut = try { BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8)).use { it.readText() } }
                    catch (ex: Exception) { Log.e("OSUpdateManager", "Exc reading STDOUT", ex); "STDOUT Exc: ${ex.message}" }
                    resStdErr = try { BufferedReader(InputStreamReader(process.errorStream, Charsets.UTF_8)).use { it.readText() } }
                    catch (ex: Exception) { Log.e("OSUpdateManager", "Exc reading STDERR", ex); "STDERR Exc: ${ex.message}" }
                }
            } catch (ex: InterruptedException) {
                // Restores the interrupt flag that InterruptedException cleared, so callers can
                // still see it.
                Thread.currentThread().interrupt(); Log.e("OSUpdateManager", "waitFor/read interrupted", ex)
                finalExc = "Interrupted: ${ex.message}"; exitCode = -101
            } catch (ex: Exception) {
                Log.e("OSUpdateManager", "General exc during proc exec/read", ex)
                finalExc = "Exception: ${ex.message}"; exitCode = -102
            }

            Log.i("OSUpdateManager", "Initial UEC command processing completed."); Log.d("OSUpdateManager", "Exit Code: $exitCode")
            Log.d("OSUpdateManager", "STDOUT: $resStdOut"); Log.e("OSUpdateManager", "STDERR: $resStdErr")
            if (finalExc != null) Log.e("OSUpdateManager", "Exc during proc handling: $finalExc")

            if (exitCode != 0) {
                // An exception message takes precedence over stderr, and on timeout stderr holds
                // the timeout text.
                val details = finalExc ?: resStdErr
                val failureMessage = "Failed to initiate update (status: $exitCode)."
                Log.e("OSUpdateManager", "$failureMessage Details: $details")
                onStatusChange("$failureMessage Check logs.")
                return@withContext Result.failure(Exception("UEC --payload failed. Status: $exitCode. Details: $details"))
            }

            // Waits 1500 ms after a zero exit before monitoring begins.
            Log.d("OSUpdateManager", "Initial command successful. Delay before monitoring."); delay(1500)

            // Call the monitorUpdateProgress function
            monitorUpdateProgress(onProgress, onStatusChange, updateInfo)
            // Success is returned once monitorUpdateProgress returns, whatever status it reported.
            return@withContext Result.success(Unit)

        } catch (e: InterruptedException) {
            // Outer handlers turn any escaped exception into a failure Result after telling the
            // caller through onStatusChange.
            Thread.currentThread().interrupt(); Log.e("OSUpdateManager", "Update install interrupted.", e)
            onStatusChange("Update cancelled/interrupted."); return@withContext Result.failure(e)
        } catch (e: Exception) { Log.e("OSUpdateManager", "Error during update install.", e); onStatusChange("Error: ${e.message}"); return@withContext Result.failure(e) }
    }
