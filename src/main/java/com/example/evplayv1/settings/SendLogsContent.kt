/*
 * Builds a screen that gathers diagnostic logs on the device and submits them through
 * UserRepository.sendDiagnosticLogs, then reports the outcome in a dialog. Tapping the button
 * launches a coroutine that calls sendLogs. sendLogs shows the busy state on the main thread, then
 * assembles the log text and a device-info map on the IO dispatcher and calls the repository. It
 * hands the result back on the main thread through a callback that sets the screen's remembered
 * state and opens the dialog. collectLogs builds the text in sections: the AppLogger buffer,
 * recent logcat lines filtered by pattern, a process-id fallback when little was kept, and device
 * details.
 */
package com.example.evplayv1.settings

import android.os.Build
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.evplayv1.data.UserRepository
import com.example.evplayv1.logging.AppLogger
import com.example.evplayv1.ui.auth.AuthViewModel
import com.example.evplayv1.ui.theme.AppButton
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen state lives in four remembered values, so it survives recomposition but not recreation of
 * the composition. isSending disables the button and swaps its label for a spinner, while the
 * other three drive the result dialog.
 */
@Composable
fun SendLogsContent(
    viewModel: AuthViewModel,
    userRepository: UserRepository,
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit
) {
    var isSending by remember { mutableStateOf(false) }
    var showResultDialog by remember { mutableStateOf(false) }
    var sendSuccess by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    val coroutineScope = rememberCoroutineScope()

    // Both the dialog's OK button and its outside-dismiss route here. The dialog always closes,
    // but the screen navigates back only after a success, so a failure leaves the user on this
    // screen to try again.
    fun handleSendComplete() {
        showResultDialog = false
        if (sendSuccess) {
            onBackClick()
        }
    }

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
            // Custom title row with back icon
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = onBackClick,
                    modifier = Modifier
                        .size(48.dp)
                        .background(MaterialTheme.colorScheme.surfaceVariant, shape = CircleShape)
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    "Back",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            Text(
                "Send Diagnostic Logs",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 16.dp)
            )
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
            }
            // The send runs in the composition's coroutine scope, so it is cancelled if this
            // screen leaves composition; enabled = !isSending blocks further taps once the busy
            // flag is set.
            AppButton(
                onClick = {
                    coroutineScope.launch {
                        sendLogs(
                            userRepository = userRepository,
                            onSending = { isSending = true },
                            onComplete = { success, error ->
                                isSending = false
                                sendSuccess = success
                                errorMessage = error ?: ""
                                showResultDialog = true
                            }
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSending
            ) {
                if (isSending) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = Color.Black,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Send Logs", color = Color.Black)
                }
            }
        }
    }

    // Rendered only after onComplete has run; sendSuccess then picks the icon, tint, title and
    // body together.
    if (showResultDialog) {
        Dialog(onDismissRequest = { handleSendComplete() }) {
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
                        imageVector = if (sendSuccess) Icons.Default.CheckCircle else Icons.Default.Error,
                        contentDescription = if (sendSuccess) "Success" else "Error",
                        modifier = Modifier.size(48.dp),
                        tint = if (sendSuccess) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = if (sendSuccess) "Logs Sent Successfully" else "Failed to Send Logs",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // On failure the body shows the server's error or the exception message; an
                    // empty value, including one that came from null, shows the generic sentence
                    // instead.
                    Text(
                        text = if (sendSuccess) "Your diagnostic logs have been sent to our support team."
                        else errorMessage.ifEmpty { "An error occurred while sending logs. Please try again." },
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Button(
                        onClick = { handleSendComplete() },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFF9800),
                            contentColor = Color.Black
                        )
                    ) {
                        Text("OK")
                    }
                }
            }
        }
    }
}

/**
 * The busy state is reported on Main before the heavy work starts, so the spinner appears before
 * logcat is read. Collection and the repository call run on IO. Any Exception thrown by either
 * becomes onComplete(false, message), so the callback runs on Main on both the success and the
 * failure path.
 */
