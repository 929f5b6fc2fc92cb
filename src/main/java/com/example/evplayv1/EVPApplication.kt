package com.example.evplayv1

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.example.evplayv1.data.PreferenceSyncManager
import com.example.evplayv1.data.UserRepository
import com.example.evplayv1.logging.AppLogger

/**
 * ═══════════════════════════════════════════════════════════════
 * EVP APPLICATION CLASS
 * ═══════════════════════════════════════════════════════════════
 * 
 * Application-scoped singleton for managing shared resources:
 * - UserRepository (single instance across entire app)
 * - Global state management
 * - Application lifecycle callbacks
 */
class EVPApplication : Application() {

    companion object {
        private const val TAG = "EVPApplication"
        private const val PREFS_NAME = "EVPPrefs"
        
        // These will be initialized in onCreate()
        lateinit var userRepository: UserRepository
            private set
        
        lateinit var syncManager: PreferenceSyncManager
            private set
        
        private lateinit var crashHandler: CrashHandler
        private lateinit var dataIntegrityChecker: DataIntegrityChecker
    }
    
    private lateinit var prefs: SharedPreferences

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "EVP Application starting")
        
        // Initialize crash handler FIRST
        crashHandler = CrashHandler(this)
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        
        // Initialize data integrity checker
        dataIntegrityChecker = DataIntegrityChecker(this)
        val dataValid = dataIntegrityChecker.validateAndRepairAppData()
        if (!dataValid) {
            Log.w(TAG, "Data integrity issues were found and repaired")
        }
        
        // Initialize app-scoped SharedPreferences
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // Initialize repositories with error handling
        val reposInitialized = initializeRepositories()
        if (!reposInitialized) {
            Log.e(TAG, "Failed to initialize repositories - entering safe mode")
            AppLogger.e(TAG, "Application entered safe mode due to initialization failure")
        }
        
        // Start watchdog service
        try {
            startService(Intent(this, WatchdogService::class.java))
            Log.d(TAG, "Watchdog service started")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start watchdog service", e)
        }
        
        // Check if app recovered from crash
        if (crashHandler.checkCrashRecovery()) {
            Log.w(TAG, "App started after crash recovery")
            AppLogger.w(TAG, "Application restarted after crash")
        }
    }
    
    /**
     * Initialize repositories with error handling
     */
    private fun initializeRepositories(): Boolean {
        return try {
            // Initialize UserRepository (singleton across entire app)
            userRepository = UserRepository(this)
            
            // Initialize PreferenceSyncManager
            syncManager = PreferenceSyncManager(this, userRepository)
            
            // Wire up the circular dependency
            userRepository.setSyncManager(syncManager)
            
            Log.d(TAG, "Repositories initialized successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize repositories", e)
            AppLogger.e(TAG, "Failed to initialize repositories", e)
            false
        }
    }

    /**
     * Called when user logs in
     * Clears crash state
     */
    fun onUserLogin() {
        Log.d(TAG, "User logged in")
        // Clear any old crash recovery state
        crashHandler.clearCrashState()
    }
    
    /**
     * Called when user logs out
     * Clears sync data
     */
    fun onUserLogout() {
        syncManager.clearSyncData()
        Log.d(TAG, "User logged out, sync data cleared")
    }
    
    /**
     * Report healthy state to watchdog
     */
    fun reportHealthy() {
        WatchdogService.heartbeat()
    }
}
