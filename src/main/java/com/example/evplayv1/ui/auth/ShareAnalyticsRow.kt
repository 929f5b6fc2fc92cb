/*
 * Renders a consent choice as one lazy-list item: a full-width, left-aligned row with a checkbox
 * and its label centred vertically. The checkbox reads and writes the shared shareAnalytics state,
 * so whoever holds that state sees each toggle.
 */
package com.example.evplayv1.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ShareAnalyticsRow(
    private val shareAnalytics: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The box starts checked or unchecked from the state's current value and stores each
            // toggle back into it.
            Checkbox(
                checked = shareAnalytics.value,
                onCheckedChange = { shareAnalytics.value = it }
            )
            // Keeps an 8 dp gap between the box and its label.
            Spacer(modifier = Modifier.width(8.dp))
            // The label has no click handler, so only a tap on the checkbox changes the state.
            Text(text = "I agree to share anonymous diagnostics")
        }
    }
}
