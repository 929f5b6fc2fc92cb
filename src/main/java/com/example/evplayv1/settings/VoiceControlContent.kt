package com.example.evplayv1.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.evplayv1.ui.theme.AppButton
import kotlinx.coroutines.launch

// Mouse move: moves the touch target to (X, Y) of a screen of the given size
@Composable
fun VoiceControlContent(
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit
) {
    val screenWidth = remember { mutableStateOf("") }
    val screenHeight = remember { mutableStateOf("") }
    val targetX = remember { mutableStateOf("") }
    val targetY = remember { mutableStateOf("") }
    val isProcessing = remember { mutableStateOf(false) }
    val showSuccessDialog = remember { mutableStateOf(false) }
    val showErrorDialog = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val coroutineScope = rememberCoroutineScope()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BackRow(onBackClick)
            Text(
                "Mouse Move",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 16.dp)
            )
            listOf(
                "Screen Width" to screenWidth,
                "Screen Height" to screenHeight,
                "Target X" to targetX,
                "Target Y" to targetY
            ).forEach { (label, state) ->
                OutlinedTextField(
                    value = state.value,
                    onValueChange = { state.value = it },
                    label = { Text(label) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp)
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            AppButton(
                onClick = {
                    coroutineScope.launch {
                        processVoiceControl(
                            isProcessing, screenWidth, screenHeight, targetX, targetY,
                            showSuccessDialog, errorMessage, showErrorDialog
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isProcessing.value
            ) {
                if (isProcessing.value) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.Black, strokeWidth = 2.dp)
                } else {
                    Text("Move Mouse")
                }
            }
        }
    }

    if (showSuccessDialog.value) {
        ResultDialog(true, "Mouse Moved", "The touch target was moved to (${targetX.value}, ${targetY.value}).", showSuccessDialog)
    }
    if (showErrorDialog.value) {
        ResultDialog(false, "Error", errorMessage.value, showErrorDialog)
    }
}

// The success or error dialog; its OK button closes it.
@Composable
private fun ResultDialog(success: Boolean, title: String, message: String, showDialog: MutableState<Boolean>) {
    Dialog(onDismissRequest = { showDialog.value = false }) {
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
                Icon(
                    imageVector = if (success) Icons.Default.CheckCircle else Icons.Default.Error,
                    contentDescription = if (success) "Success" else "Error",
                    modifier = Modifier.size(48.dp),
                    tint = if (success) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    message,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(24.dp))
                AppButton(onClick = { showDialog.value = false }, modifier = Modifier.fillMaxWidth()) {
                    Text("OK")
                }
            }
        }
    }
}
