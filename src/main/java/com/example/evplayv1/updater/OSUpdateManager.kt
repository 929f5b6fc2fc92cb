package com.example.evplayv1.updater

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * OS Update Manager for EVplay
 */
class OSUpdateManager(private val context: Context) {

    companion object {
        private const val TAG = "OSUpdateManager"

        // HTTP Configuration Constants
        private const val HTTP_CONNECT_TIMEOUT = 10000 // 10 seconds
        private const val HTTP_READ_TIMEOUT = 10000 // 10 seconds
    }

    data class OSUpdateInfo(
        val version: String,
        val buildString: String,
        val payloadUrl: String,
        val propertiesUrl: String,
        val fileSize: Long,
        val fileHash: String,
        val metadataSize: String,
        val changelog: String,
        val releaseDate: String?
    )

    private val prefs: SharedPreferences = context.getSharedPreferences("os_update_prefs", Context.MODE_PRIVATE)

    /**
     * Get current OS build string
     */
    fun getCurrentOSBuild(): String {
        return Build.DISPLAY ?: "Unknown"
    }

    /**
     * Parse EVP build number from build string
     * Formats:
     * - EVP-V-<major>.<minor> -> (major * 1000 + minor, 0)
     * - EVP.BUILD-V<version>.<yyyyMMdd>.<HHmm> -> (date, time)
     * - EVP-V-<version>.<yyyyMMdd>.<HHmm> -> (date, time)
     */
    fun parseEVPBuildNumber(buildString: String): Pair<Int, Int>? {
        // Every failure, including a regex or conversion error, ends in null, so callers only ever
        // see a parsed pair or null.
        return try {
            // Simple pattern: EVP-V-<major>.<minor> (no time component)
            val newPattern = """EVP-V-([0-9]+)\.([0-9]+)(?![0-9.]*\.\d{8}\.\d{4})""".toRegex()
            // The simple pattern is tried first, and the return inside let leaves the whole
            // function. A version followed by a date and time doesn't match it, so such a build
            // is compared by its date and time below.
            newPattern.find(buildString)?.let { matchResult ->
                val major = matchResult.groupValues[1].toIntOrNull()
                // toIntOrNull returns null for digit runs beyond Int range, and then the function
                // returns null without trying the other patterns.
                val minor = matchResult.groupValues[2].toIntOrNull()
                
                if (major != null && minor != null) {
                    // Encode major.minor as a single number; the second component is always 0
                    val combined = major * 1000 + minor
                    Log.d(TAG, "Parsed simple build number: $buildString -> version=$major.$minor ($combined)")
                    return combined to 0
                }
                return null
            }
            
            // Date/time based patterns
            val patterns = listOf(
                """EVP\.BUILD-V[0-9.]+\.(\d{8})\.(\d{4})""".toRegex(),
                """EVP-V-[0-9.]+\.(\d{8})\.(\d{4})""".toRegex()
            )

            // Patterns are tried in order, and the first match decides the result, even when its
            // groups fail to convert.
            for (pattern in patterns) {
                pattern.find(buildString)?.let { matchResult ->
                    val datePart = matchResult.groupValues[1].toIntOrNull()
                    val timePart = matchResult.groupValues[2].toIntOrNull()
                    if (datePart != null && timePart != null) {
                        Log.d(TAG, "Parsed build number: $buildString -> date=$datePart, time=$timePart")
                        return datePart to timePart
                    }
                    return null
                }
            }

            Log.w(TAG, "Failed to match any EVP build pattern in: $buildString")
            null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse build number: $buildString", e)
            null
        }
    }

