/*
 * Shows the authentication flow while the auth view model's user is null, and the main screen once
 * a user is present. On first composition it schedules update checks and runs a launch-time check.
 * That check's callbacks store the app or OS update it finds and raise the matching dialog.
 * Accepting a dialog copies its info into pending state that MainScreen receives with flags to
 * open the update screen and start the install. MainScreen's last callback clears that state.
 */
package com.example.evplayv1

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.example.evplayv1.settings.UpdateInfo
import com.example.evplayv1.updater.OSUpdateManager

@Composable
fun MainActivity.MainActivityContent() {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        val currentUserState = authViewModel.user.collectAsState()
        // The dialog flags use rememberSaveable but the infos use plain remember, so after
        // recreation a flag can be true while its info is null; the null checks below then keep
        // the dialog hidden.
        var showUpdateDialog by rememberSaveable { mutableStateOf(false) }
        var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
        var showOSUpdateDialog by rememberSaveable { mutableStateOf(false) }
        var osUpdateInfo by remember { mutableStateOf<OSUpdateManager.OSUpdateInfo?>(null) }

        // Keyed on Unit, so this runs once when the composable enters composition and is not rerun
        // by recomposition.
        LaunchedEffect(Unit) {
            scheduleUpdateChecks()
        }
        // The dialog state is held outside the logged-in branch, so an update found before login
        // stays pending and its dialog appears once a user is present.
        LaunchedEffect(Unit) {
            checkForUpdatesOnLaunch(
                context = this@MainActivityContent, userRepository = userRepository,
                onUpdateFound = { info ->
                    updateInfo = info
                    showUpdateDialog = true
                },
                onOSUpdateFound = { info ->
                    osUpdateInfo = info
                    showOSUpdateDialog = true
                }
            )
        }

        if (currentUserState.value != null) {
            // Remembered inside the logged-in branch, so these reset whenever the user becomes
            // null and start fresh on the next login.
            var showUpdateScreen by remember { mutableStateOf(false) }
            var autoStartInstall by remember { mutableStateOf(false) }
            var pendingUpdateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
            var autoStartOSInstall by remember { mutableStateOf(false) }
            var pendingOSUpdateInfo by remember { mutableStateOf<OSUpdateManager.OSUpdateInfo?>(null) }

            MainScreen(
                authViewModel,
                showUpdateScreen,
                autoStartInstall,
                pendingUpdateInfo,
                autoStartOSInstall,
                pendingOSUpdateInfo,
                {
                    // Clearing every pending value stops the update screen from reopening or
                    // restarting an install on a later recomposition.
                    showUpdateScreen = false
                    autoStartInstall = false
                    pendingUpdateInfo = null
                    autoStartOSInstall = false
                    pendingOSUpdateInfo = null
                }
            )

            // The `!!` below relies on this null check within the same composition.
            if (showUpdateDialog && updateInfo != null) {
                UpdateAvailableOnLaunchDialog(
                    updateInfo = updateInfo!!,
                    onNavigateToUpdates = {
                        showUpdateDialog = false
                        pendingUpdateInfo = updateInfo
                        showUpdateScreen = true
                        autoStartInstall = true
                    },
                    onDismiss = {
                        showUpdateDialog = false
                    }
                )
            }

            // Both dialogs can show together; each sets only its own auto-start flag but shares
            // showUpdateScreen.
            if (showOSUpdateDialog && osUpdateInfo != null) {
                OSUpdateAvailableOnLaunchDialog(
                    updateInfo = osUpdateInfo!!,
                    onNavigateToUpdates = {
                        showOSUpdateDialog = false
                        pendingOSUpdateInfo = osUpdateInfo
                        showUpdateScreen = true
                        autoStartOSInstall = true
                    },
                    onDismiss = {
                        showOSUpdateDialog = false
                    }
                )
            }
        } else {
            AuthNavigation(authViewModel)
        }
    }
}
