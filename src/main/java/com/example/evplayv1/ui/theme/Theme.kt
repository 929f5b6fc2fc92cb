package com.example.evplayv1.ui.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

private val Orange = Color(0xFFFF9800)

private val AppColorScheme = darkColorScheme(
    primary = Orange,
    onPrimary = Color.Black,
    secondary = Color(0xFF4CAF50),
    primaryContainer = Color(0xFF1E1E1E),
    background = Color.Black,
    surface = Color(0xFF121212)
)

@Composable
fun Evplayv1Theme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AppColorScheme) {
        // Text without a colour of its own is light on the black window.
        CompositionLocalProvider(LocalContentColor provides AppColorScheme.onBackground, content = content)
    }
}

/** The app's orange button with black content. */
@Composable
fun AppButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = Orange, contentColor = Color.Black),
        content = content
    )
}
