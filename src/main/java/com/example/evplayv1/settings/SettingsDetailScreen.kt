/*
 * Renders one settings detail page chosen by SettingsDetailType, reading the signed-in user and
 * the auth status from AuthViewModel as observed state. The vehicle and analytics pages keep local
 * edits in remembered state seeded from the user. They compare those edits with the stored values
 * to enable Save, then pass them to updateUserSettings. A LaunchedEffect keyed on authState opens
 * a confirmation dialog once the state becomes SettingsUpdated; dismissing it asks the view model
 * to reset its auth state and then navigates back. The email page is read-only and opens a web
 * portal, and every other type shows a fixed message with a Save button that stays disabled.
 */
package com.example.evplayv1.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.evplayv1.ui.auth.AuthState
import com.example.evplayv1.ui.auth.AuthViewModel
import com.example.evplayv1.ui.theme.AppButton
import java.time.Year

/**
 * onBackClick serves both the header back button and the exit path after the success dialog is
 * dismissed, so the caller must pop this screen in that callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsDetailScreen(
    settingsType: SettingsDetailType,
    viewModel: AuthViewModel,
    icon: ImageVector,
    title: String,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Both values recompose the screen on every emission; user can be null, so every read of it
    // below uses safe calls or a fallback.
    val user by viewModel.user.collectAsState()
    val authState by viewModel.authState.collectAsState()
    // Track if we received a "SettingsUpdated" success event
    var showSuccessDialog by remember { mutableStateOf(false) }

    val context = LocalContext.current

    var email by remember { mutableStateOf(user?.email ?: "") }
    var yearExpanded by remember { mutableStateOf(false) }
    // The remembered selections take the user's stored values only on first composition. If user
    // arrives or changes later, they keep whatever they already hold until the user picks from a
    // menu.
    var selectedYear by remember { mutableStateOf(user?.vehicleYear ?: "") }
    var vehicleExpanded by remember { mutableStateOf(false) }
    var selectedVehicle by remember { mutableStateOf(user?.vehicleModel ?: "") }
    // Vehicle generation selector state
    var generationExpanded by remember { mutableStateOf(false) }
    var selectedGeneration by remember { mutableStateOf(user?.vehicleGeneration ?: "") }

    // Track toggle state for analytics sharing
    var shareAnalytics by remember { mutableStateOf(user?.shareAnalytics ?: false) }

    // The list runs newest first from next year down to 2022 inclusive. With a current year Y it
    // holds Y+1, Y, … 2022, so Y = 2024 gives "2025", "2024", "2023", "2022". The stored
    // vehicleYear only matches an entry if it uses the same plain digit string.
    val years = (Year.now().value + 1 downTo 2022).map { it.toString() }
    val vehicles = listOf("Rivian R1S", "Rivian R1T")
    val generations = listOf("Gen 1", "Gen 2")

    // Watch for auth state to confirm a successful settings update.
    LaunchedEffect(authState) {
        // The effect re-runs only when authState changes to a different value. Other states leave
        // showSuccessDialog untouched, so an Error or Loading state never closes an open dialog.
        if (authState is AuthState.SettingsUpdated) {
            showSuccessDialog = true
        }
    }

    // Success modal shown after settings are saved.
    if (showSuccessDialog) {
        // The card holds only text and no button, so a dismiss request (back press or tap outside)
        // is the only way to leave the dialog. That request clears the flag, asks the view model
        // to reset the auth state, and then navigates back, in that order.
        Dialog(
            onDismissRequest = {
                showSuccessDialog = false
                // Reset the auth state
                viewModel.resetAuthState()
                // Go back to the previous screen
                onBackClick()
            }
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(16.dp),
            ) {
                Text("Settings saved")
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // Scroll is applied before padding, so the 16dp inset belongs to the scrolled content and
        // moves with it rather than staying fixed at the screen edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Header with a back button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = onBackClick,
                    modifier = Modifier
                        .size(48.dp)
                        .background(
                            color = MaterialTheme.colorScheme.surfaceVariant,
                            shape = CircleShape
                        )
                ) {
                    Text("<")
                }
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "Back to Settings",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyLarge
                )
            }

            when (settingsType) {
                SettingsDetailType.EMAIL -> {
                    // When user is null the name and email rows are skipped entirely, but the
                    // portal hint and button below still render. This branch never writes any
                    // state, which is why Save is left out for EMAIL further down.
                    user?.let { u ->
                        Text(
                            "Name",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                        // Joining with a space and trimming turns two empty parts into an empty
                        // string, which shows "Not set". One empty part yields just the other
                        // name, without a stray space.
                        val name = "${u.firstName} ${u.lastName}".trim()
                        Text(
                            if (name.isEmpty()) "Not set" else name,
                            modifier = Modifier.padding(bottom = 16.dp),
                            style = MaterialTheme.typography.bodyLarge
                        )

                        Text(
                            "Email",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                        Text(
                            u.email,
                            modifier = Modifier.padding(bottom = 24.dp),
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                    Text(
                        "Account changes can be made on the web portal.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    // The button fires an ACTION_VIEW intent from the composition's context, so
                    // the system picks whichever installed app handles the link.
                    AppButton(
                        onClick = {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/user/login.html"))
                            context.startActivity(intent)
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Open web portal") }
                }
                SettingsDetailType.VEHICLE -> {
                    ExposedDropdownMenuBox(
                        expanded = yearExpanded,
                        onExpandedChange = { yearExpanded = !yearExpanded },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The field is read-only and ignores typed input. selectedYear changes
                        // only through a menu item's onClick, and menuAnchor ties the dropdown's
                        // position and size to this field.
                        OutlinedTextField(
                            value = selectedYear,
                            onValueChange = {},
                            modifier = Modifier.fillMaxWidth().menuAnchor(),
                            readOnly = true,
                            label = { Text("Year") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = yearExpanded) }
                        )
                        // Picking an item stores the string and collapses the menu in the same
                        // click. Dismissing the menu without a pick only collapses it and leaves
                        // the previous selection in place.
                        ExposedDropdownMenu(expanded = yearExpanded, onDismissRequest = { yearExpanded = false }) {
                            years.forEach { y ->
                                DropdownMenuItem(text = { Text(y) }, onClick = { selectedYear = y; yearExpanded = false })
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    ExposedDropdownMenuBox(
                        expanded = vehicleExpanded,
                        onExpandedChange = { vehicleExpanded = !vehicleExpanded },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        OutlinedTextField(
                            value = selectedVehicle,
                            onValueChange = {},
                            modifier = Modifier.fillMaxWidth().menuAnchor(),
                            readOnly = true,
                            label = { Text("Vehicle") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = vehicleExpanded) }
                        )
                        ExposedDropdownMenu(expanded = vehicleExpanded, onDismissRequest = { vehicleExpanded = false }) {
                            vehicles.forEach { v ->
                                DropdownMenuItem(text = { Text(v) }, onClick = { selectedVehicle = v; vehicleExpanded = false })
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // Vehicle generation selector.
                    ExposedDropdownMenuBox(
                        expanded = generationExpanded,
                        onExpandedChange = { generationExpanded = !generationExpanded },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        OutlinedTextField(
                            value = selectedGeneration,
                            onValueChange = {},
                            modifier = Modifier.fillMaxWidth().menuAnchor(),
                            readOnly = true,
                            label = { Text("Generation") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = generationExpanded) }
                        )
                        ExposedDropdownMenu(
                            expanded = generationExpanded,
                            onDismissRequest = { generationExpanded = false }
                        ) {
                            // Generation follows the same pattern as year and model. Its value
                            // comes only from the fixed two-entry list, so a stored generation
                            // outside that list can be shown but not re-picked once changed.
                            generations.forEach { g ->
                                DropdownMenuItem(
                                    text = { Text(g) },
                                    onClick = { selectedGeneration = g; generationExpanded = false }
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }
                // The row's clickable flips shareAnalytics, and the checkbox writes the same state
                // directly. Either path leaves one source of truth that canSave compares against
                // the stored flag.
                SettingsDetailType.ANALYTICS -> {
                    // Analytics toggle row. Clicking anywhere toggles the checkbox.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { shareAnalytics = !shareAnalytics }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = shareAnalytics,
                            onCheckedChange = { checked -> shareAnalytics = checked },
                            colors = CheckboxDefaults.colors(
                                checkedColor = Color(0xFFFF9000),
                                uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                checkmarkColor = Color.Black
                            )
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Share anonymous diagnostics")
                    }

                    // Descriptive text explaining analytics sharing.
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        "Sharing anonymous diagnostics helps us improve the app by sending crash reports and usage statistics. No personal information is collected.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // These types and the ones below render only a notice. Because they are not EMAIL,
                // they still get a Save button, and canSave's else branch keeps it disabled.
                SettingsDetailType.DISPLAY_AUTO_BRIGHTNESS,
                SettingsDetailType.DISPLAY_NIGHT_MODE -> {
                    Text("Display settings are managed elsewhere", style = MaterialTheme.typography.bodyMedium)
                }
                SettingsDetailType.VOICE_CONTROL_MOUSE_MOVE -> {
                    Text("Voice control settings are managed elsewhere", style = MaterialTheme.typography.bodyMedium)
                }

                SettingsDetailType.TOUCHSCREEN -> {
                    Text(
                        "Touchscreen is automatically managed when switching to EV Play source.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                SettingsDetailType.SEND_LOGS -> {
                    Text("Send logs functionality is managed elsewhere", style = MaterialTheme.typography.bodyMedium)
                }
                SettingsDetailType.AUTO_SWITCH -> {
                    Text("Auto switch settings are managed elsewhere", style = MaterialTheme.typography.bodyMedium)
                }
            }

            Spacer(Modifier.height(32.dp))
            // Show error message from viewModel if any
            if (authState is AuthState.Error) {
                // authState is a delegated property, so Kotlin cannot smart-cast it after the is
                // check; the explicit cast is needed to read the message.
                Text(
                    (authState as AuthState.Error).message,
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = MaterialTheme.colorScheme.error
                )
            }

            // EMAIL has nothing editable, so it gets no Save button. Every other type gets one
            // whose enabled state comes from canSave.
            if (settingsType != SettingsDetailType.EMAIL) {
                // For VEHICLE, all three fields must be non-empty, at least one must differ from
                // the stored value, and no request may be in flight. If the stored values are
                // 2024, model A, Gen 1 and the user re-picks the same three, Save stays off;
                // changing only the generation to Gen 2 enables it. With a null user every
                // non-empty choice counts as a change. The else branch ends in && false, so it is
                // false for every other type.
                val canSave = when (settingsType) {
                    SettingsDetailType.VEHICLE ->
                        selectedYear.isNotEmpty() &&
                                selectedVehicle.isNotEmpty() &&
                                selectedGeneration.isNotEmpty() &&
                                (selectedYear != user?.vehicleYear ||
                                        selectedVehicle != user?.vehicleModel ||
                                        selectedGeneration != user?.vehicleGeneration) &&
                                authState !is AuthState.Loading
                    // The local flag is never null, so a null user makes the comparison with
                    // user?.shareAnalytics always differ and enables Save. Otherwise Save is
                    // enabled only when the toggle is flipped away from the stored value.
                    SettingsDetailType.ANALYTICS ->
                        shareAnalytics != user?.shareAnalytics && authState !is AuthState.Loading
                    else -> authState !is AuthState.Loading && false
                }
                AppButton(
                    onClick = {
                        // Save changes when requested. The shareAnalytics flag is saved as a boolean.
                        when (settingsType) {
                            // All three vehicle fields are sent together even if only one changed.
                            // The screen then relies on authState moving to SettingsUpdated, or to
                            // Error for the message above, to react.
                            SettingsDetailType.VEHICLE -> viewModel.updateUserSettings(vehicleYear = selectedYear, vehicleModel = selectedVehicle, vehicleGeneration = selectedGeneration)
                            SettingsDetailType.ANALYTICS -> viewModel.updateUserSettings(shareAnalytics = shareAnalytics)
                            else -> Unit
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSave
                ) {
                    // While a request is Loading, the button shows a spinner instead of its label.
                    // canSave is also false for Loading in every branch, so the button is disabled
                    // at the same time and cannot send a second save.
                    if (authState is AuthState.Loading) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.Black)
                    } else {
                        Text("Save Changes")
                    }
                }
            }
        }
    }
}
