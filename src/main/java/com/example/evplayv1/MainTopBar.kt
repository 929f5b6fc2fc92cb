/*
 * Builds the app's Material 3 top bar: a green title on the left and, on the right, a logout text
 * button that calls the view model's logout. The bar takes its background and title colours from
 * the theme's primary container colours.
 */
package com.example.evplayv1

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.evplayv1.ui.auth.AuthViewModel

/**
 * TopAppBar is an experimental Material 3 API, so this opt-in is needed to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainTopBar(viewModel: AuthViewModel) {
    TopAppBar(
        title = { GreenTitleText() },
        actions = {
            TextButton(
                onClick = { viewModel.logout() },
                modifier = Modifier.padding(end = 15.dp)
            ) {
                // The label means "log out" in Chinese; only its colour is set here, so its size
                // follows the theme.
                Text(
                    "登出",
                    color = Color(0xFF2196F3) // 按鈕文字轉為藍色
                )
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer
        )
    )
}

/** The app's title in the top bar, in the app's green. */
@Composable
private fun GreenTitleText() {
    Text("EV Play", color = Color(0xFF4CAF50))
}
