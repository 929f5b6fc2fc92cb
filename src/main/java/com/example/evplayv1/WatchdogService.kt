/*
 * Keeps MainActivity alive with a check that repeats every 30 seconds on the main looper. The
 * check restarts the activity when it is not the top activity of any of ten running tasks, or when
 * the last heartbeat is more than two minutes old. heartbeat() stores the current time in a
 * companion field that the check compares against. onStartCommand starts or replaces the loop, and
 * onDestroy removes the pending callback.
 */
package com.example.evplayv1

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

class WatchdogService : Service() {
    companion object {
        private const val TAG = "WatchdogService"
        private const val CHECK_INTERVAL_MS = 30000L // Check every 30 seconds
        private const val MAIN_ACTIVITY_TIMEOUT_MS = 120000L // 2 minutes timeout
        
        /**
         * Process-wide through the companion; 0 means no heartbeat yet, which turns the timeout
         * branch off until the first heartbeat.
         */
        private var lastMainActivityHeartbeat = 0L
        
        fun heartbeat() {
            lastMainActivityHeartbeat = System.currentTimeMillis()
        }
    }
    
    /**
     * Bound to the main looper, so checks and restart attempts run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var watchdogRunnable: Runnable? = null
    
    override fun onBind(intent: Intent?): IBinder? = null
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Watchdog service started")
        com.example.evplayv1.logging.AppLogger.d(TAG, "Watchdog monitoring started")
        
        startWatchdog()
        // START_STICKY has the system recreate a killed service, which calls onStartCommand again
        // and restarts the loop.
        return START_STICKY
    }
    
    private fun startWatchdog() {
        // A second start command replaces the running check instead of adding another.
        watchdogRunnable?.let { handler.removeCallbacks(it) }
        watchdogRunnable = object : Runnable {
            override fun run() {
                checkMainActivity()
                // The next check is scheduled only after the current one finishes, so the 30
                // seconds count from the end of each check.
                handler.postDelayed(this, CHECK_INTERVAL_MS)
            }
        }
        
        handler.post(watchdogRunnable!!)
    }
    
    private fun checkMainActivity() {
        try {
            val currentTime = System.currentTimeMillis()
            
            // Check if MainActivity is running by checking if it's in foreground or if heartbeat is valid
            val isMainActivityRunning = isMainActivityRunning()
            
            if (!isMainActivityRunning) {
                Log.w(TAG, "MainActivity not found - attempting restart")
                com.example.evplayv1.logging.AppLogger.w(TAG, "Main activity not running, restarting app")
                restartMainActivity()
            } else if (lastMainActivityHeartbeat > 0 && 
                      (currentTime - lastMainActivityHeartbeat) > MAIN_ACTIVITY_TIMEOUT_MS) {
                // Example: a heartbeat at t and a check at t+150 s gives 150000 > 120000, so a
                // restart; a check at t+90 s passes.
                Log.w(TAG, "MainActivity heartbeat timeout - restarting")
                com.example.evplayv1.logging.AppLogger.w(TAG, "Main activity heartbeat timeout, restarting")
                restartMainActivity()
            } else {
                Log.d(TAG, "Watchdog check passed")
            }
        } catch (e: Exception) {
            // Catching here means run() still reposts the next check after a failure.
            Log.e(TAG, "Watchdog check failed", e)
            com.example.evplayv1.logging.AppLogger.e(TAG, "Watchdog error", e)
        }
    }
    
    private fun isMainActivityRunning(): Boolean {
        return try {
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Looks at up to ten tasks and needs an exact class-name match on a task's top
            // activity.
            val runningTasks = activityManager.getRunningTasks(10)
            
            runningTasks.any { task ->
                task.topActivity?.className == "com.example.evplayv1.MainActivity"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check if MainActivity is running", e)
            true // Assume it's running to avoid false restarts
        }
    }
    
    private fun restartMainActivity() {
        try {
            val intent = Intent(this, MainActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a Service context; CLEAR_TOP closes
                // activities above an existing MainActivity in its task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or 
                       Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("watchdog_restart", true)
            }
            startActivity(intent)
            Log.d(TAG, "MainActivity restart initiated")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restart MainActivity", e)
            com.example.evplayv1.logging.AppLogger.e(TAG, "Failed to restart main activity", e)
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Without this the main-looper handler would keep running checks after the service is
        // destroyed.
        watchdogRunnable?.let { handler.removeCallbacks(it) }
        Log.d(TAG, "Watchdog service stopped")
    }
}
