/*
 * Installs itself as the process-wide handler for uncaught exceptions. On a crash it logs the
 * thread, exception and stack, and stores that text with a time and a running count in the
 * crash_recovery preferences. It then arms an alarm that relaunches MainActivity a few seconds
 * later and hands the exception to whichever handler was installed before it. checkCrashRecovery
 * and clearCrashState later read and wipe the same preferences file from a fresh process, so the
 * crash path and the startup path share state only through those keys.
 */
package com.example.evplayv1

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.example.evplayv1.logging.AppLogger

/**
 * Crash Handler for EVP Player
 * 
 * Features:
 * - Catches uncaught exceptions
 * - Schedules an automatic app restart
 * - Logs crash details for debugging
 */
class CrashHandler(
    private val context: Context
) : Thread.UncaughtExceptionHandler {

    companion object {
        private const val TAG = "CrashHandler"
        private const val RESTART_DELAY_MS = 3000L // 3 seconds before restart
    }

    /**
     * Captured once at construction, so it holds the handler that was the default before this
     * object was installed; the object must be built before it is passed to
     * setDefaultUncaughtExceptionHandler, or the captured value would be this handler itself.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, exception: Throwable) {
        // Each step is guarded so that a failure while logging, saving or scheduling still reaches
        // the finally block, which passes the exception on to the previous handler so the process
        // ends as usual.
        try {
            Log.e(TAG, "CRITICAL: Uncaught exception detected", exception)
            
            // Log to app logger
            AppLogger.e(TAG, "App crashed - attempting restart", exception)
            
            // Get crash details
            val crashInfo = """
                Thread: ${thread.name}
                Exception: ${exception.javaClass.simpleName}
                Message: ${exception.message}
                Stack: ${exception.stackTraceToString()}
                Time: ${System.currentTimeMillis()}
            """.trimIndent()
            
            AppLogger.e(TAG, "Crash details: $crashInfo")
            
            // Save crash state for debugging
            saveCrashState(crashInfo)
            
            // Schedule app restart
            scheduleRestart()
            
        } catch (e: Exception) {
            Log.e(TAG, "Error in crash handler", e)
        } finally {
            // Call default handler to properly terminate
            defaultHandler?.uncaughtException(thread, exception)
        }
    }

    /**
     * Save crash state to SharedPreferences for debugging
     */
    private fun saveCrashState(crashInfo: String) {
        try {
            val prefs = context.getSharedPreferences("crash_recovery", Context.MODE_PRIVATE)
            prefs.edit().apply {
                putString("last_crash", crashInfo)
                putLong("crash_time", System.currentTimeMillis())
                // The count only grows here; it returns to zero through checkCrashRecovery after a
                // quiet hour or through clearCrashState.
                putInt("crash_count", prefs.getInt("crash_count", 0) + 1)
                apply()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save crash state", e)
        }
    }

    /**
     * Schedule app restart using AlarmManager
     */
    private fun scheduleRestart() {
        try {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra("crash_recovery", true)
            }
            
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every crash, so
            // a new alarm replaces any restart alarm still pending rather than adding a second
            // one.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            
            // Example: a crash handled at wall-clock time T sets the alarm for T + 3000 ms, and
            // RTC_WAKEUP lets it fire while the device sleeps; if exact alarms are not allowed,
            // the same time goes to the inexact set(), which the system may deliver later.
            try {
                // Try exact alarm first
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + RESTART_DELAY_MS,
                    pendingIntent
                )
                Log.d(TAG, "Scheduled exact app restart in ${RESTART_DELAY_MS}ms")
            } catch (e: SecurityException) {
                // Fall back to inexact alarm if permission not granted
                Log.w(TAG, "Exact alarm not permitted, using inexact alarm", e)
                alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + RESTART_DELAY_MS,
                    pendingIntent
                )
                Log.d(TAG, "Scheduled inexact app restart in ${RESTART_DELAY_MS}ms")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to schedule restart", e)
        }
    }

    /**
     * Check if app was crashed recently
     */
    fun checkCrashRecovery(): Boolean {
        val prefs = context.getSharedPreferences("crash_recovery", Context.MODE_PRIVATE)
        val crashCount = prefs.getInt("crash_count", 0)
        // Example: with crash_time 1,800,000 ms in the past the difference is under 3,600,000, so
        // the result is whether crash_count is above zero; with no crash ever saved, crash_time
        // reads 0, the difference is large, the count is reset and false is returned.
        val lastCrashTime = prefs.getLong("crash_time", 0)
        
        // Reset counter if no crash in the last hour
        if (System.currentTimeMillis() - lastCrashTime > 3600_000) {
            prefs.edit().putInt("crash_count", 0).apply()
            return false
        }
        
        return crashCount > 0
    }
    
    /**
     * Clear crash state
     */
    fun clearCrashState() {
        context.getSharedPreferences("crash_recovery", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
