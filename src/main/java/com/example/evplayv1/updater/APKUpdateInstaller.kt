/*
 * Downloads an APK update over HTTP into the app's external files directory, optionally checks its
 * SHA-256 against an expected hex string, and then hands the file to the system package installer
 * through a content URI. downloadAndInstallAPK drives this sequence and maps each stage onto one
 * 0–100 progress scale, reported with a status message: the download fills 0–70, verification
 * reaches 75, and launching the installer goes from 80 to 100. Downloading and hashing run on the
 * IO dispatcher, while the installer intent is started on the Main dispatcher. Success only means
 * the installer screen was opened, and the user still completes the install there.
 */
package com.example.evplayv1.updater

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.example.evplayv1.utils.Constants
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Keeps only the Context, which supplies the download directory, the FileProvider authority, the
 * package manager and activity launching.
 */
class APKUpdateInstaller(private val context: Context) {
    
    /**
     * Any exception from downloading, hashing or launching is caught and returned as
     * Result.failure rather than thrown. A hash mismatch also returns failure, before any
     * installer is launched. The callback runs on the IO dispatcher during the download and on
     * Main once the installer is being launched.
     */
    suspend fun downloadAndInstallAPK(
        downloadUrl: String,
        fileName: String = "evplay_update.apk",
        expectedHash: String? = null,
        b2AuthToken: String? = null,
        onProgress: (Int, String) -> Unit
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            onProgress(0, "Initializing download...")
            delay(100)
            
            // Download APK file (0-70%)
            val apkFile = downloadAPK(downloadUrl, fileName, b2AuthToken) { progress ->
                val downloadProgress = (progress * 0.7f).toInt()
                onProgress(downloadProgress.coerceIn(0, 70), "Downloading update... ${progress}%")
            }
            
            onProgress(70, "Download complete. Verifying...")
            
            // Verify file integrity if hash is provided
            if (expectedHash != null) {
                // calculateSHA256 yields lowercase hex and the comparison is exact, so an expected
                // hash written in uppercase would fail this check.
                val actualHash = calculateSHA256(apkFile)
                Log.d("APKInstaller", "File hash: $actualHash")
                Log.d("APKInstaller", "Expected hash: $expectedHash")
                
                if (actualHash != expectedHash) {
                    // Leaves the outer withContext block, which makes this failure the method's
                    // result.
                    return@withContext Result.failure(Exception("File integrity check failed"))
                }
                onProgress(75, "Integrity verified. Preparing installation...")
            } else {
                onProgress(75, "Preparing installation...")
            }
            
            // Launch the system installer (80-100%)
            withContext(Dispatchers.Main) {
                onProgress(80, "Launching installer...")
                
                val installResult = requestManualInstall(apkFile)
                
                if (installResult.isSuccess) {
                    onProgress(100, "Please complete the installation in the system installer.")
                    Result.success(true)
                } else {
                    Result.failure(installResult.exceptionOrNull() ?: Exception("Failed to launch installer"))
                }
            }
        } catch (e: Exception) {
            Log.e("APKInstaller", "Installation failed", e)
            Result.failure(e)
        }
    }
    
    /**
     * Blocking network and file I/O run on the IO dispatcher. A non-200 response or an I/O error
     * propagates as an exception, which downloadAndInstallAPK catches. The result is the file
     * updates/<fileName> under the app's external files directory.
     */
    internal suspend fun downloadAPK(
        downloadUrl: String,
        fileName: String,
        b2AuthToken: String? = null,
        onProgress: (Int) -> Unit
    ): File = withContext(Dispatchers.IO) {
        // getExternalFilesDir is app-specific storage, so no storage permission is needed.
        // FileProvider.getUriForFile later requires this location to fall inside the provider's
        // configured paths.
        val downloadDir = File(context.getExternalFilesDir(null), "updates")
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }
        
        val apkFile = File(downloadDir, fileName)
        
        // Delete old file if exists
        if (apkFile.exists()) {
            apkFile.delete()
        }
        
        val url = URL(downloadUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = Constants.CONNECTION_TIMEOUT
        connection.readTimeout = Constants.READ_TIMEOUT
        
        // Add B2 authorization header if token is provided
        if (!b2AuthToken.isNullOrEmpty()) {
            // The token is sent as the entire header value, with no scheme prefix.
            connection.setRequestProperty("Authorization", b2AuthToken)
            Log.d("APKInstaller", "Added B2 authorization header")
            Log.d("APKInstaller", "Download URL: $downloadUrl")
        }
        
        connection.connect()
        
        val responseCode = connection.responseCode
        Log.d("APKInstaller", "Response code: $responseCode")
        
        // Only 200 counts as success. Any other status, including 206 or an unfollowed redirect,
        // has its error body read for logging and then throws.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            val errorStream = connection.errorStream
            val errorMessage = if (errorStream != null) {
                errorStream.bufferedReader().use { it.readText() }
            } else {
                "No error details"
            }
            Log.e("APKInstaller", "Download failed with code $responseCode: $errorMessage")
            throw Exception("Download failed: HTTP $responseCode")
        }
        
        // contentLength is -1 when the server sends no length. In that case no progress beyond the
        // initial 0 is reported, although the whole file is still written.
        val fileLength = connection.contentLength
        Log.d("APKInstaller", "File length: $fileLength bytes")
        
        val inputStream = connection.inputStream
        val outputStream = FileOutputStream(apkFile)
        
        val buffer = ByteArray(4096)
        var bytesRead: Int
        var totalBytesRead = 0L
        var lastProgress = -1
        
        // Report initial progress
        onProgress(0)
        
        try {
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                totalBytesRead += bytesRead
                
                if (fileLength > 0) {
                    // Multiplying before dividing keeps integer precision: 2048 of 8192 bytes
                    // gives 204800 / 8192 = 25. Doing this in Long avoids Int overflow on large
                    // files.
                    val progress = ((totalBytesRead * 100) / fileLength).toInt().coerceIn(0, 100)
                    // Only update if progress changed
                    if (progress != lastProgress) {
                        onProgress(progress)
                        lastProgress = progress
                        Log.d("APKInstaller", "Download progress: $progress% ($totalBytesRead/$fileLength bytes)")
                    }
                }
                
                outputStream.write(buffer, 0, bytesRead)
            }
            
            outputStream.flush()
        } finally {
            outputStream.close()
            inputStream.close()
            connection.disconnect()
        }
        
        Log.d("APKInstaller", "Download complete. File size: ${apkFile.length()} bytes")
        
        apkFile
    }
    
    private suspend fun trySilentInstall(apkFile: File): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            Log.d("APKInstaller", "Attempting silent install...")
            
            return@withContext Result.failure(Exception("Silent install not available for user apps"))
        } catch (e: Exception) {
            Log.d("APKInstaller", "Silent install failed, trying root...")
            tryRootInstall(apkFile)
        }
    }
    
    /**
     * Runs pm install -r as root through su, where -r replaces an already installed package. Exit
     * code 0 maps to success. waitFor blocks the IO thread until the shell exits, and a missing su
     * or any other exception becomes Result.failure.
     */
    private suspend fun tryRootInstall(apkFile: File): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // Single-quote the path so the shell does not interpret it
            val command = "pm install -r '${apkFile.absolutePath.replace("'", "'\\''")}'"
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", command))
            val exitCode = process.waitFor()
            
            if (exitCode == 0) {
                Result.success(true)
            } else {
                Result.failure(Exception("Root installation failed with exit code: $exitCode"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Returns success as soon as the installer activity starts, without observing the install
     * outcome. Exceptions are returned as failure instead of thrown, for example when FileProvider
     * rejects the path or no activity handles the intent.
     */
    private fun requestManualInstall(apkFile: File): Result<Boolean> {
        try {
            Log.d("APKInstaller", "Requesting manual install for file: ${apkFile.absolutePath}")
            Log.d("APKInstaller", "File exists: ${apkFile.exists()}, size: ${apkFile.length()}")
            
            // Get URI for the APK file
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )
            
            Log.d("APKInstaller", "APK URI: $apkUri")
            
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // NEW_TASK is required because the context need not be an Activity. The read grant
                // lets the installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            
            // Check if we can launch the install intent
            val packageManager = context.packageManager
            val activities = packageManager.queryIntentActivities(installIntent, 0)
            Log.d("APKInstaller", "Activities that can handle install: ${activities.size}")
            
            // The settings screen opens only when no activity resolves the intent and the app also
            // cannot request package installs. If either check passes, the installer intent is
            // started directly.
            if (activities.isEmpty()) {
                // Check if we have permission to install packages
                if (!context.packageManager.canRequestPackageInstalls()) {
                    Log.d("APKInstaller", "App doesn't have install permission, requesting...")
                    
                    // Open the settings screen to request permission
                    val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse("package:${context.packageName}")
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(settingsIntent)
                    
                    // The user has to grant the permission in settings and then run the update
                    // again, because nothing here retries.
                    return Result.failure(Exception("Please enable 'Install unknown apps' permission for EV Play"))
                }
            }
            
            // If no activity was found but install permission is held, this call can throw
            // ActivityNotFoundException, and the catch below turns it into a failure.
            context.startActivity(installIntent)
            Log.d("APKInstaller", "Install intent launched successfully")
            
            return Result.success(true)
        } catch (e: Exception) {
            Log.e("APKInstaller", "Failed to request manual install", e)
            return Result.failure(e)
        }
    }
    
    /**
     * Reads the file in 8 KB chunks, so the APK is never held in memory all at once.
     */
    internal fun calculateSHA256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(8192)
        var bytesRead: Int
        
        val inputStream = file.inputStream()
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            digest.update(buffer, 0, bytesRead)
        }
        inputStream.close()
        
        // Each byte becomes two zero-padded lowercase hex digits, so 0x0A becomes "0a" and the
        // 32-byte digest yields 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
