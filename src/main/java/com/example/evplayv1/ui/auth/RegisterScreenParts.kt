package com.example.evplayv1.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.evplayv1.ui.theme.AppButton

@Composable
internal fun RegisterHeader() {
    Text(
        "Create Account",
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold
    )
}

@Composable
internal fun RegisterSpacer() {
    Spacer(modifier = Modifier.height(8.dp))
}

@Composable
internal fun FirstNameField(firstName: String, onFirstNameChange: (String) -> Unit) {
    OutlinedTextField(
        value = firstName,
        onValueChange = onFirstNameChange,
        label = { Text("First Name") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
internal fun LastNameField(lastName: String, onLastNameChange: (String) -> Unit) {
    OutlinedTextField(
        value = lastName,
        onValueChange = onLastNameChange,
        label = { Text("Last Name") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
internal fun EmailField(email: String, onEmailChange: (String) -> Unit) {
    OutlinedTextField(
        value = email,
        onValueChange = onEmailChange,
        label = { Text("Email") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
internal fun PasswordField(password: String, onPasswordChange: (String) -> Unit) {
    OutlinedTextField(
        value = password,
        onValueChange = onPasswordChange,
        label = { Text("Password") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
internal fun YearDropdown(
    selectedYear: String,
    onYearSelected: (String) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    years: List<String>
) = OptionDropdown("Year", selectedYear, onYearSelected, expanded, onExpandedChange, years)

@Composable
internal fun VehicleDropdown(
    selectedVehicle: String,
    onVehicleSelected: (String) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    vehicles: List<String>
) = OptionDropdown("Vehicle", selectedVehicle, onVehicleSelected, expanded, onExpandedChange, vehicles)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OptionDropdown(
    label: String,
    selected: String,
    onSelected: (String) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    options: List<String>
) {
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { onExpandedChange(!expanded) },
        modifier = Modifier.fillMaxWidth()
    ) {
        OutlinedTextField(
            value = selected,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().menuAnchor(),
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { onSelected(option); onExpandedChange(false) })
            }
        }
    }
}

@Composable
internal fun RegisterSubmitButton(
    viewModel: AuthViewModel,
    email: String,
    password: String,
    firstName: String,
    lastName: String,
    selectedYear: String,
    selectedVehicle: String,
    selectedGeneration: String,
    authState: AuthState,
    shareAnalytics: Boolean
) {
    AppButton(
        onClick = {
            viewModel.register(
                email = email,
                password = password,
                name = "$firstName $lastName",
                shareAnalytics = shareAnalytics,
                selectedYear = selectedYear,
                selectedVehicle = selectedVehicle,
                selectedGeneration = selectedGeneration
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = authState !is AuthState.Loading
    ) {
        if (authState is AuthState.Loading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.Black)
        } else {
            Text("Register")
        }
    }
}

@Composable
internal fun LoginLink(onLoginClick: () -> Unit) {
    TextButton(onClick = onLoginClick) {
        Text("Already have an account? Login")
    }
}

// Card content of the dialog shown when this device already has an account
@Composable
internal fun DeviceExistsContent(
    onForgotPasswordClick: () -> Unit,
    showDeviceExistsDialog: MutableState<Boolean>,
    onLoginClick: () -> Unit
) {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Device Already Registered",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "This device is already registered. Log in to your account, or reset your password if you forgot it.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.height(24.dp))
        AppButton(
            onClick = {
                showDeviceExistsDialog.value = false
                onLoginClick()
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Login")
        }
        TextButton(
            onClick = {
                showDeviceExistsDialog.value = false
                onForgotPasswordClick()
            }
        ) {
            Text("Forgot Password")
        }
    }
}

/**
 * Scrolls the registration list by the vertical drag amount.
 */
internal fun onDragScroll(listState: LazyListState, dragAmount: Offset) {
    // Negated so dragging down (positive y) scrolls toward the top.
    listState.dispatchRawDelta(-dragAmount.y)
}