private suspend fun sendLogs(
    userRepository: UserRepository,
    onSending: () -> Unit,
    onComplete: (Boolean, String?) -> Unit
) {
    withContext(Dispatchers.Main) {
        onSending()
    }
    withContext(Dispatchers.IO) {
        try {
            Log.d("SendLogs", "Starting log collection...")

            // Collect app logger output and logcat
            val logs = collectLogs()
            Log.d("SendLogs", "Collected logs: ${logs.length} characters")
            // Only the first 200 characters go to logcat, which keeps the debug line short
            // regardless of how large the collected text is.
            Log.d("SendLogs", "First 200 chars: ${logs.take(200)}")

            // Get device and app information
            val deviceInfo = getDeviceInfo()
            Log.d("SendLogs", "Device info: $deviceInfo")

            // Send logs to the server
            Log.d("SendLogs", "Sending logs to server...")
            // The response's success and error fields are passed to onComplete unchanged.
            val response = userRepository.sendDiagnosticLogs(logs, deviceInfo)
            Log.d("SendLogs", "Server response: success=${response.success}, error=${response.error}")

            withContext(Dispatchers.Main) {
                onComplete(response.success, response.error)
            }
        } catch (e: Exception) {
            Log.e("SendLogs", "Error sending logs", e)
            Log.e("SendLogs", "Stack trace: ${e.stackTraceToString()}")
            withContext(Dispatchers.Main) {
                onComplete(false, e.message)
            }
        }
    }
}

/**
 * Returns one text report built section by section. logcatCollected and the builder's running
 * length decide whether the fallback collection runs and whether the limited-logs note is added.
 * Each logcat step catches its own failure, so one failed step does not stop the later sections.
 */
