/*
 * Maps a settings detail type to the icon and heading for its screen, then passes these along with
 * the view model and back action to `SettingsDetailScreen`. All type-specific choices are made in
 * one `when`. The callee gets both the raw type and the looked-up icon and title.
 */
package com.example.evplayv1.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.NightlightRound
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.evplayv1.ui.auth.AuthViewModel

@Composable
fun SettingsDetailContent(
    settingsType: SettingsDetailType,
    viewModel: AuthViewModel,
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit
) {
    // As a `when` expression over an enum, it must cover every constant, so adding a
    // `SettingsDetailType` value won't compile until a branch is added here. Mouse Move and
    // Touchscreen share the same `TouchApp` icon and differ only by title.
    val (icon, title) = when (settingsType) {
        SettingsDetailType.EMAIL -> Icons.Default.Person to "User Account"
        SettingsDetailType.VEHICLE -> Icons.Default.DirectionsCar to "Vehicle"
        SettingsDetailType.ANALYTICS -> Icons.Default.Analytics to "Diagnostics"
        SettingsDetailType.DISPLAY_AUTO_BRIGHTNESS -> Icons.Default.Brightness6 to "Auto-Brightness"
        SettingsDetailType.DISPLAY_NIGHT_MODE -> Icons.Default.NightlightRound to "Night Mode"
        SettingsDetailType.VOICE_CONTROL_MOUSE_MOVE -> Icons.Default.TouchApp to "Mouse Move"
        SettingsDetailType.TOUCHSCREEN -> Icons.Default.TouchApp to "Touchscreen"
        SettingsDetailType.SEND_LOGS -> Icons.Default.BugReport to "Send Logs"
        SettingsDetailType.AUTO_SWITCH -> Icons.Default.SwapHoriz to "Auto Switch"
    }

    SettingsDetailScreen(
        settingsType = settingsType,
        viewModel = viewModel,
        icon = icon,
        title = title,
        onBackClick = onBackClick,
        modifier = modifier
    )
}
