/*
 * Lists the settings pages in a full-screen scrollable column, with a back row on top and one
 * clickable title per detail type below it. A row click passes its SettingsDetailType to
 * onNavigateToDetail, and the back row calls onNavigateBack. The screen keeps no state of its own,
 * so the caller decides what is shown next.
 */
package com.example.evplayv1

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.evplayv1.data.UserRepository
import com.example.evplayv1.settings.BackRow
import com.example.evplayv1.settings.SettingsDetailType
import com.example.evplayv1.ui.auth.AuthViewModel

// The settings list: one row per SettingsDetailType, each opening its detail page.
@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    viewModel: AuthViewModel,
    userRepository: UserRepository,
    onNavigateToDetail: (SettingsDetailType) -> Unit,
    onNavigateBack: () -> Unit
) {
    // The Box paints the theme background over the full size. Only the inner Column scrolls, so a
    // list taller than the screen can still be reached.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // BackRow is the first child of the scrolling column, so it scrolls away with the list
            // rather than staying pinned.
            BackRow(onNavigateBack)

            // The titles are the ones the detail pages show (see SettingsDetailContent).
            SettingsDetailType.values().forEach { detailType ->
                val title = when (detailType) {
                    SettingsDetailType.EMAIL -> "User Account"
                    SettingsDetailType.VEHICLE -> "Vehicle"
                    SettingsDetailType.ANALYTICS -> "Diagnostics"
                    SettingsDetailType.DISPLAY_AUTO_BRIGHTNESS -> "Auto-Brightness"
                    SettingsDetailType.DISPLAY_NIGHT_MODE -> "Night Mode"
                    SettingsDetailType.VOICE_CONTROL_MOUSE_MOVE -> "Mouse Move"
                    SettingsDetailType.TOUCHSCREEN -> "Touchscreen"
                    SettingsDetailType.SEND_LOGS -> "Send Logs"
                    SettingsDetailType.AUTO_SWITCH -> "Auto Switch"
                }
                // clickable comes before padding in the chain, so the whole padded row takes the
                // click, not just the text.
                Text(
                    title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onNavigateToDetail(detailType) }
                        .padding(vertical = 16.dp),
                    style = MaterialTheme.typography.bodyLarge
                )
                // A divider follows every row, including the last one.
                HorizontalDivider()
            }
        }
    }
}