private fun collectLogs(): String {
    val logs = StringBuilder()

    // Set once any logcat line has been added
    var logcatCollected = false
    logs.appendLine("=== LOG COLLECTION STARTED ===")
    logs.appendLine("Time: ${Date()}")
    logs.appendLine("Process ID: ${android.os.Process.myPid()}")
    logs.appendLine("")

    // Add app-specific logs from our custom logger
    logs.appendLine("=== APP-SPECIFIC LOGS (FROM APPLOGGER) ===")
    logs.append(AppLogger.logsAsString)
    logs.appendLine("")

    // Add filtered logcat logs
    logs.appendLine("\n=== FILTERED LOGCAT LOGS ===")
    // Method 1 dumps the last 2000 logcat lines in "time" format and filters them one by one. A
    // line is kept only if it matches no exclude pattern, and either matches an include pattern or
    // is an error line naming evplayv1, and its timestamp falls in the last five minutes.
    try {
        // Method 1: Collect recent logcat lines filtered to the app
        val process = Runtime.getRuntime().exec(arrayOf(
            "logcat",
            "-d",           // dump
            "-t", "2000",   // get more lines to filter from
            "-v", "time",   // use time format for filtering
            "*:V"           // ANY-tag:VERBOSE - filters *all* log tags down to the most-verbose level.
        )
        )

        val reader = BufferedReader(InputStreamReader(process.inputStream))
        var line: String?
        val timeThreshold = System.currentTimeMillis() - 5 * 60 * 1000 // Last 5 minutes
        val dateFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

        // Hardware/system patterns to EXCLUDE
        val excludePatterns = listOf(
            "rk3x-i2c", "timeout, ipd:", "fea90000.i2c",      // Hardware I2C timeouts
            "android.hardware.gnss-service-ubx",              // GPS service logs
            "kernel:", " kernel "                              // Kernel messages
        )

        // App-specific patterns to INCLUDE
        val includePatterns = listOf(
            "com.example.evplayv1", "MainActivity", "GPIOService", "TouchService",
            "UserRepository", "SendLogs", "AndroidRuntime", "System.err"
        )

        reader.use {
            // readLine's result is stored in line and tested for null in one expression; the loop
            // ends at the end of the dump.
            while (reader.readLine().also { line = it } != null) {
                line?.let {
                    // Skip if line contains any exclude pattern
                    if (excludePatterns.any { pattern -> it.contains(pattern) }) {
                        // return@let leaves only the lambda for this line, acting like continue,
                        // so the loop moves on to the next line.
                        return@let // Skip this line
                    }

                    // Include only if line contains app patterns OR is an error/exception
                    val shouldInclude = includePatterns.any { pattern -> it.contains(pattern) } ||
                            (it.contains(" E/") && it.contains("evplayv1"))

                    // A "time"-format line begins with an 18-character stamp such as "01-15
                    // 10:30:45.123". Lines of 18 characters or fewer are dropped even when they
                    // match.
                    if (shouldInclude && it.length > 18) { // MM-DD HH:MM:SS.mmm format
                        try {
                            // Extract timestamp and check if it's recent
                            val timestampStr = it.substring(0, 18) // MM-DD HH:MM:SS.mmm
                            // The stamp carries no year, so the current year is prepended. This
                            // turns "MM-dd HH:mm:ss.SSS" into the "yyyy-MM-dd HH:mm:ss.SSS" form
                            // parsed below.
                            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
                            val fullTimestamp = "$currentYear-$timestampStr" // Add year: yyyy-MM-DD HH:MM:SS.mmm

                            // A null parse result becomes 0, which is below the threshold, so that
                            // line is dropped. A thrown parse exception instead keeps the line
                            // through the catch below.
                            val logTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).parse(fullTimestamp)?.time ?: 0

                            if (logTime >= timeThreshold) {
                                logs.appendLine(it)
                                logcatCollected = true
                            }
                        } catch (e: Exception) {
                            // If timestamp parsing fails, include the line anyway
                            logs.appendLine(it)
                            logcatCollected = true
                        }
                    }
                }
            }
        }

        // The output has already been read to the end by this point, so waitFor returns once
        // logcat exits, and destroy then releases the process.
        process.waitFor()
        process.destroy()

    } catch (e: Exception) {
        // The failure is only logged; collection continues with method 2, and logcatCollected may
        // still be false.
        Log.e("SendLogs", "Method 1 failed: ${e.message}")
    }

    // Method 2: Get last 500 log entries from app-specific logs
    if (!logcatCollected || logs.length < 500) {
        logs.appendLine("\n=== APP-SPECIFIC LOGS ===")
        try {
            val output = Runtime.getRuntime().exec(arrayOf(
                "logcat", "-d", "-t", "1000", "-v", "time"
            ))
            val reader = BufferedReader(InputStreamReader(output.inputStream))
            var planBLine: String?
            var planBCount = 0
            val maxLines = 500
            // The time format puts the process id in parentheses, padded: "D/Tag( 1234): ".
            val ownPid = Regex("""\(\s*${android.os.Process.myPid()}\)""")

            reader.use {
                // Stops after 500 kept lines or at the end of the 1000-line dump, whichever comes
                // first.
                while (reader.readLine().also { planBLine = it } != null && planBCount < maxLines) {
                    // Filter for app-specific logs
                    if (planBLine?.contains(ownPid) == true) {
                        // Only lines whose parentheses hold this process's id are kept here, so
                        // this is narrower than method 1's pattern list.
                        logs.appendLine(planBLine)
                        planBCount++
                        logcatCollected = true
                    }
                }
            }
            output.waitFor()
            output.destroy()
        } catch (e: Exception) {
            Log.e("SendLogs", "App-specific log collection failed: ${e.message}")
        }
    }

    try {
        // Method 3: Append basic diagnostic information
        logs.appendLine("\n\n=== DIAGNOSTIC INFORMATION ===")
        // The app version comes from getDeviceInfo, which returns the fixed string "1.0.0".
        logs.appendLine("App Version: ${getDeviceInfo()["app_version"]}")
        logs.appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
        logs.appendLine("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        logs.appendLine("Time: ${Date()}")

        // Add note if we had limited logs
        if (!logcatCollected || logs.length < 200) {
            logs.appendLine("\nNote: Limited logs available. This may be due to Android security restrictions or log buffer overflow.")
        }

    } catch (e: Exception) {
        // Only the diagnostic block above is guarded here. The same device details are written
        // again, together with the error and its stack trace, so the report still carries them.
        Log.e("SendLogs", "Error collecting logs", e)
        logs.appendLine("Error collecting logs: ${e.message}")

        // Even if log collection fails, include basic diagnostic info
        logs.appendLine("\nFalling back to basic diagnostic info:")
        logs.appendLine("App Version: ${getDeviceInfo()["app_version"]}")
        logs.appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
        logs.appendLine("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        logs.appendLine("Time: ${Date()}")
        logs.appendLine("Error details: ${e.stackTraceToString()}")
    }

    logs.appendLine("\n=== LOG COLLECTION COMPLETED ===")

    // The completion marker is appended on every path that reaches this point, including after the
    // catch above.
    return logs.toString()
}

/**
 * Each call builds a new map from Build fields and reads the clock again. The map sent with the
 * logs and the one read inside collectLogs therefore carry different timestamp values.
 */
private fun getDeviceInfo(): Map<String, String> {
    return mapOf(
        "device_model" to Build.MODEL,
        "device_manufacturer" to Build.MANUFACTURER,
        "android_version" to Build.VERSION.RELEASE,
        "android_sdk" to Build.VERSION.SDK_INT.toString(),
        "device_board" to Build.BOARD,
        "device_hardware" to Build.HARDWARE,
        "timestamp" to System.currentTimeMillis().toString(),
        "app_version" to "1.0.0"
    )
}
