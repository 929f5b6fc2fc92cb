package com.example.evplayv1

import android.content.Context
import android.util.Log
import com.example.evplayv1.logging.AppLogger

/**
 * Gestionnaire du mode sans échec
 */
class SafeModeManager(private val context: Context) {
    
    companion object {
        private const val TAG = "SafeModeManager"
        private const val SAFE_MODE_ENABLED_KEY = "safe_mode_enabled"
        private const val CRASH_COUNT_KEY = "crash_count"
        private const val LAST_CRASH_TIME_KEY = "last_crash_time"
        private const val MAX_CRASHES_BEFORE_SAFE_MODE = 3
        /**
         * Crashes further apart than this restart the count.
         */
        private const val CRASH_RESET_INTERVAL_MS = 5 * 60 * 1000L // 5 minutes
    }
    
    private val prefs = context.getSharedPreferences("safe_mode", Context.MODE_PRIVATE)
    
    /**
     * Vérifie si le mode sans échec doit être activé
     */
    fun checkAndEnterSafeMode(): Boolean {
        val crashCount = prefs.getInt(CRASH_COUNT_KEY, 0)
        val lastCrashTime = prefs.getLong(LAST_CRASH_TIME_KEY, 0L)
        val now = System.currentTimeMillis()
        
        // Réinitialiser le compteur si la dernière erreur est ancienne
        if (now - lastCrashTime > CRASH_RESET_INTERVAL_MS) {
            prefs.edit().putInt(CRASH_COUNT_KEY, 0).apply()
            return isSafeModeEnabled()
        }
        
        // Activer le mode sans échec si trop de crashes
        if (crashCount >= MAX_CRASHES_BEFORE_SAFE_MODE) {
            enableSafeMode()
            return true
        }
        
        return isSafeModeEnabled()
    }
    
    /**
     * Enregistre une erreur
     */
    fun recordCrash() {
        val crashCount = prefs.getInt(CRASH_COUNT_KEY, 0)
        prefs.edit().apply {
            putInt(CRASH_COUNT_KEY, crashCount + 1)
            putLong(LAST_CRASH_TIME_KEY, System.currentTimeMillis())
            apply()
        }
        Log.w(TAG, "Crash recorded. Count: ${crashCount + 1}")
        AppLogger.w(TAG, "Application crash recorded")
    }
    
    /**
     * Active le mode sans échec
     */
    private fun enableSafeMode() {
        prefs.edit().putBoolean(SAFE_MODE_ENABLED_KEY, true).apply()
        Log.w(TAG, "Safe mode enabled due to repeated crashes")
        AppLogger.w(TAG, "Application entered safe mode")
    }
    
    /**
     * Désactive le mode sans échec
     */
    fun disableSafeMode() {
        // Only the count is reset; the last crash time stays.
        prefs.edit().apply {
            putBoolean(SAFE_MODE_ENABLED_KEY, false)
            putInt(CRASH_COUNT_KEY, 0)
            apply()
        }
        Log.i(TAG, "Safe mode disabled")
        AppLogger.i(TAG, "Application exited safe mode")
    }
    
    /**
     * Vérifie si le mode sans échec est activé
     */
    fun isSafeModeEnabled(): Boolean {
        return prefs.getBoolean(SAFE_MODE_ENABLED_KEY, false)
    }
    
    /**
     * Obtient les restrictions du mode sans échec
     */
    fun getSafeModeRestrictions(): SafeModeRestrictions {
        // Always the same all-true set, whether or not safe mode is enabled.
        return SafeModeRestrictions(
            disableAutoUpdates = true,
            disableBackgroundSync = true,
            disableCanBus = true,
            disableGPIO = true,
            basicUIOnly = true
        )
    }
}
