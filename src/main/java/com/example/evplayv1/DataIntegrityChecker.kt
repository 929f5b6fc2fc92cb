/*
 * Runs at startup to check three pieces of local app state and repair whichever fails. It checks
 * that the user_prefs file can be written and read back, that the cache and files directories
 * exist and are writable, and that a stored user_token comes with a non-empty user_email. Each
 * check has a matching repair that runs only when the check returns false. Every check and repair
 * catches its own exceptions, so one failure does not stop the rest, and repairs are not followed
 * by a second check.
 */
package com.example.evplayv1

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.evplayv1.logging.AppLogger
import java.io.File

/**
 * Data Integrity Checker
 * 
 * Validates and repairs:
 * - SharedPreferences corruption
 * - Missing files/directories
 * - Invalid user data
 */
class DataIntegrityChecker(private val context: Context) {

    companion object {
        private const val TAG = "DataIntegrityChecker"
    }

    /**
     * Run all integrity checks and repairs
     */
    fun validateAndRepairAppData(): Boolean {
        // Returns true whenever the checks and repairs run to the end, whether or not anything was
        // repaired; allValid only decides whether a warning is logged. False comes back only if an
        // exception reaches the outer catch.
        return try {
            var allValid = true
            
            // 1. Check SharedPreferences
            if (!validateSharedPreferences()) {
                allValid = false
                repairSharedPreferences()
            }
            
            // 2. Check essential directories
            if (!validateDirectories()) {
                allValid = false
                createEssentialDirectories()
            }
            
            // 3. Check user state
            if (!validateUserState()) {
                allValid = false
                repairUserState()
            }
            
            if (!allValid) {
                Log.w(TAG, "Data integrity issues detected and repaired")
                AppLogger.w(TAG, "App data was repaired during startup")
            }
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to validate app data", e)
            AppLogger.e(TAG, "Data validation failed", e)
            false
        }
    }

    /**
     * Validate SharedPreferences are readable and contain valid data
     */
    private fun validateSharedPreferences(): Boolean {
        return try {
            val userPrefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
            // Opening EVPPrefs only has to succeed without throwing; none of its values are read.
            context.getSharedPreferences("EVPPrefs", Context.MODE_PRIVATE)
            
            // Test read/write
            userPrefs.edit().putString("integrity_test", "ok").apply()
            // apply() updates the in-memory copy at once and writes to disk later, so this read
            // sees "ok" from memory; the check shows the preferences object accepts and returns
            // values, not that the disk write finished.
            val testValue = userPrefs.getString("integrity_test", null)
            
            testValue == "ok"
        } catch (e: Exception) {
            Log.e(TAG, "SharedPreferences validation failed", e)
            false
        }
    }

    /**
     * Repair corrupted SharedPreferences
     */
    private fun repairSharedPreferences() {
        try {
            Log.w(TAG, "Repairing SharedPreferences")
            
            val userPrefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
            val userPrefsBackup = context.getSharedPreferences("user_prefs_backup", Context.MODE_PRIVATE)
            
            // Backup current values as fallback
            userPrefsBackup.edit().clear().apply()
            
            // Only String, Boolean, Int, Long and Float values are copied; other stored types,
            // such as string sets, are skipped. Each key goes through its own edit and apply.
            userPrefs.all.forEach { (key, value) ->
                when (value) {
                    is String -> userPrefsBackup.edit().putString(key, value).apply()
                    is Boolean -> userPrefsBackup.edit().putBoolean(key, value).apply()
                    is Int -> userPrefsBackup.edit().putInt(key, value).apply()
                    is Long -> userPrefsBackup.edit().putLong(key, value).apply()
                    is Float -> userPrefsBackup.edit().putFloat(key, value).apply()
                }
            }
            
            // Restore safe defaults (but keep user data if possible)
            userPrefs.edit().apply {
                // These nine keys are overwritten with fixed defaults, for example brightness 80
                // by day and 30 by night and a night window from 20:00 to 06:00; every other key
                // in user_prefs, including the sign-in keys, is left as it was.
                putBoolean("share_analytics", false)
                putBoolean("auto_brightness", false)
                putInt("day_brightness", 80)
                putInt("night_brightness", 30)
                putBoolean("night_mode_enabled", false)
                putInt("night_mode_start_hour", 20)
                putInt("night_mode_start_minute", 0)
                putInt("night_mode_end_hour", 6)
                putInt("night_mode_end_minute", 0)
                apply()
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to repair SharedPreferences", e)
        }
    }

    /**
     * Validate essential directories exist
     */
    private fun validateDirectories(): Boolean {
        return try {
            val cacheDir = context.cacheDir
            val filesDir = context.filesDir
            
            // All four conditions must hold; a directory that exists but cannot be written also
            // fails and leads to createEssentialDirectories, where mkdirs on an existing directory
            // changes nothing.
            cacheDir.exists() && cacheDir.canWrite() &&
                    filesDir.exists() && filesDir.canWrite()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Create essential directories if missing
     */
    private fun createEssentialDirectories() {
        try {
            context.cacheDir.mkdirs()
            context.filesDir.mkdirs()
            
            // Create logs directory if needed
            val logsDir = File(context.filesDir, "logs")
            // The logs directory is made only on this repair path, after a directory check has
            // failed; a start that passes the check does not create it here.
            logsDir.mkdirs()
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create directories", e)
        }
    }

    /**
     * Validate user state is consistent
     */
    private fun validateUserState(): Boolean {
        return try {
            val prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
            
            // A token without an email counts as broken, while an email without a token, or
            // neither key, passes. Example: user_token set and user_email "" makes the check
            // return false.
            val token = prefs.getString("user_token", null)
            val email = prefs.getString("user_email", null)
            
            // If we have a token, we should have a non-empty email
            if (token != null && email.isNullOrEmpty()) {
                return false
            }
            
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Repair user state inconsistencies
     */
    private fun repairUserState() {
        try {
            Log.w(TAG, "Repairing user authentication state")
            
            val prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
            
            // Clear all user data if in inconsistent state
            prefs.edit().apply {
                // Removes both user_token and auth_token along with the profile keys, which leaves
                // the user signed out; the preference defaults written by repairSharedPreferences
                // are not touched.
                remove("user_token")
                remove("user_email")
                remove("user_name")
                remove("user_first_name")
                remove("user_last_name")
                remove("token_expiration")
                remove("auth_token")
                apply()
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to repair user state", e)
        }
    }
}