    /**
     * Check if newBuild is newer than currentBuild
     */
    fun isNewerBuild(currentBuild: String, newBuild: String): Boolean {
        Log.d(TAG, "Comparing builds: current='$currentBuild' vs new='$newBuild'")

        val currentParsed = parseEVPBuildNumber(currentBuild)
        val newParsed = parseEVPBuildNumber(newBuild)

        // If either string is in an unknown format, the answer is "not newer", so an unparsable
        // build never triggers an update.
        if (currentParsed == null || newParsed == null) {
            Log.w(TAG, "Unable to parse build numbers for comparison")
            Log.w(TAG, "Current parsed: $currentParsed, New parsed: $newParsed")
            return false
        }

        val (currentDate, currentTime) = currentParsed
        val (newDate, newTime) = newParsed

        Log.d(TAG, "Parsed values - Current: date=$currentDate, time=$currentTime")
        Log.d(TAG, "Parsed values - New: date=$newDate, time=$newTime")

        // The first component decides unless equal. Only then is the second compared, and an equal
        // pair counts as not newer.
        return when {
            newDate > currentDate -> {
                Log.d(TAG, "New build has newer date: $newDate > $currentDate")
                true
            }
            newDate < currentDate -> {
                Log.d(TAG, "New build has older date: $newDate < $currentDate")
                false
            }
            else -> {
                // Same date, compare time
                val isNewer = newTime > currentTime
                Log.d(TAG, "Dates are equal, comparing time: $newTime ${if (isNewer) ">" else "<="} $currentTime")
                isNewer
            }
        }
    }

    /**
     * Check if current build is in the targeted builds list
     * Only applies updates to builds that are explicitly targeted
     */
    fun isCurrentBuildTargeted(currentBuild: String, targetedBuilds: List<String>): Boolean {
        // Check for wildcard "all"
        if (targetedBuilds.contains("all")) {
            Log.d(TAG, "Update targets all builds (contains 'all')")
            return true
        }
        
        // Try to match strict string first
        if (targetedBuilds.contains(currentBuild)) {
            Log.d(TAG, "Current build '$currentBuild' found in targeted builds list (exact match)")
            return true
        }
        
        // Fuzzy match: extract the EVP build part from the current build and check that
        // e.g. "...EVP.BUILD.V<version>.<yyyyMMdd>.<HHmm>..." -> "EVP.BUILD.V<version>.<yyyyMMdd>.<HHmm>"
        val evpPattern = """(EVP\.BUILD\.V[0-9.]+\.\d{8}\.\d{4})""".toRegex()
        val match = evpPattern.find(currentBuild)
        if (match != null) {
            val simpleBuild = match.groupValues[1]
             if (targetedBuilds.contains(simpleBuild)) {
                 Log.d(TAG, "Current EVP build '$simpleBuild' found in targeted builds list")
                 return true
             }
        }

        Log.d(TAG, "Current build '$currentBuild' NOT found in targeted builds: $targetedBuilds")
        return false
    }

    /**
     * Get the last installed OS build string
     * Returns null if no OS update has been installed
     */
    fun getLastInstalledOSBuild(): String? {
        return prefs.getString("last_installed_os_build", null)
    }

    /**
     * Save the OS build string after successful installation
     */
    internal fun saveInstalledOSBuild(buildString: String) {
        prefs.edit().putString("last_installed_os_build", buildString).apply()
        Log.d(TAG, "Saved installed OS build: $buildString")
    }

    /**
     * Clear the last installed OS build
     */
    fun clearLastInstalledOSBuild() {
        prefs.edit().remove("last_installed_os_build").apply()
    }

    /**
     * Check if server has a newer OS build than what's currently installed
     * Also checks whether this build has already been installed
     */
    fun shouldShowOSUpdate(serverBuildString: String): Boolean {
        val lastInstalled = getLastInstalledOSBuild()
        val currentBuild = getCurrentOSBuild()

        // If we've already installed this exact build, don't show update
        if (lastInstalled == serverBuildString) {
            Log.d(TAG, "Skipping update - build $serverBuildString was already installed")
            return false
        }

        // If current build matches server build, we're already on the latest
        if (currentBuild == serverBuildString) {
            Log.d(TAG, "Skipping update - current build already matches $serverBuildString")
            return false
        }

        // Check if server build is newer than current build
        val isNewer = isNewerBuild(currentBuild, serverBuildString)

        if (!isNewer) {
            Log.d(TAG, "Skipping update - server build $serverBuildString is not newer than current $currentBuild")
            return false
        }

        Log.d(TAG, "Update available: $serverBuildString is newer than current $currentBuild")
        return true
    }

