/*
 * Starts a one-time launch effect that waits one second, reads the current user once and, only if
 * someone is logged in, syncs preferences and then runs the launch update check. Found updates are
 * written into the caller's state holders, and the matching dialog flag is set to true so the
 * dialog can be shown.
 */
package com.example.evplayv1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.example.evplayv1.settings.UpdateInfo
import com.example.evplayv1.updater.OSUpdateManager

@Composable
fun MainActivity.SyncAndCheckUpdatesOnLaunch(
    updateInfo: MutableState<UpdateInfo?>,
    showUpdateDialog: MutableState<Boolean>,
    osUpdateInfo: MutableState<OSUpdateManager.OSUpdateInfo?>,
    showOSUpdateDialog: MutableState<Boolean>
) {
        // Sync preferences and check for updates on app launch when user is already logged in
        LaunchedEffect(Unit) {
            // Wait a bit for credentials to be verified before checking user state
            kotlinx.coroutines.delay(1000)

            // The user is read only once. Because LaunchedEffect(Unit) does not restart on
            // recomposition, a login that completes after this read triggers no sync or update
            // check here.
            val currentUser = authViewModel.user.value
            android.util.Log.d("MainActivity", "App launched - checking user: ${currentUser?.email}")

            if (currentUser != null) {
                android.util.Log.d("MainActivity", "User is logged in (${currentUser.email}), starting sync and update checks")

                // Sync preferences
                checkAndSyncPreferences()

                // Check for updates
                checkForUpdatesOnLaunch(
                    context = applicationContext,
                    userRepository = userRepository,
                    onUpdateFound = {
                        updateInfo.value = it
                        showUpdateDialog.value = true
                    },
                    onOSUpdateFound = {
                        osUpdateInfo.value = it
                        showOSUpdateDialog.value = true
                    }
                )
            } else {
                android.util.Log.d("MainActivity", "No user logged in, skipping sync")
            }
        }
}
