/*
 * Asks the server whether a newer app version exists and maps the reply into an UpdateResponse.
 * The request carries the current version, the device id and the repository's androidOSBuild; the
 * token parameter is used here only in a log line. Checks run in order: HTTP status, then the
 * body's success flag, then defaults for missing fields. Every failure is thrown, logged in the
 * catch, and rethrown.
 */
package com.example.evplayv1.data

import android.util.Log

// ================= UPDATE CHECK =================
internal suspend fun fetchUpdate(
    currentVersion: String,
    deviceId: String,
    repository: UserRepository,
    token: String
): UpdateResponse {
    return try {
        Log.d("UserRepository", "Checking for updates...")
        Log.d("UserRepository", "Current version: $currentVersion")
        Log.d("UserRepository", "Device ID: $deviceId")
        Log.d("UserRepository", "OS Build: ${repository.androidOSBuild}")
        // take(10) returns the whole string when the token has fewer than ten characters.
        Log.d("UserRepository", "Token: ${token.take(10)}...")

        val request = UpdateCheckRequest(
            current_version = currentVersion,
            device_id = deviceId,
            os_build = repository.androidOSBuild
        )

        Log.d("UserRepository", "Making API call to check_updates.php")
        val response = repository.apiService.checkForUpdates(
            request
        )

        Log.d("UserRepository", "Response code: ${response.code()}")
        Log.d("UserRepository", "Response successful: ${response.isSuccessful}")
        Log.d("UserRepository", "Response body: ${response.body()}")

        // Non-2xx responses throw with the status code and error text before the body is examined.
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()?.string()
            Log.e("UserRepository", "Error response: $errorBody")
            throw Exception("Server error: ${response.code()} - $errorBody")
        }

        // A missing body or success=false goes to the else branch, so the !! below only sees a
        // present body.
        if (response.body()?.success == true) {
            val body = response.body()!!
            Log.d("UserRepository", "Update available: ${body.update_available}")
            Log.d("UserRepository", "Latest version: ${body.latest_version}")

            // fileHash, releaseDate, autoUpdate, userTier, authToken and b2AuthToken are passed on
            // as received and may be null. The others get defaults: for example, a missing command
            // gives updateCommand "" and a missing file_size gives 0.
            UpdateResponse(
                updateAvailable = body.update_available ?: false,
                latestVersion = body.latest_version ?: currentVersion,
                changelog = body.changelog ?: "",
                downloadUrl = body.download_url ?: "",
                fileHash = body.file_hash,
                fileSize = body.file_size ?: 0,
                releaseDate = body.release_date,
                autoUpdate = body.auto_update,
                userTier = body.user_tier,
                authToken = body.auth_token,
                b2AuthToken = body.b2_auth_token,
                updateCommand = body.command ?: ""
            )
        } else {
            Log.e("UserRepository", "API returned success=false: ${response.body()?.message}")
            throw Exception(response.body()?.message ?: "Update check failed")
        }
    } catch (e: Exception) {
        Log.e("UserRepository", "checkForUpdates failed", e)
        // The rethrow keeps the original exception type for the caller.
        throw e
    }
}
