/*
 * Wraps a private "user_prefs" SharedPreferences store and a Retrofit API client. The client's
 * OkHttp requests pass through AuthInterceptor, and its base URL comes from the evplay.api.url
 * system property when that is set. getDeviceId tries three ID sources in order and only writes to
 * the preferences when the first two give nothing. The token and display-setting getters read
 * stored values and supply defaults for keys that were never written.
 */
package com.example.evplayv1.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class UserRepositorySimple(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    // Retrofit setup
    private val apiService: ApiService = Retrofit.Builder()
        .baseUrl(System.getProperty("evplay.api.url", "https://backend.example/"))
        .client(
            OkHttpClient.Builder()
                .addInterceptor(AuthInterceptor(context))
                .build()
        )
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    // Get device ID
    fun getDeviceId(): String {
        // Method 1: Try ro.serialno system property
        try {
            // Runs getprop as a child process and keeps only the first line of its output; any
            // exec or read error is swallowed so the next source is tried.
            val process = Runtime.getRuntime().exec("getprop ro.serialno")
            val reader = process.inputStream.bufferedReader()
            val serialNo = reader.readLine()
            reader.close()
            process.destroy()
            if (!serialNo.isNullOrEmpty()) {
                return serialNo
            }
        } catch (e: Exception) {
            // Method failed, try next
        }

        // Method 2: Try android.os.Build.SERIAL
        try {
            val serial = Build.SERIAL
            // A null, empty or literal "unknown" serial falls through to the stored ID.
            if (!serial.isNullOrEmpty() && serial != "unknown") {
                return serial
            }
        } catch (e: Exception) {
            // Method failed, try next
        }

        // Method 3: Fallback to stored random ID
        var storedId = prefs.getString("device_id", null)
        // The random UUID is saved on first use, so later calls return the same ID while both
        // hardware sources stay empty.
        if (storedId == null) {
            storedId = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", storedId).apply()
        }
        return storedId
    }

    fun getAuthToken(): String? = prefs.getString("user_token", null)

    /**
     * Absent keys give day brightness 80, night brightness 30 and a night window from 20:00 to
     * 06:00, which crosses midnight.
     */
    fun getDisplaySettings(): DisplaySettings {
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
}
