/*
 * Renders the brightness section of a settings card as a titled column holding a day slider and a
 * night slider, both drawn by BrightnessSlider. The composable keeps no state of its own. It reads
 * both levels from the DisplaySettings it receives. Each slider move reaches onSettingsChanged as
 * a copy of that object with only the moved field replaced. The caller must store that copy and
 * recompose with it before the slider shows the new value.
 */
package com.example.evplayv1.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.evplayv1.data.DisplaySettings

// Card content of the auto-brightness settings: day and night brightness sliders
@Composable
internal fun ColumnScope.AutoBrightnessSettingsColumn(
    displaySettings: DisplaySettings,
    onSettingsChanged: (DisplaySettings) -> Unit
) {
    // Each slider's change lambda is remembered with both onSettingsChanged and displaySettings as
    // keys, so a new settings object yields a new lambda. With the callback as the only key, the
    // lambda would keep copying the first object it captured and undo the other slider's last
    // change.
    Column(modifier = Modifier.padding(20.dp)) {
        Text(
            text = "Brightness Levels",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 24.dp)
        )

        // Day brightness
        BrightnessSlider(
            label = "Day",
            icon = Icons.Default.WbSunny,
            value = displaySettings.dayBrightness,
            onValueChange = remember(onSettingsChanged, displaySettings) {
                { value ->
                    onSettingsChanged(displaySettings.copy(dayBrightness = value))
                }
            }
        )

        Spacer(modifier = Modifier.height(24.dp))

        // Night brightness
        BrightnessSlider(
            label = "Night",
            icon = Icons.Default.NightsStay,
            value = displaySettings.nightBrightness,
            onValueChange = remember(onSettingsChanged, displaySettings) {
                { value ->
                    onSettingsChanged(displaySettings.copy(nightBrightness = value))
                }
            }
        )
    }
}
