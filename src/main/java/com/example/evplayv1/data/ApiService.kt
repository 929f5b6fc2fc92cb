/*
 * Declares the Retrofit endpoints of the backend. Each is a suspend call that returns the raw
 * Response, so callers must check the HTTP status and read the error body themselves. Paths are
 * relative and resolve against the Retrofit base URL. Most calls post a request object as the
 * body.
 */
package com.example.evplayv1.data

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {
    @POST("auth/login.php")
    suspend fun loginUser(@Body request: LoginRequest): Response<AuthResponse>

    @POST("auth/register.php")
    suspend fun registerUser(@Body request: RegisterRequest): Response<AuthResponse>

    @POST("auth/sync_preferences_simple.php")
    suspend fun syncPreferences(@Body request: PreferenceSyncRequest): Response<PreferenceSyncResponse>

    @POST("auth/request_reset.php")
    suspend fun requestPasswordReset(@Body request: PasswordResetRequest): Response<SimpleResponse>

    @POST("auth/get_display_settings.php")
    suspend fun getDisplaySettings(@Body request: DeviceIdRequest): Response<DisplaySettingsResponse>
    
    /**
     * Returns the unparsed body, so the caller must decode the blacklist itself.
     */
    @GET("user/video-blacklist.php")
    suspend fun getVideoBlacklist(): Response<ResponseBody>

    @POST("user/send_logs.php")
    suspend fun sendDiagnosticLogs(@Body request: SendLogsRequest): Response<SendLogsResponse>

    @POST("auth/update_display_settings.php")
    suspend fun updateDisplaySettings(@Body request: DisplaySettingsRequest): Response<DisplaySettingsResponse>
    
    @POST("auth/update_settings.php")
    suspend fun updateUserSettings(@Body request: UpdateSettingsRequest): Response<AuthResponse>
    
    @POST("auth/check_updates.php")
    suspend fun checkForUpdates(@Body request: UpdateCheckRequest): Response<UpdateCheckResponse>
    
    @POST("auth/check_os_updates.php")
    suspend fun checkForOSUpdates(@Body request: OSUpdateCheckRequest): Response<OSUpdateCheckResponse>

    @POST("auth/verify.php")
    suspend fun updateLastSeen(@Body request: UpdateLastSeenRequest): Response<SimpleResponse>
    
    /**
     * Unlike most paths here, this one has no auth/ or user/ prefix.
     */
    @POST("app_update_complete.php")
    suspend fun reportUpdateComplete(@Body request: UpdateCompleteRequest): Response<SimpleResponse>
    
    /**
     * Sends no body, so any credential must come from headers added outside this interface.
     */
    @POST("auth/refresh.php")
    suspend fun refreshToken(): Response<AuthResponse>
}
