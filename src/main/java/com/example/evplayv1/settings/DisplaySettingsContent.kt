package com.example.evplayv1.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.evplayv1.data.DisplaySettings
import com.example.evplayv1.data.UserRepository
import com.example.evplayv1.ui.auth.AuthViewModel
import com.example.evplayv1.ui.theme.AppButton
import kotlinx.coroutines.launch

// The auto-brightness page (switch and day/night levels) or the night-mode page (switch and schedule)
@Composable
fun DisplaySettingsContent(
    viewModel: AuthViewModel,
    userRepository: UserRepository,
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit,
    displaySettingsType: DisplaySettingsType
) {
    val displaySettingsState = remember { mutableStateOf(userRepository.getDisplaySettings()) }
    val showSuccessDialogState = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    val settings = displaySettingsState.value
    val onSettingsChanged: (DisplaySettings) -> Unit = { displaySettingsState.value = it }

    val (title, switchLabel, enabled) = when (displaySettingsType) {
        DisplaySettingsType.AUTO_BRIGHTNESS -> Triple("Auto-Brightness", "Enable Auto-Brightness", settings.autoBrightness)
        DisplaySettingsType.NIGHT_MODE -> Triple("Night Mode", "Enable Night Mode", settings.nightModeEnabled)
    }
    fun setEnabled(value: Boolean) {
        displaySettingsState.value = when (displaySettingsType) {
            DisplaySettingsType.AUTO_BRIGHTNESS -> settings.copy(autoBrightness = value)
            DisplaySettingsType.NIGHT_MODE -> settings.copy(nightModeEnabled = value)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BackRow(onBackClick)
            Text(
                title,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 16.dp)
            )
            // Clicking anywhere on the row toggles the switch.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { setEnabled(!enabled) }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(switchLabel, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                Switch(checked = enabled, onCheckedChange = { setEnabled(it) })
            }
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                when (displaySettingsType) {
                    DisplaySettingsType.AUTO_BRIGHTNESS -> AutoBrightnessSettingsColumn(settings, onSettingsChanged)
                    DisplaySettingsType.NIGHT_MODE -> with(NightModeColumnContent(settings, onSettingsChanged)) { invoke() }
                }
            }
            AppButton(
                onClick = {
                    coroutineScope.launch {
                        updateDisplaySettingsAndShowSuccess(userRepository, displaySettingsState, showSuccessDialogState)
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Save")
            }
        }
    }

    if (showSuccessDialogState.value) {
        Dialog(onDismissRequest = { showSuccessDialogState.value = false; onBackClick() }) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(16.dp)
            ) {
                SettingsUpdatedColumn(onBackClick, showSuccessDialogState)
            }
        }
    }
}
