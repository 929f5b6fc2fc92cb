package com.example.evplayv1.video

import android.app.ActivityManager
import android.content.Context
import android.media.AudioManager
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Decides whether a listed video app is playing by combining window and activity dumps, run
 * through "su", with the audio manager's music state.
 */
class VideoDetector(
    private val context: Context,
    private val blacklistManager: VideoBlacklistManager? = null
) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    @Suppress("UNUSED_PARAMETER")
    private val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    private var lastFoundApps = emptySet<String>()

    companion object {
        private const val TAG = "VideoDetector"

        // Fallback hardcoded list (used if blacklist manager not available)
        private val DEFAULT_VIDEO_APPS = setOf(
            "com.netflix.mediaclient",
            "com.amazon.avod.thirdpartyclient",
            "com.disney.disneyplus",
            "com.google.android.youtube",
            "com.hulu.plus",
            "com.hbo.hbonow",
            "org.videolan.vlc",
            "com.mxtech.videoplayer.ad",
            "com.mxtech.videoplayer.pro",
            "com.google.android.videos",
            "com.android.gallery3d"
        )
    }

    /**
     * Read again on every access, so blacklist changes apply without a new detector; uses the
     * built-in set when there is no manager or it returns null.
     */
    private val VIDEO_APPS: Set<String>
        get() = blacklistManager?.getBlacklistedPackages() ?: DEFAULT_VIDEO_APPS

    fun isVideoPlaying(): Boolean {
        // Check if in PIP mode and a video app is running
        val pipApp = getPipApp()
        // A listed app in PIP counts as playing even when no audio is active.
        if (pipApp != null && VIDEO_APPS.contains(pipApp)) {
            Log.d(TAG, "PIP mode detected with video app: $pipApp")
            return true
        }

        // Scan running video apps (only logs changes; the result is not used)
        @Suppress("UNUSED_VARIABLE")
        val appRunning = isVideoAppRunning()
        // Reports audio from any app, so it is not tied to the foreground app.
        val mediaPlaying = audioManager.isMusicActive

        // Check what app is in foreground
        val foregroundApp = getForegroundApp()

        // Check blacklist first (if available)
        val isBlacklisted = foregroundApp != null && (
            VIDEO_APPS.contains(foregroundApp) ||
            (blacklistManager != null && blacklistManager.isVideoApp(foregroundApp))
        )

        // With no known foreground app, or one outside the list, the result is false even if audio
        // is playing.
        if (foregroundApp == null || !isBlacklisted) {
            return false
        }

        // Video app in foreground AND media playing = video IS playing!
        // Just need a video app in foreground with audio playing
        if (mediaPlaying) {
            Log.i(TAG, "VIDEO PLAYING DETECTED: $foregroundApp with media playing")
            return true
        }

        return false
    }

    private fun isVideoAppRunning(): Boolean {
        return try {
            // Needs root; if su fails to start, the exception yields false.
            val process = Runtime.getRuntime().exec(arrayOf("su", "0", "ps", "-A"))
            val reader = BufferedReader(InputStreamReader(process.inputStream))

            var found = false
            val foundApps = mutableSetOf<String>()

            // Matching is by substring, so a listed name found inside a longer package name also
            // counts.
            reader.forEachLine { line ->
                VIDEO_APPS.forEach { app ->
                    if (line.contains(app) && !foundApps.contains(app)) {
                        foundApps.add(app)
                        found = true
                    }
                }
            }

            // Only log when list changes
            if (foundApps != lastFoundApps) {
                if (foundApps.isNotEmpty()) {
                    Log.v(TAG, "Running video apps: ${foundApps.joinToString(", ")}")
                } else {
                    Log.v(TAG, "No video apps running")
                }
                // Stored as a copy so later scans compare against a fixed snapshot.
                lastFoundApps = foundApps.toSet()
            }

            process.waitFor()
            process.destroy()
            found
        } catch (e: Exception) {
            Log.e(TAG, "Error checking video app processes", e)
            false
        }
    }

    private fun getPipApp(): String? {
        return try {
            // Check if any window is in PIP mode
            val process = Runtime.getRuntime().exec(arrayOf("su", "0", "dumpsys", "window", "windows"))
            // Output is read to the end before waitFor, so the process cannot stall on a full
            // pipe.
            val output = BufferedReader(InputStreamReader(process.inputStream)).readText()
            process.waitFor()
            process.destroy()

            // Look for windows with =pinned (PIP mode)
            if (output.contains("=pinned")) {
                Log.d(TAG, "PIP window detected")

                // Find the context before "=pinned"
                val pipIndex = output.indexOf("=pinned")
                // Only the first "=pinned" occurrence is inspected.
                if (pipIndex > 0) {
                    val contextSize = 2000
                    // Searches at most 2000 characters before the marker; a window entry further
                    // back is not seen.
                    val startIndex = maxOf(0, pipIndex - contextSize)
                    val context = output.substring(startIndex, pipIndex)

                    // Find the LAST "A=" before pinned
                    val pattern = """A=\d+:(com\.[^\s]+)""".toRegex()
                    val lastMatch = pattern.findAll(context).lastOrNull()

                    if (lastMatch != null) {
                        var pipPackage = lastMatch.groupValues[1]
                        // Truncate at .ThirdParty or .Main if present
                        pipPackage = pipPackage.substringBefore(".ThirdParty")
                        pipPackage = pipPackage.substringBefore(".Main")
                        pipPackage = pipPackage.substringBefore(" ")  // Stop at space
                        pipPackage = pipPackage.trim()  // Remove whitespace
                        Log.d(TAG, "PIP app found: $pipPackage")
                        return pipPackage
                    }

                    // Fallback: Look for any window with our video app packages
                    for (video_app in VIDEO_APPS) {
                        // "u0" limits the match to windows of user 0.
                        if (output.contains("u0 $video_app/")) {
                            Log.d(TAG, "PIP app found via window search: $video_app")
                            return video_app
                        }
                    }
                }
            }
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error checking PIP mode", e)
            null
        }
    }

    private fun getForegroundApp(): String? {
        return try {
            // Get ALL windows - not just current focus, to catch PIP/gallery windows
            val process = Runtime.getRuntime().exec(arrayOf("su", "0", "dumpsys", "window", "windows"))
            val output = BufferedReader(InputStreamReader(process.inputStream)).readText()
            process.waitFor()
            process.destroy()

            // PRIORITY 1: Check mCurrentFocus first - this is what's ACTUALLY in foreground
            val focusPattern = """mCurrentFocus=Window\{[^}]+ u0 ([^/\s]+)/""".toRegex()
            focusPattern.find(output)?.let {
                val app = it.groupValues[1]
                // Return current focus app regardless - it's what user is actually interacting with
                return app
            }

            // PRIORITY 2: Check imeLayeringTarget (keyboard target)
            val imePattern = """imeLayeringTarget[^\n]*Window\{[^}]+u0 ([^/\s]+)/""".toRegex()
            imePattern.find(output)?.let {
                val app = it.groupValues[1]
                return app
            }

            // PRIORITY 3: Look for any video app window
            VIDEO_APPS.forEach { video_app ->
                if (output.contains(video_app)) {
                    // The package name goes into the regex unescaped, so its dots match any
                    // character.
                    val appPattern = """Window\{[^}]+u0 ($video_app)/""".toRegex()
                    appPattern.find(output)?.let {
                        val app = it.groupValues[1]
                        return app
                    }
                }
            }

            // PRIORITY 4: Fallback to activity check
            val activityProcess = Runtime.getRuntime().exec(arrayOf("su", "0", "dumpsys", "activity", "activities"))
            val activityOutput = BufferedReader(InputStreamReader(activityProcess.inputStream)).readText()
            activityProcess.waitFor()
            activityProcess.destroy()

            val resumedPattern = """mResumedActivity: ActivityRecord\{[^}]+u0 ([^/\s]+)/[^}]+\}""".toRegex()
            resumedPattern.find(activityOutput)?.let {
                val app = it.groupValues[1]
                return app
            }

            val focusedPattern = """mFocusedApp=.*?ActivityRecord\{[^}]+u0 ([^/\s]+)/""".toRegex()
            focusedPattern.find(activityOutput)?.let {
                val app = it.groupValues[1]
                return app
            }

            VIDEO_APPS.forEach { video_app ->
                if (activityOutput.contains(video_app)) {
                    // Only a listed app's record marked state=RESUMED is returned.
                    val appPattern = """ActivityRecord\{[^}]+u0 ($video_app)/[^}]+state=RESUMED""".toRegex()
                    appPattern.find(activityOutput)?.let {
                        val app = it.groupValues[1]
                        return app
                    }
                }
            }

            null
        } catch (e: Exception) {
            Log.e(TAG, "Error getting foreground app", e)
            null
        }
    }
}
