/*
 * Keeps the signed-in user's session, device identity and app settings in the private "user_prefs"
 * SharedPreferences, and talks to the backend through one Retrofit ApiService. Network methods
 * switch to Dispatchers.IO and build a request that usually carries getDeviceId(). They return the
 * outcome as a Result, or as a LogUploadResponse, instead of throwing, and several of them write
 * the server's answer back into prefs. Settings setters write prefs first and then report each key
 * to an optional PreferenceSyncManager, which only sees changes made after setSyncManager has been
 * called. getCurrentUser, isLoggedIn and getAuthToken read the keys that loginUser and
 * saveUserToken write, and logout removes them.
 */
package com.example.evplayv1.data

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import com.example.evplayv1.logging.AppLogger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class UserRepository(private val context: Context) {

    /**
     * Null until setSyncManager runs. Every trackPreferenceChange and clearSyncData call goes
     * through ?., so changes made before then are stored locally but never reported.
     */
    private var syncManager: PreferenceSyncManager? = null

    fun setSyncManager(manager: PreferenceSyncManager) {
        syncManager = manager
    }
    /**
     * One store shared by every method here, and internal so other classes in the module can read
     * the same keys. Session keys (user_token, auth_token, user_email and the rest) sit beside
     * settings keys, which is why logout removes keys one by one instead of clearing the whole
     * file.
     */
    internal val prefs: SharedPreferences = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    /**
     * Built once per repository. The base URL comes from the evplay.api.url system property, with
     * a default, and Retrofit requires it to end in a slash. Every call goes through an OkHttp
     * client with AuthInterceptor added, and Gson maps the JSON bodies.
     */
    internal val apiService: ApiService = Retrofit.Builder()
        .baseUrl(System.getProperty("evplay.api.url", "https://api.example/"))
        .client(
            OkHttpClient.Builder()
                .addInterceptor(AuthInterceptor(context))
                .build()
        )
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    // Token refresh
    private suspend fun refreshToken(): Boolean {
        // Returns true only when the HTTP call succeeds, the body reports success and the token is
        // stored. A null token in a successful body throws at !!, lands in the catch and yields
        // false.
        return try {
            val response = apiService.refreshToken()
            if (response.isSuccessful && response.body()?.success == true) {
                saveUserToken(response.body()!!.token!!)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            // The failure goes to both Logcat and AppLogger before false is returned.
            Log.e("UserRepository", "Failed to refresh token", e)
            AppLogger.e("UserRepository", "Failed to refresh token", e)
            false
        }
    }

    // Check if current token needs refresh
    internal suspend fun ensureValidToken(): Boolean {
        // isTokenExpired returns false, so this returns true without any network call.
        // updateUserSettings, updateLastSeen and syncPreferencesSimple still gate on the result.
        return if (isTokenExpired()) {
            refreshToken()
        } else {
            true
        }
    }

    suspend fun registerUser(
        email: String,
        password: String,
        name: String,
        shareAnalytics: Boolean,
        selectedYear: String = "",
        selectedVehicle: String = "",
        selectedGeneration: String = ""
    ): Result<User> = withContext(Dispatchers.IO) {
        try {
            // The same id goes into the request and into the fallback User, so both match what
            // getDeviceId returns later.
            val deviceId = getDeviceId()
            Log.d("Auth", "Attempting registration: $email, deviceId: $deviceId")
            // Registration stores no token or profile in prefs, so isLoggedIn and getCurrentUser
            // give the same answers after a successful call as before it.
            val response = apiService.registerUser(RegisterRequest(email, password, name, deviceId, shareAnalytics, selectedYear, selectedVehicle, selectedGeneration, androidOSBuild = androidOSBuild, appVersion = appVersion))

            Log.d("Auth", "Response code: ${response.code()}")
            Log.d("Auth", "Response body: ${response.body()}")

            // Success needs both a 2xx status and success == true in the body. A 2xx reply with
            // success false falls into the else branch.
            if (response.isSuccessful && response.body()?.success == true) {
                // When the server omits user, a User is built from the submitted fields with empty
                // first and last names, so a success always carries a non-null User.
                val data = response.body()!!
                // Handle missing user object
                val userData = data.user ?: User(
                    email = email,
                    name = name,
                    firstName = "",
                    lastName = "",
                    deviceId = deviceId,
                    shareAnalytics = shareAnalytics
                )

                Result.success(userData)
            } else {
                // For a non-2xx reply body() is null, so the message is the generic text and the
                // error body is only logged. For a 2xx reply with success false, the body's own
                // message is used.
                val errorBody = response.errorBody()?.string()
                Log.e("Auth", "Registration failed: $errorBody")
                val errorMsg = response.body()?.message ?: "Registration failed"
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Log.e("Auth", "Registration exception", e)
            Result.failure(e)
        }
    }
    suspend fun loginUser(email: String, password: String): Result<User> = withContext(Dispatchers.IO) {
        try {
            val deviceId = getDeviceId()
            val response = apiService.loginUser(LoginRequest(email, password, deviceId, androidOSBuild = androidOSBuild, appVersion = appVersion))

            if (response.isSuccessful && response.body()?.success == true) {
                val data = response.body()!!
                // Stores the session token and drops any saved expiration. A null token in a
                // successful body throws here, and the catch turns that into a failure before any
                // profile is written.
                saveUserToken(data.token!!)

                // The top-level auth_token is written in its own commit. If user.authToken below
                // is non-empty, it is written later and replaces this value.
                data.auth_token?.let {
                    prefs.edit().putString("auth_token", it).apply()
                }

                // Handle missing user object
                if (data.user != null) {
                    // The inner apply is Kotlin's scope function on the editor and conditionally
                    // adds auth_token. The outer apply() is the asynchronous SharedPreferences
                    // commit. Missing name parts are stored as empty strings.
                    prefs.edit()
                        .putString("user_email", data.user.email)
                        .putString("user_name", data.user.name ?: "")
                        .putString("user_first_name", data.user.firstName ?: "")
                        .putString("user_last_name", data.user.lastName ?: "")
                        .putBoolean("share_analytics", data.user.shareAnalytics)
                        .apply {
                            if (!data.user.authToken.isNullOrEmpty()) {
                                putString("auth_token", data.user.authToken)
                            }
                        }
                        .apply()
                }

                // If the body had no user, the !! throws and the catch returns a failure, but the
                // token saved above stays. isLoggedIn is then true while getCurrentUser returns
                // null, which is the state clearInvalidUserData removes.
                Result.success(data.user!!) // data.user should always exist for login
            } else {
                Result.failure(Exception(response.body()?.message ?: "Login failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun getCurrentUser(): User? {
        // Needs both a stored user_token and a non-empty user_email, and returns null if either is
        // missing. Example: a saved token with an empty email returns null here while isLoggedIn
        // still returns true.
        val token = prefs.getString("user_token", null) ?: return null

        // Try to get user data from SharedPreferences first, then fall back to empty values
        val email = prefs.getString("user_email", "") ?: ""
        if (email.isEmpty()) return null // No user data available

        // deviceId is recomputed through getDeviceId rather than read from a saved field. Fields
        // never saved come back as empty strings, and share_analytics as false.
        return User(
            email = email,
            name = prefs.getString("user_name", "") ?: "",
            firstName = prefs.getString("user_first_name", "") ?: "",
            lastName = prefs.getString("user_last_name", "") ?: "",
            deviceId = getDeviceId(),
            shareAnalytics = prefs.getBoolean("share_analytics", false),
            token = token,
            vehicleYear = prefs.getString("vehicle_year", "") ?: "",
            vehicleModel = prefs.getString("vehicle_model", "") ?: "",
            vehicleGeneration = prefs.getString("vehicle_generation", "") ?: "",
            authToken = prefs.getString("auth_token", "") ?: ""
        )
    }

    /**
     * Checks only user_token, not the profile, so this can be true while getCurrentUser is null.
     */
    fun isLoggedIn(): Boolean = prefs.getString("user_token", null) != null

    /**
     * Removes only session and profile keys. Display, power, auto-switch, location, vehicle,
     * share_analytics and device_id entries survive, so settings and the device id carry over to
     * the next login.
     */
    fun logout() {
        prefs.edit().apply {
            remove("user_token")
            remove("user_email")
            remove("user_name")
            remove("user_first_name")
            remove("user_last_name")
            remove("token_expiration")
            remove("auth_token")
        }.apply()
        // Runs after the editor has been handed to apply(), so sync data is cleared even though
        // the disk write may still be pending.
        syncManager?.clearSyncData()
    }

    fun clearInvalidUserData() {
        // Clear corrupted user data but keep settings
        val token = prefs.getString("user_token", null)
        // A token with a null or empty email is the state in which isLoggedIn is true but
        // getCurrentUser is null, and logout removes it. An email without a token is left as it
        // is.
        val email = prefs.getString("user_email", null)

        // If we have a token but no email, clear the user data
        if (token != null && (email == null || email.isEmpty())) {
            logout() // This will clear all user data
        }
    }

    /**
     * Every new token also drops token_expiration, so no old expiry is left next to a fresh token.
     */
    private fun saveUserToken(token: String) {
        prefs.edit().apply {
            putString("user_token", token)
            remove("token_expiration")  // Clear the old expiration
        }.apply()
    }

    private fun getTokenExpirationTime(): Long {
        return 0 // Tokens don't expire
    }

    private fun isTokenExpired(): Boolean {
        return false // Never expired
    }

    // Display Settings
    fun getDisplaySettings(): DisplaySettings {
        // Each key falls back to its own default when nothing is stored: brightness 80 by day and
        // 30 at night, night mode from hour 20 to hour 6, and both switches off. Hours and minutes
        // are separate ints.
        return DisplaySettings(
            autoBrightness = prefs.getBoolean("auto_brightness", false),
            dayBrightness = prefs.getInt("day_brightness", 80),
            nightBrightness = prefs.getInt("night_brightness", 30),
            nightModeEnabled = prefs.getBoolean("night_mode_enabled", false),
            nightModeStartHour = prefs.getInt("night_mode_start_hour", 20),
            nightModeStartMinute = prefs.getInt("night_mode_start_minute", 0),
            nightModeEndHour = prefs.getInt("night_mode_end_hour", 6),
            nightModeEndMinute = prefs.getInt("night_mode_end_minute", 0)
        )
    }

    /**
     * Maps the stored text to a number. Lowercase "2", "gen2" or "gen 2" give 2, and anything
     * else, including a missing key, gives 1. Example: "Gen 2" lowercases to "gen 2" and gives 2,
     * while "gen-2" or "2 " gives 1.
     */
    val vehicleGeneration: Int
        get() {
            val gen = prefs.getString("vehicle_generation", "1")?.lowercase() ?: "1"
            return when (gen) {
                "2", "gen2", "gen 2" -> 2
                else -> 1 // Default to 1 for "1", "gen1", unknown values
            }
        }

    /**
     * All eight keys go into one editor, so they are written together. Afterwards each key is
     * reported to the sync manager with the same value, one call per key.
     */
    fun saveDisplaySettings(settings: DisplaySettings) {
        prefs.edit().apply {
            putBoolean("auto_brightness", settings.autoBrightness)
            putInt("day_brightness", settings.dayBrightness)
            putInt("night_brightness", settings.nightBrightness)
            putBoolean("night_mode_enabled", settings.nightModeEnabled)
            putInt("night_mode_start_hour", settings.nightModeStartHour)
            putInt("night_mode_start_minute", settings.nightModeStartMinute)
            putInt("night_mode_end_hour", settings.nightModeEndHour)
            putInt("night_mode_end_minute", settings.nightModeEndMinute)
        }.apply()

        syncManager?.trackPreferenceChange("auto_brightness", settings.autoBrightness)
        syncManager?.trackPreferenceChange("day_brightness", settings.dayBrightness)
        syncManager?.trackPreferenceChange("night_brightness", settings.nightBrightness)
        syncManager?.trackPreferenceChange("night_mode_enabled", settings.nightModeEnabled)
        syncManager?.trackPreferenceChange("night_mode_start_hour", settings.nightModeStartHour)
        syncManager?.trackPreferenceChange("night_mode_start_minute", settings.nightModeStartMinute)
        syncManager?.trackPreferenceChange("night_mode_end_hour", settings.nightModeEndHour)
        syncManager?.trackPreferenceChange("night_mode_end_minute", settings.nightModeEndMinute)
         }

    // Power Control Settings
    fun getPowerControlEnabled(): Boolean {
        // Defaults to true when never set, unlike the other switches in this class.
        return prefs.getBoolean("power_control_enabled", true) // Default enabled
    }

    fun setPowerControlEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("power_control_enabled", enabled).apply()
        syncManager?.trackPreferenceChange("power_control_enabled", enabled)
    }

    fun getAutoSwitchEnabled(): Boolean {
        return prefs.getBoolean("auto_switch_enabled", false)
    }

    fun setAutoSwitchEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("auto_switch_enabled", enabled).apply()
        syncManager?.trackPreferenceChange("auto_switch_enabled", enabled)
    }

    fun getAutoSwitchMinutes(): Int {
        // Defaults to 5 minutes when unset. The setter stores any Int as given, with no range
        // check.
        return prefs.getInt("auto_switch_minutes", 5)
    }

    fun setAutoSwitchMinutes(minutes: Int) {
        prefs.edit().putInt("auto_switch_minutes", minutes).apply()
        syncManager?.trackPreferenceChange("auto_switch_minutes", minutes)
    }

    // Location-based auto-switch settings
    fun getLocationAutoSwitchEnabled(): Boolean {
        return prefs.getBoolean("location_auto_switch_enabled", false)
    }

    fun setLocationAutoSwitchEnabled(enabled: Boolean) {
        // The location auto-switch setters write prefs only and do not report to the sync manager,
        // unlike the timer-based setters above.
        prefs.edit().putBoolean("location_auto_switch_enabled", enabled).apply()
    }

    fun getLocationAutoSwitchSpeedThreshold(): Int {
        return prefs.getInt("location_auto_switch_speed_threshold", 5)
    }

    fun setLocationAutoSwitchSpeedThreshold(speed: Int) {
        prefs.edit().putInt("location_auto_switch_speed_threshold", speed).apply()
    }

    // Location 1 management
    fun getAutoSwitchLocation1(): Triple<String, Double, Double>? {
        // A missing name means no location. The coordinates default to 0f, and a stored or
        // defaulted 0.0,0.0 pair is also read as unset, so a point at exactly those coordinates
        // cannot be saved.
        val name = prefs.getString("auto_switch_location1_name", null) ?: return null
        val lat = prefs.getFloat("auto_switch_location1_lat", 0f).toDouble()
        val lon = prefs.getFloat("auto_switch_location1_lon", 0f).toDouble()
        if (lat == 0.0 && lon == 0.0) return null
        return Triple(name, lat, lon)
    }

    fun setAutoSwitchLocation1(name: String, latitude: Double, longitude: Double) {
        prefs.edit().apply {
            putString("auto_switch_location1_name", name)
            // Coordinates are kept as Float. Near 40 degrees the gap between neighbouring floats
            // is about 3.8e-6 degrees, so the Double read back can differ slightly from the one
            // passed in.
            putFloat("auto_switch_location1_lat", latitude.toFloat())
            putFloat("auto_switch_location1_lon", longitude.toFloat())
        }.apply()
    }

    /**
     * Removing all three keys makes the getter return null through its missing-name check.
     */
    fun clearAutoSwitchLocation1() {
        prefs.edit().apply {
            remove("auto_switch_location1_name")
            remove("auto_switch_location1_lat")
            remove("auto_switch_location1_lon")
        }.apply()
    }

    // Location 2 management
    fun getAutoSwitchLocation2(): Triple<String, Double, Double>? {
        // Same rules as location 1, on its own set of keys.
        val name = prefs.getString("auto_switch_location2_name", null) ?: return null
        val lat = prefs.getFloat("auto_switch_location2_lat", 0f).toDouble()
        val lon = prefs.getFloat("auto_switch_location2_lon", 0f).toDouble()
        if (lat == 0.0 && lon == 0.0) return null
        return Triple(name, lat, lon)
    }

    fun setAutoSwitchLocation2(name: String, latitude: Double, longitude: Double) {
        prefs.edit().apply {
            putString("auto_switch_location2_name", name)
            putFloat("auto_switch_location2_lat", latitude.toFloat())
            putFloat("auto_switch_location2_lon", longitude.toFloat())
        }.apply()
    }

    fun clearAutoSwitchLocation2() {
        prefs.edit().apply {
            remove("auto_switch_location2_name")
            remove("auto_switch_location2_lat")
            remove("auto_switch_location2_lon")
        }.apply()
    }

    // API methods for display settings
    suspend fun updateDisplaySettings(settings: DisplaySettings): Result<DisplaySettings> = withContext(Dispatchers.IO) {
        try {
            val deviceId = getDeviceId()

            // Sends the full settings with the device id. On success the server's copy, not the
            // argument, is saved locally through saveDisplaySettings, which also reports every key
            // to the sync manager.
            val response = apiService.updateDisplaySettings(
                DisplaySettingsRequest(
                    deviceId = deviceId,
                    autoBrightness = settings.autoBrightness,
                    dayBrightness = settings.dayBrightness,
                    nightBrightness = settings.nightBrightness,
                    nightModeEnabled = settings.nightModeEnabled,
                    nightModeStartHour = settings.nightModeStartHour,
                    nightModeStartMinute = settings.nightModeStartMinute,
                    nightModeEndHour = settings.nightModeEndHour,
                    nightModeEndMinute = settings.nightModeEndMinute
                )
            )

            if (response.isSuccessful && response.body()?.success == true) {
                // A success reply without settings becomes a failure and leaves local prefs
                // untouched.
                response.body()?.settings?.let { apiSettings ->
                    val updatedSettings = DisplaySettings(
                        autoBrightness = apiSettings.autoBrightness,
                        dayBrightness = apiSettings.dayBrightness,
                        nightBrightness = apiSettings.nightBrightness,
                        nightModeEnabled = apiSettings.nightModeEnabled,
                        nightModeStartHour = apiSettings.nightModeStartHour,
                        nightModeStartMinute = apiSettings.nightModeStartMinute,
                        nightModeEndHour = apiSettings.nightModeEndHour,
                        nightModeEndMinute = apiSettings.nightModeEndMinute
                    )
                    saveDisplaySettings(updatedSettings)
                    Result.success(updatedSettings)
                } ?: Result.failure(Exception("Failed to parse display settings"))
            } else {
                Result.failure(Exception(response.body()?.message ?: "Failed to update display settings"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun fetchDisplaySettings(): Result<DisplaySettings> = withContext(Dispatchers.IO) {
        try {
            val deviceId = getDeviceId()

            // Reads the server's settings for this device and overwrites the local ones. A missing
            // settings object fails in the same way as in updateDisplaySettings.
            val response = apiService.getDisplaySettings(
                DeviceIdRequest(deviceId)
            )

            if (response.isSuccessful && response.body()?.success == true) {
                response.body()?.settings?.let { apiSettings ->
                    val settings = DisplaySettings(
                        autoBrightness = apiSettings.autoBrightness,
                        dayBrightness = apiSettings.dayBrightness,
                        nightBrightness = apiSettings.nightBrightness,
                        nightModeEnabled = apiSettings.nightModeEnabled,
                        nightModeStartHour = apiSettings.nightModeStartHour,
                        nightModeStartMinute = apiSettings.nightModeStartMinute,
                        nightModeEndHour = apiSettings.nightModeEndHour,
                        nightModeEndMinute = apiSettings.nightModeEndMinute
                    )
                    saveDisplaySettings(settings)
                    Result.success(settings)
                } ?: Result.failure(Exception("Failed to parse display settings"))
            } else {
                Result.failure(Exception(response.body()?.message ?: "Failed to get display settings"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun getAuthToken(): String? {
        // Try to get the auth token first
        val authToken = prefs.getString("auth_token", null)
        // auth_token wins when present. Otherwise the session user_token is returned, and null
        // comes back only when neither is stored.
        return authToken ?: prefs.getString("user_token", null)
    }

    fun getLastUpdateCheck(): Long {
        // 0 when no check has been recorded.
        return prefs.getLong("last_update_check", 0)
    }

    fun setLastUpdateCheck(timestamp: Long) {
        prefs.edit().putLong("last_update_check", timestamp).apply()
    }

    /**
     * A null argument leaves that key as it was. Each non-null value is reported to the sync
     * manager inside the editor block, before the editor's apply() runs.
     */
    fun saveVehicleInfoLocally(year: String?, model: String?, generation: String?) {
        prefs.edit().apply {
            year?.let {
                putString("vehicle_year", it)
                syncManager?.trackPreferenceChange("vehicle_year", it)
            }
            model?.let {
                putString("vehicle_model", it)
                syncManager?.trackPreferenceChange("vehicle_model", it)
            }
            generation?.let {
                putString("vehicle_generation", it)
                syncManager?.trackPreferenceChange("vehicle_generation", it)
            }
        }.apply()
    }

    fun saveShareAnalyticsLocally(shareAnalytics: Boolean) {
        prefs.edit().putBoolean("share_analytics", shareAnalytics).apply()
        syncManager?.trackPreferenceChange("share_analytics", shareAnalytics)
    }
    suspend fun updateUserSettings(
        email: String? = null,
        shareAnalytics: Boolean? = null,
        vehicleYear: String? = null,
        vehicleModel: String? = null,
        vehicleGeneration: String? = null
    ): Result<User> = withContext(Dispatchers.IO) {
        try {
            // Returns early only when ensureValidToken is false, before any request is built.
            if (!ensureValidToken()) {
                return@withContext Result.failure(Exception("Authentication failed"))
            }

            val deviceId = getDeviceId()
            // Null fields go into the request as they are; this method does not decide how the
            // server treats them.
            val response = apiService.updateUserSettings(
                UpdateSettingsRequest(
                    deviceId = deviceId,
                    email = email,
                    shareAnalytics = shareAnalytics,
                    vehicleYear = vehicleYear,
                    vehicleModel = vehicleModel,
                    vehicleGeneration = vehicleGeneration
                )
            )

            if (response.isSuccessful && response.body()?.success == true) {
                val updateResponse = response.body()!!

                // Update local storage with server values
                prefs.edit().apply {
                    // Only email, name and share_analytics are copied back. The vehicle values
                    // sent are not stored locally here; saveVehicleInfoLocally does that on its
                    // own.
                    updateResponse.user?.let { user ->
                        putString("user_email", user.email)
                        putString("user_name", user.name ?: "")
                        putBoolean("share_analytics", user.shareAnalytics)
                    }
                }.apply()

                // With no user in the body, the empty editor is still applied and the !! throws,
                // which the catch returns as a failure.
                Result.success(updateResponse.user!!)
            } else {
                Result.failure(Exception(response.body()?.message ?: "Failed to update user settings"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


    /**
     * Tries three sources in order and returns the first usable one, so the same device normally
     * gets the same id on every call.
     */
    fun getDeviceId(): String {
        // Try multiple methods to get a consistent device ID

        // Method 1: Read the serial number via getprop
        try {
            // Runs the getprop shell command and reads the first line of its output. An empty line
            // or any exception moves on to the next source.
            val process = Runtime.getRuntime().exec("getprop ro.serialno")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val serial = reader.use { it.readLine() }
            // The process is destroyed once its single line has been read.
            process.destroy()
            if (!serial.isNullOrEmpty()) {
                return serial
            }
        } catch (e: Exception) {
            // Continue to next method
        }

        // Method 2: Try to get Build.SERIAL
        try {
            @Suppress("DEPRECATION")
            val serial = Build.SERIAL
            // Build.SERIAL reports "unknown" when it is unavailable, and that is treated like an
            // empty value.
            if (!serial.isNullOrEmpty() && serial != "unknown") {
                return serial
            }
        } catch (e: Exception) {
            // Continue to next method
        }

        // Method 3: Fall back to a generated UUID persisted in prefs
        var deviceId = prefs.getString("device_id", null)
        // The generated UUID is saved on first use. logout does not remove device_id, so later
        // calls return the same value unless the prefs are wiped.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", deviceId).apply()
        }
        return deviceId
    }

    /**
     * Falls back to Build.ID, then to "Unknown", when Build.DISPLAY is null.
     */
    internal val androidOSBuild: String
        get() = Build.DISPLAY ?: Build.ID ?: "Unknown"

    /**
     * Read from the package manager on each access. Any lookup failure or a null versionName gives
     * "Unknown".
     */
    private val appVersion: String
        get() = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "Unknown"
        } catch (e: Exception) {
            "Unknown"
        }

    /**
     * Check for app updates from server
     */
    suspend fun checkForUpdates(currentVersion: String, deviceId: String, token: String): UpdateResponse = withContext(Dispatchers.IO) {
        // Delegates to fetchUpdate on Dispatchers.IO, handing over this repository instance and
        // the caller's token.
        fetchUpdate(currentVersion, deviceId, this@UserRepository, token)
    }

    /**
     * Report update completion to server
     */
    suspend fun reportUpdateComplete(version: String, status: String = "completed"): Result<String?> = withContext(Dispatchers.IO) {
        // status defaults to "completed". On success the body's message, which may be null,
        // becomes the Result value.
        try {
            val deviceId = getDeviceId()

            Log.d("UserRepository", "Reporting update completion: version=$version, status=$status")

            val response = apiService.reportUpdateComplete(
                UpdateCompleteRequest(
                    device_id = deviceId,
                    version = version,
                    status = status
                )
            )

            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()!!.message)
            } else {
                Result.failure(Exception(response.body()?.message ?: "Failed to report update completion"))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "Failed to report update completion", e)
            Result.failure(e)
        }
    }

    suspend fun updateLastSeen(): Result<String> = withContext(Dispatchers.IO) {
        try {
            val authToken = getAuthToken()
            // A null or empty token stops the call before any request, since neither source in
            // getAuthToken holds a value.
            if (authToken.isNullOrEmpty()) {
                Log.e("UserRepository", "No auth token available for updateLastSeen")
                return@withContext Result.failure(Exception("No auth token available"))
            }

            // Only the token's length is logged, not its value.
            Log.d("UserRepository", "Auth token present (length: ${authToken.length})")

            // Verify token is still valid
            if (!ensureValidToken()) {
                return@withContext Result.failure(Exception("Invalid token"))
            }

            val deviceId = getDeviceId()

            val request = UpdateLastSeenRequest(
                deviceId = deviceId,
                androidOSBuild = androidOSBuild,
                appVersion = appVersion
            )

            Log.d("UserRepository", "Updating last seen for device: $deviceId")

            val response = apiService.updateLastSeen(request)

            Log.d("UserRepository", "Update last seen response code: ${response.code()}")

            if (response.isSuccessful && response.body()?.success == true) {
                Log.d("UserRepository", "Last seen updated successfully")
                Result.success(response.body()?.message ?: "Updated successfully")
            } else {
                // A non-2xx reply reports the status code and error body, for example "HTTP 401:
                // ...". A 2xx reply with success false reports the body's message.
                val errorMsg = if (!response.isSuccessful) {
                    "HTTP ${response.code()}: ${response.errorBody()?.string() ?: "Unknown error"}"
                } else {
                    response.body()?.message ?: "Update failed with no error message"
                }
                Log.e("UserRepository", "Failed to update last seen: $errorMsg")
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            val errorMsg = "Exception updating last seen: ${e.message}"
            Log.e("UserRepository", errorMsg, e)
            Result.failure(e)
        }
    }
    /**
     * Verify stored credentials with the server without disrupting the app
     */
    suspend fun verifyCredentials(): Result<User> = withContext(Dispatchers.IO) {
        try {
            // Check if we have network before attempting verification
            if (!isNetworkAvailable()) {
                // Offline, the stored user is returned without a server check, so a logged-in user
                // stays usable with no network.
                Log.d("UserRepository", "No network available, skipping credential verification")
                // Return stored user without verification
                val storedUser = getCurrentUser()
                return@withContext if (storedUser != null) {
                    Result.success(storedUser)
                } else {
                    Result.failure(Exception("No user logged in"))
                }
            }

            // User is logged in, verify with server
            val storedUser = getCurrentUser() ?: return@withContext Result.failure(Exception("No user logged in"))

            Log.d("UserRepository", "Verifying credentials for: ${storedUser.email}")

            // Try a lightweight call to the server to verify credentials
            val deviceId = getDeviceId()
            // A last-seen update serves as the check. The request matches the one updateLastSeen()
            // builds, but this path skips that method's auth-token and ensureValidToken checks.
            val response = apiService.updateLastSeen(
                UpdateLastSeenRequest(
                    deviceId = deviceId,
                    androidOSBuild = androidOSBuild,
                    appVersion = appVersion
                )
            )

            // A server refusal also returns the stored user as success, so only the log line
            // differs. This method never logs the user out.
            if (response.isSuccessful && response.body()?.success == true) {
                Log.d("UserRepository", "Credentials verified successfully")
                // Server confirms the user credentials are valid
                Result.success(storedUser)
            } else {
                Log.e("UserRepository", "Credential verification failed, but keeping user logged in")
                Result.success(storedUser)
            }
        } catch (e: Exception) {
            // Exceptions also fall back to the stored user. Failure is returned only when no user
            // is stored.
            Log.e("UserRepository", "Credential verification exception", e)
            // On any error, fall back to the stored user
            val storedUser = getCurrentUser()
            if (storedUser != null) {
                Result.success(storedUser)  // Keep user logged in
            } else {
                Result.failure(e)
            }
        }
    }

    // Check network availability
    private fun isNetworkAvailable(): Boolean {
        // Any exception while querying connectivity counts as offline, which sends
        // verifyCredentials down its offline path.
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            networkInfo != null && networkInfo.isConnected
        } catch (e: Exception) {
            false
        }
    }

    // Check for OS updates from the server
    suspend fun checkForOSUpdates(currentOSBuild: String, deviceId: String, token: String): OSUpdateResponse = withContext(Dispatchers.IO) {
        // Delegates to fetchOSUpdate on Dispatchers.IO with the build string, the device id and
        // this repository instance.
        fetchOSUpdate(currentOSBuild, deviceId, this@UserRepository)
    }

    suspend fun sendDiagnosticLogs(logs: String, deviceInfo: Map<String, String>): LogUploadResponse = withContext(Dispatchers.IO) {
        try {
            Log.d("UserRepository", "sendDiagnosticLogs called")

            val apiToken = getAuthToken()
            Log.d("UserRepository", "Auth token present: ${apiToken != null}")
            Log.d("UserRepository", "Auth token length: ${apiToken?.length}")

            // Never throws to callers. The missing-token case throws inside the try, and the catch
            // turns it into a LogUploadResponse whose error is "Not authenticated".
            if (apiToken == null) {
                Log.e("UserRepository", "No auth token available")
                throw Exception("Not authenticated")
            }

            val deviceId = getDeviceId()
            Log.d("UserRepository", "Device ID: $deviceId")
            Log.d("UserRepository", "App version: $appVersion")
            Log.d("UserRepository", "OS version: ${android.os.Build.VERSION.RELEASE}")

            // The timestamp is in whole seconds: 12_345_678 ms becomes 12_345.
            val request = SendLogsRequest(
                authToken = apiToken,
                deviceId = deviceId,
                logs = logs,
                appVersion = appVersion,
                osVersion = android.os.Build.VERSION.RELEASE,
                timestamp = System.currentTimeMillis() / 1000
            )

            Log.d("UserRepository", "Making API call to send_logs.php")
            val response = apiService.sendDiagnosticLogs(request)

            Log.d("UserRepository", "Response code: ${response.code()}")
            Log.d("UserRepository", "Response successful: ${response.isSuccessful}")
            Log.d("UserRepository", "Response body: ${response.body()}")

            // Three outcomes: a 2xx reply with success true, a 2xx reply with success false
            // carrying the body's message, and a non-2xx reply carrying the status code and error
            // body.
            if (response.isSuccessful) {
                if (response.body()?.success == true) {
                    Log.d("UserRepository", "Logs uploaded successfully")
                    LogUploadResponse(success = true, error = null)
                } else {
                    val errorMsg = response.body()?.message ?: "Failed to upload logs"
                    Log.e("UserRepository", "API returned failure: $errorMsg")
                    LogUploadResponse(success = false, error = errorMsg)
                }
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e("UserRepository", "Error response: $errorBody")
                LogUploadResponse(success = false, error = "Server error: ${response.code()} - $errorBody")
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "sendDiagnosticLogs failed", e)
            Log.e("UserRepository", "Exception type: ${e.javaClass.simpleName}")
            Log.e("UserRepository", "Exception message: ${e.message}")
            Log.e("UserRepository", "Stack trace: ${e.stackTraceToString()}")
            LogUploadResponse(success = false, error = e.message)
        }
    }

    suspend fun requestPasswordReset(email: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Simple validation
            if (email.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                // An empty string, or one that fails Patterns.EMAIL_ADDRESS, returns this failure
                // without contacting the server.
                return@withContext Result.failure(Exception("Please enter a valid email address"))
            }

            val response = apiService.requestPasswordReset(PasswordResetRequest(email))

            if (response.isSuccessful && response.body()?.success == true) {
                // On success a null message becomes "Reset email sent".
                Result.success(response.body()!!.message ?: "Reset email sent")
            } else {
                Result.failure(Exception(response.body()?.message ?: "Failed to send reset request"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


    /**
     * Sync preferences with server
     */
    suspend fun syncPreferencesSimple(timestamp: Long, preferences: Map<String, Any>): Result<PreferenceSyncResponse> = withContext(Dispatchers.IO) {
        try {
            // Uses the same ensureValidToken gate as the other authenticated calls.
            if (!ensureValidToken()) {
                return@withContext Result.failure(Exception("Invalid token"))
            }

            val deviceId = getDeviceId()
            Log.d("UserRepository", "Syncing preferences with server")
            Log.d("UserRepository", "Local timestamp: $timestamp")

            // The caller supplies both the local timestamp and the preference map, and this method
            // sends them as given along with the device id.
            val response = apiService.syncPreferences(
                PreferenceSyncRequest(
                    deviceId = deviceId,
                    timestamp = timestamp,
                    preferences = preferences
                )
            )

            Log.d("UserRepository", "Response code: ${response.code()}")
            Log.d("UserRepository", "Response successful: ${response.isSuccessful}")
            Log.d("UserRepository", "Response body: ${response.body()}")
            if (response.isSuccessful && response.body()?.success == true) {

                Log.d("UserRepository", "Preferences sync completed")
                Log.d("UserRepository", "Sync direction: ${response.body()?.sync_direction}")

                // Returns the whole response body so the caller can act on fields such as
                // sync_direction.
                Result.success(response.body()!!)
            } else {
                // The error body is only logged. The failure message comes from the body or falls
                // back to the generic "Sync failed".
                val errorMsg = response.body()?.message ?: "Sync failed"
                Log.e("UserRepository", "Preference sync failed: $errorMsg")
                Log.e("UserRepository", "Error body: ${response.errorBody()?.string()}")
                Log.e("UserRepository", "Full response: $response")

                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Log.e("UserRepository", "Exception during preference sync", e)
            Result.failure(e)
        }
    }

}
