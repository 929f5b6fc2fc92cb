/*
 * Renders a scrolling registration form whose field values live in remembered Compose state and
 * are passed down to helper composables, either as plain values with change callbacks or as state
 * holders. The view model's authState flow is collected once and used in two forms: as a State
 * object for the error item and as a plain value for the effect key and the submit button. A
 * LaunchedEffect watches that value and raises a dialog flag when an Error message mentions an
 * already registered device. Drag gestures on the list are consumed and forwarded to onDragScroll
 * in coroutines from a remembered scope.
 */
package com.example.evplayv1.ui.auth

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.time.Year
import kotlinx.coroutines.launch

/**
 * Registration screen for creating new user accounts.
 * 
 * Features:
 * - User information input fields
 * - Vehicle details selection (year, vehicle, generation)
 * - Privacy settings for analytics sharing
 * - Automatic dialog for device already exists errors
 * 
 * Error Handling:
 * - "Device Already Exists" errors automatically show a dialog with login and forgot password options
 * 
 * @param viewModel Authentication view model for registration
 * @param onLoginClick Callback to navigate to login screen
 * @param onForgotPasswordClick Callback to navigate to forgot password screen
 */
@Composable
fun RegisterScreen(
    viewModel: AuthViewModel,
    onLoginClick: () -> Unit,
    onForgotPasswordClick: () -> Unit = {}
) {
    // Form field states
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    // Kept as a MutableState holder rather than a delegated var because ShareAnalyticsRow is
    // handed the holder itself, while the submit button reads its value.
    val shareAnalytics = remember { mutableStateOf(false) }
    
    // Device exists dialog state
    var showDeviceExistsDialog = remember { mutableStateOf(false) }
    
    // Vehicle selection states
    var selectedYear by remember { mutableStateOf("") }
    var yearExpanded by remember { mutableStateOf(false) }
    var selectedVehicle by remember { mutableStateOf("") }
    var vehicleExpanded by remember { mutableStateOf(false) }
    // Generation state is also held as holders, since GenerationDropdownItem receives both holders
    // rather than a value and a callback.
    val selectedGeneration = remember { mutableStateOf("") }
    val generationExpanded = remember { mutableStateOf(false) }
    
    // Available options for dropdowns
    val currentYear = Year.now().value + 1
    val years = (currentYear downTo 2022).map { it.toString() }
    val vehicles = listOf("Rivian R1S", "Rivian R1T")
    val generations = listOf("Gen 1", "Gen 2")
    
    // Current authentication state
    val authStateState = viewModel.authState.collectAsState()
    val authState by authStateState
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    
    // Handle device exists dialog
    LaunchedEffect(authState) {
        // The effect restarts only when authState changes. Only an Error whose message contains
        // the phrase, ignoring case, sets the flag, and nothing here clears it. If the same Error
        // value stays in place after the dialog is dismissed, the key is unchanged, so the dialog
        // does not reopen.
        when (val currentState = authState) {
            is AuthState.Error -> {
                if (currentState.message.contains("device is already registered", ignoreCase = true)) {
                    showDeviceExistsDialog.value = true
                }
            }
            else -> {
                // Do nothing for other states
            }
        }
    }
    
    // Device exists dialog
    if (showDeviceExistsDialog.value) {
        // Shown only while the flag is true. A dismiss request, such as a back press or a tap
        // outside, clears the flag. DeviceExistsContent receives the same holder along with both
        // navigation callbacks.
        Dialog(
            onDismissRequest = { showDeviceExistsDialog.value = false }
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(16.dp)
            ) {
                DeviceExistsContent(
                    onForgotPasswordClick = onForgotPasswordClick,
                    showDeviceExistsDialog = showDeviceExistsDialog,
                    onLoginClick = onLoginClick
                )
            }
        }
    }
    
    // pointerInput(Unit) installs the detector once and keeps it across recompositions. This works
    // because listState and coroutineScope are remembered, so the captured references stay the
    // same.
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .pointerInput(Unit) {
                // Each drag event is consumed so other handlers do not also act on it. Each event
                // then starts its own coroutine that passes the drag delta to onDragScroll.
                detectDragGestures { change, dragAmount ->
                    change.consume()
                    coroutineScope.launch {
                        onDragScroll(listState, dragAmount)
                    }
                }
            },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Header
        item { RegisterHeader() }
        // Three consecutive spacers separate the header from the first field.
        item { RegisterSpacer() }
        item { RegisterSpacer() }
        item { RegisterSpacer() }
        
        // Form fields
        item {
            FirstNameField(
                firstName = firstName,
                onFirstNameChange = { firstName = it }
            )
        }
        item { RegisterSpacer() }
        item {
            LastNameField(
                lastName = lastName,
                onLastNameChange = { lastName = it }
            )
        }
        item { RegisterSpacer() }
        item {
            EmailField(
                email = email,
                onEmailChange = { email = it }
            )
        }
        item { RegisterSpacer() }
        item {
            PasswordField(
                password = password,
                onPasswordChange = { password = it }
            )
        }
        item { RegisterSpacer() }
        
        // Vehicle selection dropdowns
        item {
            YearDropdown(
                selectedYear = selectedYear,
                onYearSelected = { selectedYear = it },
                expanded = yearExpanded,
                onExpandedChange = { yearExpanded = it },
                years = years
            )
        }
        item { RegisterSpacer() }
        item {
            VehicleDropdown(
                selectedVehicle = selectedVehicle,
                onVehicleSelected = { selectedVehicle = it },
                expanded = vehicleExpanded,
                onExpandedChange = { vehicleExpanded = it },
                vehicles = vehicles
            )
        }
        item { RegisterSpacer() }
        item {
            // The call returns something that is then invoked with the enclosing item scope as its
            // argument.
            GenerationDropdownItem(
                generationExpanded = generationExpanded,
                selectedGeneration = selectedGeneration,
                generations = generations
            )(this)
        }
        item { RegisterSpacer() }
        
        // Analytics checkbox
        item {
            // Invoked with the item scope in the same way as the generation item.
            ShareAnalyticsRow(
                shareAnalytics = shareAnalytics
            )(this)
        }
        item { RegisterSpacer() }
        
        // Error message
        item {
            // Receives the State object rather than a value, so the error text follows authState
            // updates.
            AuthErrorItem(authState = authStateState)(this)
        }
        
        // Register button
        item {
            // Receives snapshot values read during this composition, with the generation and
            // analytics holders unwrapped through value, together with the current authState.
            RegisterSubmitButton(
                viewModel = viewModel,
                email = email,
                password = password,
                firstName = firstName,
                lastName = lastName,
                selectedYear = selectedYear,
                selectedVehicle = selectedVehicle,
                selectedGeneration = selectedGeneration.value,
                authState = authState,
                shareAnalytics = shareAnalytics.value
            )
        }
        item { RegisterSpacer() }
        
        // Back to login link
        item {
            // Uses the same onLoginClick callback that the device-exists dialog receives.
            LoginLink(onLoginClick = onLoginClick)
        }
        item { RegisterSpacer() }
    }
}
