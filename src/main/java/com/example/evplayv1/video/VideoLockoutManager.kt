package com.example.evplayv1.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.example.evplayv1.GPIOManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Manages video playback lockout when vehicle is not in Park
 * Uses source switching approach to block video when shouldBlockVideo is true
 */
class VideoLockoutManager(
    private val context: Context,
    private val blacklistManager: VideoBlacklistManager? = null
) {

    companion object {
        private const val TAG = "VideoLockoutManager"
        private const val CHECK_INTERVAL_MS = 500L // Check every 500ms
    }

    private val windowManager: WindowManager =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    
    private var overlayView: View? = null
    private var isOverlayShowing = false
    @Volatile private var shouldBlockVideo = false
    @Volatile private var blockReason = ""
    private val activeCodecs = ConcurrentHashMap<String, Long>()
    @Volatile private var isMonitoring = false
    private val monitorScope = CoroutineScope(Dispatchers.IO)
    
    @Volatile private var lastSwitchTime = 0L
    private var lastVideoState = false
    private var lastHealthLogTime = 0L
    private val LOCKOUT_CHECK_DELAY = 10000L // 10 seconds in milliseconds
    private val videoDetector = VideoDetector(context, blacklistManager)
    
    init {
        // Create overlay view
        createOverlayView()
    }
    
    private fun createOverlayView() {
        overlayView = View(context).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
        }
    }
    
    /**
     * Update lockout state
     */
    fun updateLockoutState(shouldBlock: Boolean, reason: String) {
        Log.d(TAG, "updateLockoutState called: shouldBlock=$shouldBlock, reason=$reason")
        // blockReason changes only with the flag, so a new reason with the same shouldBlock keeps
        // the old text in the toast.
        if (shouldBlockVideo != shouldBlock) {
            Log.i(TAG, "Video lockout state changed: $shouldBlockVideo -> $shouldBlock (reason: $reason)")
            shouldBlockVideo = shouldBlock
            blockReason = reason
            
            // Always start monitoring - just don't block in Park
            if (!isMonitoring) {
                Log.d(TAG, "Starting monitoring (will monitor but not block in Park)")
                startMonitoring()
            }
            
            // Reset the timer when blocking is lifted
            if (!shouldBlock) {
                // Clearing the timestamp lets the next block switch on its first detection instead
                // of waiting out the old delay.
                lastSwitchTime = 0L
            }
        } else {
            Log.d(TAG, "No state change needed - already shouldBlock=$shouldBlock")
            // Ensure monitor is running even if state didn't change
            if (!isMonitoring) {
                Log.w(TAG, "Monitoring not running - starting it")
                startMonitoring()
            }
        }
    }
    
    private fun startMonitoring() {
        if (isMonitoring) {
            Log.d(TAG, "Already monitoring, skipping...")
            return // Already monitoring
        }
        
        // Set before launching so a second call cannot start a second loop.
        isMonitoring = true
        Log.i(TAG, "Starting video app monitoring")
        
        monitorScope.launch {
            var consecutiveErrors = 0
            Log.d(TAG, "Monitor coroutine started")
            while (isMonitoring && isActive) {
                try {
                    val hasActiveVideo = checkForActiveVideo()
                    
                    // Log monitor health every 60 seconds
                    val now = System.currentTimeMillis()
                    // True only in the first 500 ms of each wall-clock minute. Ticks are at least
                    // 500 ms apart, so this logs at most once a minute and can miss a minute when
                    // the ticks drift past the window.
                    if (now % 60000 < CHECK_INTERVAL_MS) {
                        Log.d(TAG, "Monitor alive: hasActiveVideo=$hasActiveVideo, shouldBlockVideo=$shouldBlockVideo")
                    }
                    
                    // Log while video is playing
                    if (hasActiveVideo) {
                        Log.d(TAG, "Video playing detected - shouldBlock: $shouldBlockVideo")
                    }
                    
                    // If video is playing AND we should block video (not in Park), switch source
                    if (hasActiveVideo && shouldBlockVideo) {
                        val timeSinceLastSwitch = now - lastSwitchTime
                        
                        // Switches at once on the first detection after blocking starts, then at
                        // most once per LOCKOUT_CHECK_DELAY while video keeps playing. With a
                        // switch at t=0 and 500 ms ticks, the checks up to 9500 ms are skipped and
                        // the next switch comes at the first tick at or after 10000 ms.
                        if (lastSwitchTime == 0L || timeSinceLastSwitch >= LOCKOUT_CHECK_DELAY) {
                            Log.i(TAG, "Video detected while not in Park - switching to vehicle source")
                            switchToVehicleSource()
                            lastSwitchTime = now
                        } else {
                            Log.d(TAG, "Skipping switch - only ${timeSinceLastSwitch}ms since last switch")
                        }
                    }
                    
                    consecutiveErrors = 0 // Reset error counter
                } catch (e: Exception) {
                    consecutiveErrors++
                    Log.e(TAG, "Error in monitoring loop (count: $consecutiveErrors)", e)
                    // If we get too many errors, back off for 5 seconds
                    if (consecutiveErrors >= 5) {
                        Log.e(TAG, "Too many errors, restarting monitor in 5 seconds")
                        delay(5000)
                        consecutiveErrors = 0
                    }
                }
                
                delay(CHECK_INTERVAL_MS)
            }
            
            Log.d(TAG, "Monitoring loop ended - isMonitoring=$isMonitoring, isActive=$isActive")
            // If we exited the loop but monitoring should be active, restart it
            if (isMonitoring) {
                Log.w(TAG, "Monitor ended unexpectedly, restarting in 2 seconds")
                delay(2000)
                // Cleared first so the already-running guard in startMonitoring does not return
                // early.
                isMonitoring = false
                startMonitoring()
            }
        }
    }
    
    private fun stopMonitoring() {
        Log.i(TAG, "Stopping video app monitoring")
        isMonitoring = false
    }
    
    private fun checkForActiveVideo(): Boolean {
        return try {
            val isPlaying = videoDetector.isVideoPlaying()
            
            // Log state changes
            val now = System.currentTimeMillis()
            if (isPlaying != lastVideoState) {
                Log.i(TAG, "Video state changed: $lastVideoState -> $isPlaying")
                lastVideoState = isPlaying
            }
            
            // Log health status every 30 seconds
            if (now - lastHealthLogTime > 30000) {
                Log.d(TAG, "Monitor health check - isPlaying: $isPlaying, shouldBlock: $shouldBlockVideo, isMonitoring: $isMonitoring")
                lastHealthLogTime = now
            }
            
            return isPlaying
        } catch (e: Exception) {
            Log.e(TAG, "Error checking for video decoders", e)
            // A detector failure counts as no video, so it never triggers a switch.
            false
        }
    }
    
    /**
     * Switch to vehicle video source to block video playback
     */
    private fun switchToVehicleSource() {
        try {
            GPIOManager.forceVehicleSource()
            
            // Show feedback to user
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    context, 
                    "Switched to vehicle: $blockReason", 
                    Toast.LENGTH_LONG
                ).show()
            }
            
            lastSwitchTime = System.currentTimeMillis()
        } catch (e: Exception) {
            Log.e(TAG, "Error switching to vehicle source", e)
        }
    }
    
    /**
     * Reset the lockout timer
     */
    fun resetLockoutTimer() {
        Log.d(TAG, "Resetting lockout timer - will check again in 10 seconds")
        // Stamping now, not 0, holds off the next switch for a full LOCKOUT_CHECK_DELAY after this
        // call.
        lastSwitchTime = System.currentTimeMillis()
    }
    
    /**
     * Show overlay (disabled - using source switching approach instead)
     */
    private fun showOverlay() {
        // No longer using overlay - instead switching sources when video detected
        Log.d(TAG, "Overlay disabled - using source switch approach")
    }
    
    /**
     * Hide overlay (disabled - using source switching approach instead)
     */
    private fun hideOverlay() {
        // No overlay to hide
    }
    
    /**
     * Clean up resources
     */
    fun destroy() {
        stopMonitoring()
        hideOverlay()
        // Cancelling ends the loop even inside a delay, while stopMonitoring alone ends it only at
        // the next check. A cancelled scope never runs new launches, so monitoring cannot restart
        // after this.
        monitorScope.cancel()
    }
}
