package com.example.evplayv1.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

// A time of day (HH:MM) with up/down buttons for the hour and the minute; both wrap around
@Composable
internal fun TimeAdjuster(
    title: String,
    subtitle: String,
    hour: Int,
    minute: Int,
    onTimeChanged: (Int, Int) -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            IconButton(onClick = { onTimeChanged((hour + 1) % 24, minute) }) {
                Icon(Icons.Default.KeyboardArrowUp, contentDescription = "$title hour up")
            }
            IconButton(onClick = { onTimeChanged((hour + 23) % 24, minute) }) {
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = "$title hour down")
            }
        }
        Text("%02d:%02d".format(hour, minute), style = MaterialTheme.typography.titleLarge)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            IconButton(onClick = { onTimeChanged(hour, (minute + 1) % 60) }) {
                Icon(Icons.Default.KeyboardArrowUp, contentDescription = "$title minute up")
            }
            IconButton(onClick = { onTimeChanged(hour, (minute + 59) % 60) }) {
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = "$title minute down")
            }
        }
    }
}
