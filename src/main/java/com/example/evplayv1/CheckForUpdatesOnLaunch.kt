/*
 * Runs the launch-time update check on the IO dispatcher: it reads the installed app version and
 * stored credentials, asks the repository for an app update and then an OS update, and reports
 * each offered update through its own callback. An OS update passes three gates in order (newer
 * build, targeted build, not already installed) before it is reported. The last-check time is
 * stored only when both checks finish without an exception, and any exception is logged and
 * swallowed.
 */
package com.example.evplayv1

import com.example.evplayv1.data.UserRepository
import com.example.evplayv1.settings.UpdateInfo
import com.example.evplayv1.updater.OSUpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Check for updates on app launch
 */
suspend fun MainActivity.checkForUpdatesOnLaunch(
    context: android.content.Context,
    userRepository: UserRepository,
    onUpdateFound: (UpdateInfo) -> Unit,
    onOSUpdateFound: (OSUpdateManager.OSUpdateInfo) -> Unit
) = withContext(Dispatchers.IO) {
    try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // A missing versionName is sent to the server as the literal "Unknown".
        val currentVersion = packageInfo.versionName ?: "Unknown"

        // Get credentials
        val deviceId = userRepository.getDeviceId()
        val authToken = userRepository.getAuthToken()

        // Returning here also skips setLastUpdateCheck, so a run without a token is not recorded
        // as a check.
        if (authToken == null) {
            return@withContext // No auth token, skip update check
        }

        // Check for app updates
        val appUpdate = userRepository.checkForUpdates(
            currentVersion = currentVersion,
            deviceId = deviceId,
            token = authToken
        )

        // The callback is invoked on the IO dispatcher inside withContext, not on the caller's
        // thread.
        if (appUpdate.updateAvailable) {
            onUpdateFound(UpdateInfo(
                version = appUpdate.latestVersion,
                changelog = appUpdate.changelog,
                downloadUrl = appUpdate.downloadUrl,
                fileHash = appUpdate.fileHash,
                fileSize = appUpdate.fileSize,
                releaseDate = appUpdate.releaseDate,
                autoUpdate = appUpdate.autoUpdate,
                userTier = appUpdate.userTier,
                authToken = appUpdate.authToken,
                b2AuthToken = appUpdate.b2AuthToken
            ))
        }

        // Check for OS updates
        val osUpdateManager = OSUpdateManager(context)
        val currentOSBuild = osUpdateManager.getCurrentOSBuild()

        // This runs only after the app check, so if the app check throws, no OS check happens in
        // this run.
        val osUpdate = userRepository.checkForOSUpdates(
            currentOSBuild = currentOSBuild,
            deviceId = deviceId,
            token = authToken
        )

        if (osUpdate.updateAvailable) {
            // Build string comparison happens first
            val isNewerBuild = osUpdateManager.isNewerBuild(currentOSBuild, osUpdate.buildString)
            // The server's flag alone is not enough; the offered build must also compare as newer
            // than the running one.
            if (isNewerBuild) {
                // Check if this build is targeted for update
                val isTargeted = osUpdateManager.isCurrentBuildTargeted(
                    currentBuild = currentOSBuild,
                    targetedBuilds = osUpdate.targetedBuilds
                )
                if (isTargeted) {
                    // Check if already installed (prevent notification loop)
                    val lastInstalledBuild = osUpdateManager.getLastInstalledOSBuild()
                    // For example, if the recorded last install is build B and the server offers B
                    // again, no callback fires; with no record or a different build, it does.
                    if (lastInstalledBuild == null || lastInstalledBuild != osUpdate.buildString) {
                        onOSUpdateFound(OSUpdateManager.OSUpdateInfo(
                            version = osUpdate.latestVersion,
                            buildString = osUpdate.buildString,
                            payloadUrl = osUpdate.downloadUrl,
                            propertiesUrl = osUpdate.propertiesUrl,
                            fileSize = osUpdate.fileSize,
                            fileHash = "",
                            metadataSize = "",
                            changelog = osUpdate.changelog,
                            releaseDate = osUpdate.releaseDate
                        ))
                    }
                }
            }
        }

        // Update last check time
        userRepository.setLastUpdateCheck(System.currentTimeMillis())

    } catch (e: Exception) {
        // Errors from any step, including the repository calls, end up here, so callers see no
        // exception and get no callback.
        android.util.Log.e("MainActivity", "Update check failed on launch", e)
    }
}
