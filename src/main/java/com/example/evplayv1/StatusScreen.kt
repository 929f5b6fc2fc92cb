/*
 * Shows the status page: four pin states refreshed every second, GPS on/off, speed and position,
 * plus buttons for the update check, settings, source switch and Android Auto reset. A
 * LaunchedEffect loop reads the pins on the IO dispatcher and re-reads the location permission.
 * That permission value keys a DisposableEffect, which registers GPS updates that feed the speed,
 * position and on/off states. Each long action sets its busy flag before launching a coroutine, so
 * its button stays disabled while it runs. All state lives in remember, so it starts over whenever
 * the screen re-enters composition.
 */
package com.example.evplayv1

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.example.evplayv1.data.UserRepository
import com.example.evplayv1.settings.UpdateInfo
import com.example.evplayv1.ui.auth.AuthViewModel
import com.example.evplayv1.ui.theme.AppButton
import com.example.evplayv1.updater.OSUpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The main page: pin states, GPS, update check, settings, source switch and Android Auto reset.
@SuppressLint("MissingPermission")
@Composable
fun StatusScreen(
    modifier: Modifier = Modifier,
    onNavigateToUpdates: (UpdateInfo?, OSUpdateManager.OSUpdateInfo?) -> Unit,
    onNavigateToSettings: () -> Unit,
    requestLocationPermissionLauncher: ActivityResultLauncher<Array<String>>,
    userRepository: UserRepository,
    viewModel: AuthViewModel
) {
    // The update check below casts this context to MainActivity, so the screen must be hosted
    // directly by that activity.
    val context = LocalContext.current
    // Coroutines started from the buttons belong to this composition and are cancelled when the
    // screen leaves it.
    val coroutineScope = rememberCoroutineScope()
    // The same scroll state is shared by verticalScroll and the drag handler, so a drag anywhere
    // in the Box moves the same column.
    val scrollState = rememberScrollState()

    // Every pin starts false and is drawn red until the first poll writes a real value.
    val rfRelayState = remember { mutableStateOf(false) }
    val overrideState = remember { mutableStateOf(false) }
    val switchOutputState = remember { mutableStateOf(false) }
    val accPowerState = remember { mutableStateOf(false) }

    // Speed starts at 0 and position at (null, null), so the screen shows 0 mph and "No fix" until
    // a fix arrives.
    val gpsSpeedState = remember { mutableStateOf(0) }
    val gpsLocationState = remember { mutableStateOf<Pair<Double?, Double?>>(Pair(null, null)) }
    val gpsEnabledState = remember { mutableStateOf(false) }

    val isCheckingUpdates = remember { mutableStateOf(false) }
    val isSwitchingSource = remember { mutableStateOf(false) }
    val isResettingAA = remember { mutableStateOf(false) }
    val showResetCompleteDialog = remember { mutableStateOf(false) }

    // This is a local function, so each call reads the current grant rather than a cached one.
    fun hasLocationPermission() = ContextCompat.checkSelfPermission(
        context, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    // The initial value comes from the grant at first composition. Later grants are picked up only
    // by the polling loop below.
    val locationPermissionState = remember { mutableStateOf(hasLocationPermission()) }

    // Pins are read once a second; the permission is re-read too, so GPS starts once it is granted.
    LaunchedEffect(Unit) {
        // With key Unit this block runs once per composition, so the permission is requested at
        // most once per visit to the screen.
        if (!locationPermissionState.value) {
            requestLocationPermissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        }
        // The loop ends only when the effect is cancelled, which happens when StatusScreen leaves
        // composition. The cancellation takes effect at delay or withContext.
        while (true) {
            withContext(Dispatchers.IO) {
                loadGpioStates(rfRelayState, overrideState, switchOutputState, accPowerState)
            }
            // mutableStateOf ignores a write of an equal value, so the DisposableEffect below
            // restarts only when the grant actually changes.
            locationPermissionState.value = hasLocationPermission()
            delay(1000)
        }
    }

    // Fixes go to SpeedPositionLocationListener (speed and position); provider changes to the GPS state.
    DisposableEffect(locationPermissionState.value) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // This listener is never registered itself; it only receives fixes forwarded through the
        // wrapper below.
        val speedPositionListener = SpeedPositionLocationListener(gpsSpeedState, gpsLocationState)
        // Any fix marks GPS as on before its speed and position are forwarded. The other lambda
        // copies whatever enabled flag it is given.
        val listener = GpsStatusLocationListener(
            onLocationUpdate = { location ->
                gpsEnabledState.value = true
                speedPositionListener.onLocationChanged(location)
            },
            onGpsStatusUpdate = { enabled -> gpsEnabledState.value = enabled }
        )
        // Without permission nothing is requested, but the listener is still built and later
        // passed to removeUpdates on dispose.
        if (locationPermissionState.value) {
            // This seeds the on/off text from the provider before the first fix or status change
            // arrives.
            gpsEnabledState.value = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            // A 1000 ms minimum interval with a 0 m minimum distance delivers fixes even while the
            // car is stationary, at most about once a second.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener)
        }
        // When the key changes, this dispose runs before the new effect body, so the old listener
        // is removed before a new one is registered.
        onDispose { locationManager.removeUpdates(listener) }
    }

    // Dialog opens its own window, so it appears above the Box even though it is composed first.
    if (showResetCompleteDialog.value) {
        Dialog(onDismissRequest = { showResetCompleteDialog.value = false }) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "Android Auto Reset Complete",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    AppButton(
                        onClick = { showResetCompleteDialog.value = false },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("OK")
                    }
                }
            }
        }
    }

    // pointerInput(Unit) installs the drag detector once. Each drag is consumed here and its
    // offset is passed to dispatchDragToScroll together with the shared scroll state.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .pointerInput(Unit) {
                detectDragGestures { change, dragAmount ->
                    change.consume()
                    dispatchDragToScroll(scrollState, dragAmount)
                }
            }
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(16.dp)
        ) {
            Text(
                "Status",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 16.dp)
            )

            // The pairs are rebuilt from the current state values on each recomposition, so a poll
            // that flips a pin redraws its row.
            listOf(
                "RF Relay (GPIO 38)" to rfRelayState.value,
                "Override (GPIO 135)" to overrideState.value,
                "Switch Output (GPIO 133)" to switchOutputState.value,
                "ACC Power (GPIO 134)" to accPowerState.value
            ).forEach { (label, on) ->
                Row(
                    modifier = Modifier.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The description includes on or off, so the state is not conveyed by colour
                    // alone.
                    Image(
                        painter = painterResource(if (on) R.drawable.green_circle else R.drawable.red_circle),
                        contentDescription = if (on) "$label on" else "$label off",
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(label, style = MaterialTheme.typography.bodyLarge)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            Text(
                "GPS: ${if (gpsEnabledState.value) "On" else "Off"}",
                style = MaterialTheme.typography.bodyLarge
            )
            // A fix without speed leaves the last speed in place, so this can show an older value
            // than the position line.
            Text("GPS Speed: ${gpsSpeedState.value} mph", style = MaterialTheme.typography.bodyLarge)
            val (latitude, longitude) = gpsLocationState.value
            // format uses the default locale, so the decimal separator can vary. For example,
            // 37.4219983 prints as 37.42200.
            Text(
                if (latitude != null && longitude != null) "Position: %.5f, %.5f".format(latitude, longitude)
                else "Position: No fix",
                style = MaterialTheme.typography.bodyLarge
            )

            Spacer(modifier = Modifier.height(24.dp))
            // The launch check's own routine; the updates page opens with whatever it found.
            AppButton(
                onClick = {
                    isCheckingUpdates.value = true
                    coroutineScope.launch {
                        // These vars are filled by the callbacks. onNavigateToUpdates gets
                        // whatever they hold once checkForUpdatesOnLaunch returns, and a callback
                        // that never fires leaves null, which also disables auto-start for that
                        // update.
                        var appUpdate: UpdateInfo? = null
                        var osUpdate: OSUpdateManager.OSUpdateInfo? = null
                        (context as MainActivity).checkForUpdatesOnLaunch(
                            context, userRepository, { appUpdate = it }, { osUpdate = it }
                        )
                        isCheckingUpdates.value = false
                        onNavigateToUpdates(appUpdate, osUpdate)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isCheckingUpdates.value
            ) {
                // While the check runs, a black spinner replaces the label inside the disabled
                // button.
                if (isCheckingUpdates.value) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.Black)
                } else {
                    Text("Check for Updates")
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            AppButton(onClick = onNavigateToSettings, modifier = Modifier.fillMaxWidth()) {
                Text("Settings")
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Work runs on the IO dispatcher, and the busy flag is handed to the helper, which is
            // the only code that can re-enable this button.
            AppButton(
                onClick = {
                    isSwitchingSource.value = true
                    coroutineScope.launch(Dispatchers.IO) { switchSourceAndClearFlag(isSwitchingSource) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSwitchingSource.value
            ) {
                Text(if (isSwitchingSource.value) "Switching..." else "Switch to Vehicle")
            }
            Spacer(modifier = Modifier.height(12.dp))
            // The helper receives both the busy flag and the dialog flag. The reset dialog above
            // appears only once something sets showResetCompleteDialog to true.
            AppButton(
                onClick = {
                    isResettingAA.value = true
                    coroutineScope.launch(Dispatchers.IO) { resetAaAndShowDialog(isResettingAA, showResetCompleteDialog) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isResettingAA.value
            ) {
                Text(if (isResettingAA.value) "Resetting..." else "Reset Android Auto")
            }
        }
    }
}
