/*
 * Draws the night mode schedule as a titled column with two time pickers, one for the start time
 * and one for the end time. Changes are not stored here. Each picker builds a new settings value
 * from the `displaySettings` snapshot and hands it to `onSettingsChanged`. The pickers show new
 * times only after the caller passes in an updated `DisplaySettings`.
 */
package com.example.evplayv1.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.evplayv1.data.DisplaySettings

class NightModeColumnContent(
    private val displaySettings: DisplaySettings,
    private val onSettingsChanged: (DisplaySettings) -> Unit
) {
    /**
     * Needs a `ColumnScope` receiver to be called, but puts its content in its own padded `Column`
     * instead of using the outer column's layout.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(
                text = "Schedule",
                modifier = Modifier.padding(bottom = 16.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )

            // Only the start fields are replaced in the copy. For example, changing 22:00 to 22:30
            // sends a copy with `nightModeStartHour = 22` and `nightModeStartMinute = 30`, and all
            // other fields keep their current values.
            TimeAdjuster(
                title = "Start Time",
                subtitle = "When night mode activates",
                hour = displaySettings.nightModeStartHour,
                minute = displaySettings.nightModeStartMinute,
                onTimeChanged = { hour, minute ->
                    onSettingsChanged(displaySettings.copy(nightModeStartHour = hour, nightModeStartMinute = minute))
                }
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Same as the start picker, but it replaces only the end hour and minute, so a change
            // here keeps the start time the caller set.
            TimeAdjuster(
                title = "End Time",
                subtitle = "When night mode deactivates",
                hour = displaySettings.nightModeEndHour,
                minute = displaySettings.nightModeEndMinute,
                onTimeChanged = { hour, minute ->
                    onSettingsChanged(displaySettings.copy(nightModeEndHour = hour, nightModeEndMinute = minute))
                }
            )
        }
    }
}
