/*
 * Renders the shared minute count as a padded text label that recomposes when the state changes.
 */
package com.example.evplayv1.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun MinutesLabel(minutesInDrive: MutableState<Int>) {
    // Only exactly 1 takes "min"; every other value, including 0, gets "mins", e.g. "0 mins".
    Text(
        text = "${minutesInDrive.value} ${if (minutesInDrive.value == 1) "min" else "mins"}",
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
    )
}
