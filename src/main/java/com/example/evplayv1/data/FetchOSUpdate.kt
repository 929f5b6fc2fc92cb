/*
 * Asks the server whether a newer OS build exists for this device and turns the reply into an
 * OSUpdateResponse. It builds a request from the current build and device id and sends it through
 * the repository's apiService. It then checks the HTTP status before the body's success flag, and
 * fills in defaults for missing fields. Every failure ends as a thrown Exception, which is logged
 * and rethrown to the caller.
 */
package com.example.evplayv1.data

import android.util.Log

// ================= OS UPDATE CHECK =================
internal suspend fun fetchOSUpdate(
    currentOSBuild: String,
    deviceId: String,
    repository: UserRepository
): OSUpdateResponse {
    return try {
        Log.d("UserRepository", "Checking for OS updates...")
        Log.d("UserRepository", "Current OS build: $currentOSBuild")
        Log.d("UserRepository", "Device ID: $deviceId")

        val request = OSUpdateCheckRequest(
            current_os_build = currentOSBuild,
            device_id = deviceId
        )

        Log.d("UserRepository", "Making API call to check_os_updates.php")
        val response = repository.apiService.checkForOSUpdates(request)

        Log.d("UserRepository", "Response code: ${response.code()}")
        Log.d("UserRepository", "Response successful: ${response.isSuccessful}")
        Log.d("UserRepository", "Response body: ${response.body()}")

        // A non-2xx status throws with the code and error text, such as "Server error: 500 - ...";
        // the body's success flag is only read after this check passes.
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()?.string()
            Log.e("UserRepository", "Error response: $errorBody")
            throw Exception("Server error: ${response.code()} - $errorBody")
        }

        // A null body counts as failure here because null == true is false, so the !! on the next
        // line only runs when a body was present.
        if (response.body()?.success == true) {
            val body = response.body()!!
            Log.d("UserRepository", "OS update available: ${body.update_available}")
            Log.d("UserRepository", "Latest version: ${body.latest_version}")

            // If the server leaves out latest_version and build_string, both fall back to the
            // currentOSBuild passed in, while releaseDate stays null.
            OSUpdateResponse(
                updateAvailable = body.update_available ?: false,
                latestVersion = body.latest_version ?: currentOSBuild,
                buildString = body.build_string ?: currentOSBuild,
                changelog = body.changelog ?: "",
                downloadUrl = body.download_url ?: "",
                propertiesUrl = body.properties_url ?: "",
                fileSize = body.file_size ?: 0,
                releaseDate = body.release_date,
                targetedBuilds = body.targeted_builds ?: emptyList()
            )
        } else {
            Log.e("UserRepository", "API returned success=false: ${response.body()?.message}")
            // The server's message is used when present, otherwise the fixed text.
            throw Exception(response.body()?.message ?: "OS update check failed")
        }
    } catch (e: Exception) {
        // The same exception is rethrown, so this block only adds a log entry.
        Log.e("UserRepository", "checkForOSUpdates failed", e)
        throw e
    }
}
