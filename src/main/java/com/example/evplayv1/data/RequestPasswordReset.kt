/*
 * Asks the server to send a password reset email for the given address and reports the outcome as
 * a Result instead of throwing.
 */
package com.example.evplayv1.data

import android.util.Log

internal suspend fun requestPasswordReset(
    email: String,
    repository: UserRepository
): Result<String> {
    return try {
        Log.d("Auth", "Requesting password reset for: $email")
        Log.d("Auth", "API Base URL: https://service.example/")
        val request = PasswordResetRequest(email)
        val response = repository.apiService.requestPasswordReset(request)

        Log.d("Auth", "Reset response code: ${response.code()}")
        Log.d("Auth", "Reset response body: ${response.body()}")
        Log.d("Auth", "Reset response raw: ${response.raw()}")
        Log.d("Auth", "Request URL: ${response.raw().request.url}")

        // Success needs both a 2xx status and success == true in the body.
        if (response.isSuccessful && response.body()?.success == true) {
            Result.success(response.body()!!.message)
        } else {
            val errorBody = response.errorBody()?.string()
            Log.e("Auth", "Reset failed - Error body: $errorBody")
            // The failure message comes from the body's message first, then the raw error body,
            // then fixed text.
            Result.failure(Exception(response.body()?.message ?: errorBody ?: "Failed to send reset email"))
        }
    } catch (e: Exception) {
        Log.e("Auth", "Password reset exception", e)
        // Exceptions from the network call are turned into a failed Result.
        Result.failure(e)
    }
}
