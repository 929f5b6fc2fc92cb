/*
 * Shows a centred confirmation panel inside a card's ColumnScope: a green check icon, a title, a
 * message and a full-width OK button. The caller owns the visibility flag showSuccessDialogState,
 * and this composable only writes false to it. Pressing OK first clears that shared flag, which
 * hides the dialog in whatever composable reads it. It then calls onBackClick so the caller can
 * leave the screen.
 */
package com.example.evplayv1.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.evplayv1.ui.theme.AppButton

// Card content of the success dialog shown after the display settings were saved
@Composable
internal fun ColumnScope.SettingsUpdatedColumn(
    onBackClick: () -> Unit,
    showSuccessDialogState: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = "Success",
            modifier = Modifier.size(48.dp),
            tint = Color(0xFF4CAF50)
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "Settings Updated",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Your display settings have been updated successfully.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.height(24.dp))
        // The click lambda is remembered with onBackClick as its only key, so it keeps the
        // showSuccessDialogState object from the composition that created it. This holds only
        // while the caller keeps passing that same MutableState.
        AppButton(
            onClick = remember(onBackClick) {
                {
                    // The flag is cleared before onBackClick runs, so the dialog is already marked
                    // closed when the back action starts.
                    showSuccessDialogState.value = false
                    onBackClick()
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("OK")
        }
    }
}
