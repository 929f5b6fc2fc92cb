/*
 * Picks which single screen fills the main scaffold body on each composition by reading shared
 * MutableState holders, and a chosen settings detail page takes priority over everything else.
 * With no detail chosen, the updates page wins if either the internal flag or the caller's
 * shouldShowUpdateScreen is set, then the settings list if showSettingsState is true, otherwise
 * the status screen. Child screens navigate only by writing those same state holders, so Compose
 * recomposes invoke and the next branch is chosen. Update info and auto-start flags from the
 * caller are merged with update info that the status screen stores internally.
 */
package com.example.evplayv1

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.example.evplayv1.settings.AutoSwitchContent
import com.example.evplayv1.settings.DisplaySettingsContent
import com.example.evplayv1.settings.DisplaySettingsType
import com.example.evplayv1.settings.SendLogsContent
import com.example.evplayv1.settings.SettingsDetailContent
import com.example.evplayv1.settings.SettingsDetailType
import com.example.evplayv1.settings.UpdateInfo
import com.example.evplayv1.settings.UpdatesContent
import com.example.evplayv1.settings.VoiceControlContent
import com.example.evplayv1.ui.auth.AuthViewModel
import com.example.evplayv1.updater.OSUpdateManager

/**
 * Scaffold content of the main screen: shows a settings detail page, the updates page,
 * the settings list or the status screen, depending on the navigation state.
 */
