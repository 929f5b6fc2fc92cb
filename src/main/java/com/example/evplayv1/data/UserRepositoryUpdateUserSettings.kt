/*
 * Sends a settings update for the current user on the IO dispatcher and turns every outcome into a
 * Result instead of throwing. The token is checked through ensureValidToken before anything else.
 * The repository's device ID is then attached to an UpdateSettingsRequest built from the
 * arguments. A reply counts as success only when it is HTTP 2xx and its body reports success,
 * after which the returned user is copied into the repository's preferences.
 */
package com.example.evplayv1.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UserRepository.updateUserSettings(
    email: String? = null,
    shareAnalytics: Boolean? = null,
    vehicleYear: String? = null,
    vehicleModel: String? = null,
    vehicleGeneration: String? = null
): Result<User> {
    return withContext(Dispatchers.IO) {
        try {
            android.util.Log.d("UserRepository", "Updating settings: email=$email, analytics=$shareAnalytics, year=$vehicleYear, model=$vehicleModel, gen=$vehicleGeneration")

            // A false result stops here with failure "Invalid token", and no request is sent.
            if (!ensureValidToken()) {
                android.util.Log.e("UserRepository", "Invalid token when trying to update settings")
                return@withContext Result.failure(Exception("Invalid token"))
            }

            val deviceId = getDeviceId()
            val requestData = mutableMapOf<String, Any>(
                "deviceId" to deviceId
            )

            // Add fields only if they're not null
            email?.let { requestData["email"] = it }
            shareAnalytics?.let { requestData["shareAnalytics"] = it }
            vehicleYear?.let { requestData["vehicleYear"] = it }
            vehicleModel?.let { requestData["vehicleModel"] = it }
            vehicleGeneration?.let { requestData["vehicleGeneration"] = it }

            // Create request body
            val request = UpdateSettingsRequest(
                email = email,
                shareAnalytics = shareAnalytics,
                vehicleYear = vehicleYear,
                vehicleModel = vehicleModel,
                vehicleGeneration = vehicleGeneration,
                deviceId = deviceId
            )

            // Make the request
            val response = apiService.updateUserSettings(request)
            android.util.Log.d("UserRepository", "Update response: ${response.code()}, body: ${response.body()}")

            // Both checks are needed: a 200 whose body says success=false with message "Taken"
            // yields failure "Taken", while a 404 has no parsed body and yields "Update failed".
            if (response.isSuccessful && response.body()?.success == true) {
                val user = response.body()!!.user

                // Update locally stored user data if provided
                user?.let {
                    android.util.Log.d("UserRepository", "Updating stored user data with: ${it.email}")
                    prefs.edit().apply {
                        putString("user_email", it.email)
                        // Null name and vehicle fields are stored as empty strings, so later reads
                        // see "" rather than a missing key.
                        putString("user_first_name", it.firstName ?: "")
                        putString("user_last_name", it.lastName ?: "")
                        putBoolean("share_analytics", it.shareAnalytics)
                        putString("vehicle_year", it.vehicleYear ?: "")
                        putString("vehicle_model", it.vehicleModel ?: "")
                        putString("vehicle_generation", it.vehicleGeneration ?: "")
                        apply()
                    }
                }

                // When the body has no user, the !! throws NullPointerException, which the catch
                // below returns as a failure.
                Result.success(user!!)
            } else {
                // The raw error body is read only for the log; the failure message comes from the
                // parsed body or from the fixed fallback.
                val errorBody = response.errorBody()?.string()
                android.util.Log.e("UserRepository", "Update failed: $errorBody")
                Result.failure(Exception(response.body()?.message ?: "Update failed"))
            }
        } catch (e: Exception) {
            android.util.Log.e("UserRepository", "Exception during update", e)
            Result.failure(e)
        }
    }
}