    /**
     * Parse payload_properties.txt to extract metadata
     * Returns: Pair(metadataSize, payloadHash)
     */
    suspend fun parsePayloadProperties(propertiesUrl: String): Pair<String, String> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, propertiesUrl)

            val connection = URL(propertiesUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = HTTP_CONNECT_TIMEOUT
            connection.readTimeout = HTTP_READ_TIMEOUT
            val response = try {
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // Disconnect runs whether or not reading succeeded, so a failed read does not
                // leave the connection open.
                connection.disconnect()
            }

            Log.d(TAG, "DEBUG: Raw payload_properties.txt content:")
            Log.d(TAG, response)
            Log.d(TAG, "END DEBUG")

            var metadataSize = ""
            var payloadHash = ""

            // Parse AB update format
            response.lines().forEach { line ->
                when {
                    // A line is matched by prefix, so the value keeps everything after the first
                    // '=', including any trailing '=' padding in a base64 hash.
                    line.startsWith("FILE_HASH=") -> {
                        payloadHash = line.substringAfter("FILE_HASH=")
                        Log.d(TAG, "Found FILE_HASH: $payloadHash")
                    }
                    line.startsWith("METADATA_SIZE=") -> {
                        metadataSize = line.substringAfter("METADATA_SIZE=")
                        Log.d(TAG, "Found METADATA_SIZE: $metadataSize")
                    }
                    // This branch runs only for lines not caught above, and it overwrites any
                    // FILE_HASH seen earlier. The last matching line in the file wins.
                    line.contains("SHA256") || line.contains("SHA-256") || line.contains("sha256") -> {
                        payloadHash = line.substringAfter("=").trim()
                        Log.w(TAG, "Found potential alternative hash format: $payloadHash")
                    }
                }
            }

            Log.d(TAG, "Validation: metadataSize='$metadataSize', payloadHash='$payloadHash'")

            // Both values are required for the update headers. A file missing either one aborts
            // the install before update_engine_client is started.
            if (metadataSize.isEmpty() || payloadHash.isEmpty()) {
                throw RuntimeException("Cannot proceed without valid metadata_size and payload_hash")
            }

            Log.d(TAG, "Payload properties: metadata_size=$metadataSize, hash=${payloadHash.take(16)}...")

            metadataSize to payloadHash

        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse payload_properties.txt", e)
            // The exception is rethrown, so installOSUpdate turns it into Result.failure.
            throw e
        }
    }

    /**
     * Perform EVP OS update installation using update_engine_client
     */
    suspend fun installOSUpdate(
        updateInfo: OSUpdateInfo,
        onProgress: (Int) -> Unit = {},
        onStatusChange: (String) -> Unit = {}
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "CRITICAL: Starting EVP OS update installation...")
            onStatusChange("Preparing OS update...")

            // Parse payload properties
            onStatusChange("Reading update metadata...")
            val (metadataSize, payloadHash) = parsePayloadProperties(updateInfo.propertiesUrl)
            onProgress(15)

            // Prepare update engine command
            // The arguments go to ProcessBuilder without a shell, so the URL and hash need no
            // quoting.
            val updateCommand = arrayOf(
                "update_engine_client",
                "--payload=${updateInfo.payloadUrl}",
                "--headers=FILE_HASH=$payloadHash\nFILE_SIZE=${updateInfo.fileSize}\nMETADATA_SIZE=$metadataSize",
                "--update",
                "--verify",
                "--follow",
                "--watch"
            )

            Log.d(TAG, "Update command: ${updateCommand.joinToString(" ")}")
            onStatusChange("Initiating OS update engine...")
            onProgress(25)

            // Execute update engine
            val process = ProcessBuilder(*updateCommand)
                .redirectErrorStream(true)
                .start()
            
            // Monitor update progress while the update engine runs; its exit code is the result
            val updateResult = coroutineScope {
                // The reader and waitFor run concurrently with the simulated progress. The exit
                // code is awaited only after monitorUpdateProgress returns, so the call never
                // finishes in under about 70 s (35 steps × 2 s).
                val exitCode = async {
                    process.inputStream.bufferedReader().use { reader ->
                        reader.forEachLine { line -> Log.d(TAG, "update_engine_client: $line") }
                    }
                    process.waitFor()
                }
                // Its return value is ignored, and the process exit code alone decides the result.
                // A cancelled or failed wait ends the engine's client, which also ends the reader.
                try {
                    monitorUpdateProgress(onProgress, onStatusChange, updateInfo)
                    exitCode.await()
                } finally {
                    process.destroy()
                }
            }
            
            when (updateResult) {
                // The build is recorded only on exit code 0. Every other branch throws inside the
                // try, so it reaches the catch and becomes Result.failure.
                0 -> { // Success
                    Log.d(TAG, "EVP OS update completed successfully")
                    onStatusChange("OS update completed successfully")
                    onProgress(100)

                    // Save the installed build for future checks
                    saveInstalledOSBuild(updateInfo.buildString)

                    Result.success(Unit)
                }
                12 -> {
                    throw RuntimeException("Failed to download EVP OS payload - check network connection")
                }
                14 -> {
                    throw RuntimeException("EVP OS signature verification failed - update may be tampered")
                }
                48 -> {
                    throw RuntimeException("Insufficient storage space for EVP OS update")
                }
                else -> {
                    throw RuntimeException("EVP OS update failed with exit code: $updateResult")
                }
            }

        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e(TAG, "CRITICAL: EVP OS update installation failed", e)
            onStatusChange("OS update failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Monitor update engine progress
     */
    internal suspend fun monitorUpdateProgress(
        onProgress: (Int) -> Unit,
        onStatusChange: (String) -> Unit,
        updateInfo: OSUpdateInfo
    ): Int = withContext(Dispatchers.IO) {
        // Progress picks up after the 25 set in installOSUpdate and climbs by 2 every 2 s: 27, 29,
        // … 95. 100 is reported only on success.
        var progress = 25
        val maxProgress = 95

        // Simulate progress monitoring
        while (progress < maxProgress) {
            delay(2000) // Check every 2 seconds
            progress += 2
            onProgress(progress)
            
            // The status follows the estimated percentage, not the engine's real phase.
            when {
                progress < 40 -> onStatusChange("Downloading OS update payload...")
                progress < 60 -> onStatusChange("Verifying update integrity...")
                progress < 80 -> onStatusChange("Preparing system partitions...")
                progress < 90 -> onStatusChange("Installing new OS version...")
                else -> onStatusChange("Finalizing OS update...")
            }
        }

        // The update_engine_client output is not parsed here; progress is only estimated
        0 // Success
    }

    /**
     * Check if update engine is available and ready
     */
    suspend fun isUpdateEngineAvailable(): Boolean = withContext(Dispatchers.IO) {
        try {
            // which exits with 0 only when update_engine_client is found on PATH.
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", "which update_engine_client"))
            val result = process.waitFor()
            process.destroy()
            val available = result == 0
            
            Log.d(TAG, "Update engine availability: ${if (available) "AVAILABLE" else "NOT AVAILABLE"}")
            available
            
        } catch (e: Exception) {
            Log.w(TAG, "Failed to check update engine availability", e)
            false
        }
    }

    /**
     * Get update engine status
     */
    suspend fun getUpdateEngineStatus(): String = withContext(Dispatchers.IO) {
        try {
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", "update_engine_client --status"))
            // Output is read to the end before waitFor, so the child cannot block on a full pipe.
            val output = process.inputStream.bufferedReader().use { it.readText() }
            val result = process.waitFor()
            
            if (result == 0) {
                output.trim()
            } else {
                "Status: ERROR (exit code: $result)"
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get update engine status", e)
            "Status: ERROR (${e.message})"
        }
    }

    /**
     * Cancel ongoing update
     */
    suspend fun cancelUpdate(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // A nonzero exit code is thrown inside the try and comes back as Result.failure, never
            // as an exception to the caller.
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", "update_engine_client --cancel"))
            val result = process.waitFor()
            
            if (result == 0) {
                Log.d(TAG, "Update cancelled successfully")
                Result.success(Unit)
            } else {
                throw RuntimeException("Failed to cancel update: exit code $result")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cancel update", e)
            Result.failure(e)
        }
    }

    /**
     * Apply pending update (A-only OTA)
     */
    suspend fun applyPendingUpdate(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", "update_engine_client --apply_pending_update"))
            val result = process.waitFor()
            
            if (result == 0) {
                Log.d(TAG, "Pending update applied successfully")
                Result.success(Unit)
            } else {
                throw RuntimeException("Failed to apply pending update: exit code $result")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to apply pending update", e)
            Result.failure(e)
        }
    }
}