internal class MainScreenBody(
    private val viewModel: AuthViewModel,
    private val activity: MainActivity,
    private val shouldShowUpdateScreen: Boolean,
    private val onUpdateScreenShown: () -> Unit,
    private val shouldAutoStartInstall: Boolean,
    private val pendingUpdateInfo: UpdateInfo?,
    private val shouldAutoStartOSInstall: Boolean,
    private val pendingOSUpdateInfo: OSUpdateManager.OSUpdateInfo?,
    private val settingsDetailTypeState: MutableState<SettingsDetailType?>,
    private val showUpdateScreenInternalState: MutableState<Boolean>,
    private val internalAppUpdateInfoState: MutableState<UpdateInfo?>,
    private val internalOSUpdateInfoState: MutableState<OSUpdateManager.OSUpdateInfo?>,
    private val showSettingsState: MutableState<Boolean>,
) {
    /**
     * As an operator invoke, the instance is called like a composable function, for example
     * body(paddingValues); the same paddingValues is applied as padding to whichever screen is
     * shown.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Reading the state here subscribes this composition to it, so setting it to a detail
        // type, or back to null, switches pages.
        when (val settingsDetailType = settingsDetailTypeState.value) {
            null -> {
                // The internal flag is set by the status screen and the parameter comes from the
                // caller; either one alone is enough to show the updates page.
                val showUpdateScreen =
                    showUpdateScreenInternalState.value || shouldShowUpdateScreen

                if (showUpdateScreen) {
                    // Caller values win over internal ones: pendingUpdateInfo is used when
                    // non-null, otherwise the stored one. Each auto-start argument is true when
                    // the caller asks for it or when internal info is present, so with
                    // shouldAutoStartInstall false and app info stored by the status screen, true
                    // is still passed for the app install.
                    UpdatesContent(
                        viewModel,
                        activity.userRepository,
                        Modifier.padding(paddingValues),
                        {
                            // Both lambdas passed here reset all three internal states, which
                            // drops back to settings or status unless shouldShowUpdateScreen is
                            // still true; that flag is not cleared here, only reported through
                            // onUpdateScreenShown.
                            showUpdateScreenInternalState.value = false
                            internalAppUpdateInfoState.value = null
                            internalOSUpdateInfoState.value = null
                            onUpdateScreenShown()
                        },
                        shouldAutoStartInstall || internalAppUpdateInfoState.value != null,
                        pendingUpdateInfo ?: internalAppUpdateInfoState.value,
                        shouldAutoStartOSInstall || internalOSUpdateInfoState.value != null,
                        pendingOSUpdateInfo ?: internalOSUpdateInfoState.value,
                        {
                            showUpdateScreenInternalState.value = false
                            internalAppUpdateInfoState.value = null
                            internalOSUpdateInfoState.value = null
                            onUpdateScreenShown()
                        },
                        false
                    )
                } else {
                    // The settings list navigates forward by setting the detail type and back by
                    // clearing this flag, which returns to the status screen.
                    if (showSettingsState.value) {
                        SettingsScreen(
                            modifier = Modifier.padding(paddingValues), viewModel = viewModel, userRepository = activity.userRepository,
                            onNavigateToDetail = { detailType -> settingsDetailTypeState.value = detailType },
                            onNavigateBack = { showSettingsState.value = false }
                        )
                    } else {
                        // Navigating to updates stores both infos and raises the flag in one
                        // callback; either info may be null, so (appInfo, null) passes true for
                        // the app auto-start argument but leaves the OS one to
                        // shouldAutoStartOSInstall.
                        StatusScreen(
                            modifier = Modifier.padding(paddingValues),
                            onNavigateToUpdates = { appUpdate, osUpdate ->
                                internalAppUpdateInfoState.value = appUpdate
                                internalOSUpdateInfoState.value = osUpdate
                                showUpdateScreenInternalState.value = true
                            },
                            onNavigateToSettings = {
                                showSettingsState.value = true
                            },
                            requestLocationPermissionLauncher = activity.requestLocationPermissionLauncher,
                            userRepository = activity.userRepository,
                            viewModel = viewModel
                        )
                    }
                }
            }

            else -> {
                // Every back action in these branches sets the detail type to null, which returns
                // to whatever the null branch then selects, normally the settings list, since
                // nothing here clears showSettingsState.
                when (settingsDetailType) {
                    // These four types share one generic detail screen that receives the type
                    // itself to decide its content.
                    SettingsDetailType.EMAIL,
                    SettingsDetailType.VEHICLE,
                    SettingsDetailType.ANALYTICS,
                    SettingsDetailType.TOUCHSCREEN -> {
                        SettingsDetailContent(
                            settingsType = settingsDetailType,
                            viewModel = viewModel,
                            modifier = Modifier.padding(paddingValues),
                            onBackClick = { settingsDetailTypeState.value = null }
                        )
                    }

                    // Both display types reuse DisplaySettingsContent and differ only in the
                    // DisplaySettingsType passed.
                    SettingsDetailType.DISPLAY_AUTO_BRIGHTNESS -> {
                        DisplaySettingsContent(
                            viewModel = viewModel, userRepository = activity.userRepository,
                            modifier = Modifier.padding(paddingValues), onBackClick = { settingsDetailTypeState.value = null },
                            displaySettingsType = DisplaySettingsType.AUTO_BRIGHTNESS
                        )
                    }

                    SettingsDetailType.DISPLAY_NIGHT_MODE -> {
                        DisplaySettingsContent(
                            viewModel = viewModel, userRepository = activity.userRepository,
                            modifier = Modifier.padding(paddingValues), onBackClick = { settingsDetailTypeState.value = null },
                            displaySettingsType = DisplaySettingsType.NIGHT_MODE
                        )
                    }

                    // The voice control page gets no view model or repository, only padding and
                    // the back action.
                    SettingsDetailType.VOICE_CONTROL_MOUSE_MOVE -> {
                        VoiceControlContent(
                            modifier = Modifier.padding(paddingValues),
                            onBackClick = { settingsDetailTypeState.value = null }
                        )
                    }

                    SettingsDetailType.SEND_LOGS -> {
                        SendLogsContent(
                            viewModel = viewModel, userRepository = activity.userRepository,
                            modifier = Modifier.padding(paddingValues), onBackClick = { settingsDetailTypeState.value = null }
                        )
                    }

                    // Auto switch is the only detail page that receives the activity's location
                    // permission launcher, the same one the status screen is given.
                    SettingsDetailType.AUTO_SWITCH -> {
                        AutoSwitchContent(
                            viewModel = viewModel,
                            userRepository = activity.userRepository,
                            modifier = Modifier.padding(paddingValues),
                            requestLocationPermissionLauncher = activity.requestLocationPermissionLauncher,
                            onBackClick = { settingsDetailTypeState.value = null }
                        )
                    }
                }
            }
        }
    }
}
