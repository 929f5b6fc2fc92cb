/*
 * Keeps a fixed set of user settings in local SharedPreferences in step with a server copy.
 * Callers report each local edit through trackPreferenceChange, which stamps a last-modified time,
 * and isSyncNeeded compares that stamp with the last successful sync time. performFullSync sends
 * the stamp and a snapshot of the tracked keys through UserRepository. The reply's direction
 * decides what happens next: on "download" the returned values overwrite local settings and the
 * server's timestamp replaces the local one.
 */
package com.example.evplayv1.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.evplayv1.logging.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PreferenceSyncManager(
    private val context: Context,
    private val userRepository: UserRepository
) {
    /**
     * Holds the settings that collectAllPreferences reads and applyServerPreferences writes;
     * clearSyncData never touches this file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
    /**
     * Holds only the two sync timestamps, so clearing it resets sync bookkeeping without losing
     * any setting.
     */
    private val syncPrefs: SharedPreferences = context.getSharedPreferences("sync_prefs", Context.MODE_PRIVATE)
    
    init {
        // Initialize timestamp on first launch
        if (getLastModifiedTimestamp() == 0L) {
            // A fresh install thus starts with a nonzero last-modified stamp while last-sync still
            // reads 0, so isSyncNeeded returns true until the first successful sync.
            updateLastModifiedTimestamp()
        }
    }

    /**
     * Track a preference change and update the local modified timestamp
     */
    fun trackPreferenceChange(key: String, value: Any?) {
        // Only the stamp changes here, so the caller must already have written the value to
        // user_prefs, where collectAllPreferences reads it at sync time.
        updateLastModifiedTimestamp()
        Log.d(TAG, "Preference changed: $key")
    }

    /**
     * Update the local last modified timestamp
     */
    private fun updateLastModifiedTimestamp() {
        val timestamp = System.currentTimeMillis()
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // following isSyncNeeded call already sees the new stamp.
        syncPrefs.edit().putLong(PREF_LAST_MODIFIED, timestamp).apply()
    }

    /**
     * Get the local last modified timestamp
     */
    private fun getLastModifiedTimestamp(): Long {
        return syncPrefs.getLong(PREF_LAST_MODIFIED, 0)
    }

    /**
     * Perform full sync with server (bidirectional)
     * Returns success(true) if sync successful, a failure otherwise
     */
    suspend fun performFullSync(): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Starting preference sync")

            // The server's reply direction is chosen from this stamp together with the uploaded
            // values.
            val lastModified = getLastModifiedTimestamp()
            Log.d(TAG, "Local timestamp: $lastModified")

            // Collect all current preferences
            val allPrefs = collectAllPreferences()
            Log.d(TAG, "Collected ${allPrefs.size} preferences")

            // Call sync API with local timestamp and preferences
            val result = userRepository.syncPreferencesSimple(
                timestamp = lastModified,
                preferences = allPrefs
            )

            // A null or unrecognized sync_direction matches no branch below, yet still counts as
            // success and advances the last-sync time.
            if (result.isSuccess) {
                val response = result.getOrNull()
                Log.d(TAG, "Sync response: direction=${response?.sync_direction}, serverTimestamp=${response?.server_timestamp}")

                // Apply server preferences if download needed
                when (response?.sync_direction) {
                    "download" -> {
                        val serverPrefs = response?.preferences
                        val serverTimestamp = response?.server_timestamp

                        if (serverPrefs != null) {
                            Log.d(TAG, "Applying ${serverPrefs.size} preferences from server")
                            applyServerPreferences(serverPrefs)

                            // Update local timestamp to match server's
                            if (serverTimestamp != null) {
                                Log.d(TAG, "Updating local timestamp to: $serverTimestamp")
                                // From now on requests carry the server's stamp instead of the
                                // older local one, until the next tracked change replaces it.
                                syncPrefs.edit().putLong(PREF_LAST_MODIFIED, serverTimestamp).apply()
                            } else {
                                Log.e(TAG, "No preferences received from server!")
                            }
                        } else {
                            Log.e(TAG, "No preferences received from server!")
                        }
                        Log.d(TAG, "Downloaded preferences from server")
                    }
                    "upload" -> {
                        Log.d(TAG, "Uploaded preferences to server")
                    }
                    "no_change" -> {
                        Log.d(TAG, "Preferences already in sync")
                    }
                }

                // Update sync timestamp
                syncPrefs.edit().putLong(PREF_LAST_SYNC, System.currentTimeMillis()).apply()
                // The last-sync time written just above is normally later than last-modified (for
                // example modified 1000, synced 5000), so isSyncNeeded stays false until a change
                // tracked at, say, 6000.
                Result.success(true)
            } else {
                val error = result.exceptionOrNull()?.message
                Log.e(TAG, "Sync failed: $error")
                // Neither timestamp is touched on this path, so a later call retries with the same
                // local stamp.
                Result.failure(result.exceptionOrNull() ?: Exception("Unknown sync error"))
            }
        } catch (e: Exception) {
            // Exceptions are returned as a failure Result rather than thrown to the coroutine's
            // caller.
            Log.e(TAG, "Exception during sync", e)
            AppLogger.e(TAG, "Sync exception", e)
            Result.failure(e)
        }
    }

    /**
     * Collect all relevant preferences from SharedPreferences
     */
    private fun collectAllPreferences(): Map<String, Any> {
        // This key set must match the keys applyServerPreferences reads; a setting added to only
        // one of them syncs in only one direction.
        val map = mutableMapOf<String, Any>()

        // Privacy settings
        map["share_analytics"] = prefs.getBoolean("share_analytics", false)

        // Vehicle info - only included when set
        val vehicleYear = prefs.getString("vehicle_year", "")
        // Empty or unset vehicle fields are left out of the map instead of being sent as empty
        // strings.
        if (!vehicleYear.isNullOrEmpty()) {
            map["vehicle_year"] = vehicleYear
        }
        val vehicleModel = prefs.getString("vehicle_model", "")
        if (!vehicleModel.isNullOrEmpty()) {
            map["vehicle_model"] = vehicleModel
        }
        val vehicleGeneration = prefs.getString("vehicle_generation", "")
        if (!vehicleGeneration.isNullOrEmpty()) {
            map["vehicle_generation"] = vehicleGeneration
        }

        // Display settings
        map["auto_brightness"] = prefs.getBoolean("auto_brightness", false)
        // Unset display values are sent with these defaults: brightness 80 by day and 30 at night,
        // and night mode from 20:00 to 06:00.
        map["day_brightness"] = prefs.getInt("day_brightness", 80)
        map["night_brightness"] = prefs.getInt("night_brightness", 30)
        map["night_mode_enabled"] = prefs.getBoolean("night_mode_enabled", false)
        map["night_mode_start_hour"] = prefs.getInt("night_mode_start_hour", 20)
        map["night_mode_start_minute"] = prefs.getInt("night_mode_start_minute", 0)
        map["night_mode_end_hour"] = prefs.getInt("night_mode_end_hour", 6)
        map["night_mode_end_minute"] = prefs.getInt("night_mode_end_minute", 0)
        return map
    }

    /**
     * Apply preferences downloaded from server
     */
    private fun applyServerPreferences(serverPrefs: Map<String, Any>) {
        Log.d(TAG, "Applying server preferences: $serverPrefs")
        val editor = prefs.edit()

        // Privacy settings
        (serverPrefs["share_analytics"] as? Boolean)?.let {
            // An absent key or a value of the wrong type is skipped and the local setting stays as
            // it was, so a missing vehicle field does not erase a local one.
            editor.putBoolean("share_analytics", it)
            Log.d(TAG, "Applied share_analytics: $it")
        }

        // Vehicle info
        (serverPrefs["vehicle_year"] as? String)?.let { editor.putString("vehicle_year", it) }
        (serverPrefs["vehicle_model"] as? String)?.let { editor.putString("vehicle_model", it) }
        (serverPrefs["vehicle_generation"] as? String)?.let { editor.putString("vehicle_generation", it) }

        // Display settings
        (serverPrefs["auto_brightness"] as? Boolean)?.let { editor.putBoolean("auto_brightness", it) }
        (serverPrefs["day_brightness"] as? Number)?.toInt()?.let { editor.putInt("day_brightness", it) }
        (serverPrefs["night_brightness"] as? Number)?.toInt()?.let { editor.putInt("night_brightness", it) }
        (serverPrefs["night_mode_enabled"] as? Boolean)?.let { editor.putBoolean("night_mode_enabled", it) }
        (serverPrefs["night_mode_start_hour"] as? Number)?.toInt()?.let { editor.putInt("night_mode_start_hour", it) }
        (serverPrefs["night_mode_start_minute"] as? Number)?.toInt()?.let { editor.putInt("night_mode_start_minute", it) }
        (serverPrefs["night_mode_end_hour"] as? Number)?.toInt()?.let { editor.putInt("night_mode_end_hour", it) }
        (serverPrefs["night_mode_end_minute"] as? Number)?.toInt()?.let { editor.putInt("night_mode_end_minute", it) }

        // Integer settings accept any Number and go through toInt, so 80.0 or 80.7 is stored as
        // 80. All writes go through one editor and are committed together here.
        editor.apply()
        Log.d(TAG, "Applied ${serverPrefs.size} preferences from server")
    }

    /**
     * Check if a full sync is needed based on timestamps
     */
    fun isSyncNeeded(): Boolean {
        // Both reads default to 0, so after clearSyncData the test is 0 > 0 and returns false.
        val lastSync = syncPrefs.getLong(PREF_LAST_SYNC, 0)
        val lastModified = getLastModifiedTimestamp()

        // Sync needed if preferences modified since last sync
        return lastModified > lastSync
    }

    /**
     * Get last sync time
     */
    fun getLastSyncTime(): Long {
        // Returns 0 when no sync has completed or after clearSyncData.
        return syncPrefs.getLong(PREF_LAST_SYNC, 0)
    }

    /**
     * Clear all sync data
     */
    fun clearSyncData() {
        // This also drops the last-modified stamp, and the init check runs only when an instance
        // is built, so this instance reports no sync needed until a change is tracked.
        syncPrefs.edit().clear().apply()
    }

    companion object {
        /**
         * Written with the device clock on each tracked change, or with the server's timestamp
         * after a download.
         */
        private const val PREF_LAST_MODIFIED = "preferences_last_modified"
        /**
         * Written with the device clock after each successful sync.
         */
        private const val PREF_LAST_SYNC = "last_sync_time"
        private const val TAG = "PreferenceSyncManager"
    }
}
