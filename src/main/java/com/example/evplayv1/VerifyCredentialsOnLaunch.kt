/*
 * Starts credential verification through the auth view model once, when this composable first
 * enters composition, logging before the call.
 */
package com.example.evplayv1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
fun MainActivity.VerifyCredentialsOnLaunch() {
        // Verify credentials when app launches
        LaunchedEffect(Unit) {
            android.util.Log.d("MainActivity", "LaunchedEffect(Unit) - verifying credentials")
            authViewModel.verifyCredentials()
        }
}
