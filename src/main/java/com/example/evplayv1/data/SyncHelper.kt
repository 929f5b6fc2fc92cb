package com.example.evplayv1.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Helper class to trigger preference sync operations.
 *
 * This class provides a simple interface for components to trigger
 * a full synchronization of preferences when needed.
 */
class SyncHelper(private val context: Context) {
    /**
     * Companion state, so the 30 s limit is shared by every SyncHelper instance.
     */
    companion object {
        private const val TAG = "SyncHelper"

        // Minimum time between sync attempts
        private const val MIN_SYNC_INTERVAL = 30 * 1000L // 30 seconds in milliseconds

        // Track last sync attempt time
        private var lastSyncAttempt = 0L
    }

    private val userRepository = UserRepository(context)
    private val syncManager = PreferenceSyncManager(context, userRepository)

    /**
     * Triggers a full preference sync if enough time has passed
     * since the last attempt and user is logged in.
     *
     * @param force If true, sync will be attempted regardless of time since last attempt
     */
    fun triggerSync(force: Boolean = false) {
        // Example: last attempt 100000 ms, now 125000 ms; 25000 < 30000, so skipped unless forced.
        val currentTime = System.currentTimeMillis()

        // Check if we should skip the sync due to rate limiting
        if (!force && (currentTime - lastSyncAttempt < MIN_SYNC_INTERVAL)) {
            Log.d(TAG, "Skipping sync - too soon since last attempt")
            return
        }

        // Check if user is logged in
        if (!userRepository.isLoggedIn()) {
            // Returns before lastSyncAttempt is set, so this skip does not start the window.
            Log.d(TAG, "Skipping sync - user not logged in")
            return
        }

        // Update last sync attempt time
        lastSyncAttempt = currentTime

        // Start sync in background coroutine
        CoroutineScope(Dispatchers.IO).launch {
            // Time is stamped before this runs, so a failed sync still blocks retries for 30 s;
            // errors are only logged.
            try {
                Log.d(TAG, "Starting preference sync from SyncHelper")
                val result = syncManager.performFullSync()

                if (result.isSuccess) {
                    Log.d(TAG, "Sync completed successfully")
                } else {
                    Log.e(TAG, "Sync failed: ${result.exceptionOrNull()?.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception during sync", e)
            }
        }
    }
}
