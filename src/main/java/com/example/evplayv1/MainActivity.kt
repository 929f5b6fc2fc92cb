/*
 * Hosts the app's single Compose screen and the device-level chores around it. onCreate sets up
 * the repository, view model and managers and fires permission requests; one chain goes Bluetooth,
 * then notifications, then starting GPIOService. It also runs an old-package removal on a worker
 * thread and starts a 10-second heartbeat file writer, and onResume adds a 15-second health report
 * loop. The composition picks the login flow or the main screen from the auth state, the signed-in
 * user and a sticky flag, and at launch runs one update check and one preference sync. Key
 * handling turns five quick grave or D presses into toggles for the calibration and drawing
 * overlays.
 */
package com.example.evplayv1

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.example.evplayv1.canbus.CanBusManager
import com.example.evplayv1.data.PreferenceSyncManager
import com.example.evplayv1.data.UserRepository
import com.example.evplayv1.logging.AppLogger
import com.example.evplayv1.settings.SettingsDetailType
import com.example.evplayv1.settings.UpdateInfo
import com.example.evplayv1.ui.auth.AuthState
import com.example.evplayv1.ui.auth.AuthViewModel
import com.example.evplayv1.ui.auth.AuthViewModelFactory
import com.example.evplayv1.ui.auth.ForgotPasswordScreen
import com.example.evplayv1.ui.auth.LoginScreen
import com.example.evplayv1.ui.auth.RegisterScreen
import com.example.evplayv1.ui.theme.Evplayv1Theme
import com.example.evplayv1.updater.OSUpdateManager
import kotlinx.coroutines.Dispatchers
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.io.readText
import kotlin.io.writeText
import com.example.evplayv1.checkForUpdatesOnLaunch as checkForUpdatesOnLaunchFull

class MainActivity : ComponentActivity() {
    
    /**
     * Set in onCreate; the view model comes straight from the factory's create call, so each
     * onCreate builds a new instance.
     */
    internal lateinit var authViewModel: AuthViewModel
    private lateinit var canBusManager: CanBusManager
    internal lateinit var userRepository: UserRepository
    private lateinit var syncManager: PreferenceSyncManager
    /**
     * Last step of the permission chain: the callback starts GPIOService whether or not
     * notification permission was granted.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            startGPIOService()
        }

    /**
     * Continues the chain with the notification check once the user answers, whichever Bluetooth
     * permissions were granted.
     */
    private val requestBluetoothPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            checkNotificationPermission()
        }

    /**
     * Only logs; whether the exemption was granted isn't read back here.
     */
    private val requestBatteryOptimizationLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            android.util.Log.d(TAG, "Battery optimization exemption request completed")
        }
    
    /**
     * The settings screen's result code isn't used; canDrawOverlays is read again to learn the
     * outcome.
     */
    private val requestOverlayPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (Settings.canDrawOverlays(this)) {
                android.util.Log.d(TAG, "Overlay permission granted")
            } else {
                android.util.Log.e(TAG, "Overlay permission denied")
            }
        }
    
    companion object {
        private const val TAG = "MainActivity"
    }
    
    /**
     * Registered in onCreate, which is still before STARTED, the point by which
     * registerForActivityResult must be called; the callback counts as success only if every
     * requested permission was granted.
     */
    internal lateinit var requestLocationPermissionLauncher: ActivityResultLauncher<Array<String>>
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        requestLocationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            if (permissions.all { it.value }) {
                android.util.Log.d(TAG, "Location permissions granted")
            } else {
                android.util.Log.e(TAG, "Location permissions denied")
            }
        }
        
        // FLAG_KEEP_SCREEN_ON holds the display on only while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        // The repository comes from the application object and has to exist before the view model
        // and sync manager, which both take it.
        userRepository = EVPApplication.userRepository
        authViewModel = AuthViewModelFactory(userRepository, application).create(AuthViewModel::class.java)
        
        canBusManager = CanBusManager()
        syncManager = PreferenceSyncManager(this, userRepository)
        
        // These three requests are fired one after another without waiting for each other; the
        // Bluetooth check starts the chain Bluetooth, then notification permission, then
        // GPIOService.
        checkOverlayPermission()
        checkBatteryOptimization()
        checkBluetoothPermissions()
        // The old-version check blocks on a shell process, so it runs on its own thread instead of
        // the main one.
        Thread { checkAndReplaceOldVersion() }.start()
        startHeartbeat()
        
        setContent {
            Evplayv1Theme {
                // Both flows are collected as Compose state, so a change in auth state or user
                // recomposes the branch chosen below.
                val authState by authViewModel.authState.collectAsState()
                val user by authViewModel.user.collectAsState()
                
                // Used to track if main app UI should be shown instead of auth screens
                val showMainScreen = remember { mutableStateOf(false) }
                
                // Track if update screen has been shown this session
                val updateScreenShownThisLaunch = remember { mutableStateOf(false) }
                
                // Update check state
                val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
                // hasUpdate drives MainScreen's one-time jump to the update screen and is cleared
                // through onUpdateScreenShown; whether an app update exists is derived from
                // updateInfo being non-null.
                val hasUpdate = remember { mutableStateOf(false) }
                val osUpdateInfo = remember { mutableStateOf<OSUpdateManager.OSUpdateInfo?>(null) }
                val hasOSUpdate = remember { mutableStateOf(false) }
                
                // Check for updates when the app starts
                LaunchedEffect(Unit) {
                    try {
                        // Runs once for the life of this composition. Each callback reads the user
                        // state at the moment it fires, so a found update switches to the main
                        // screen only when someone is signed in, and otherwise sets the flag to
                        // false.
                        checkForUpdatesOnLaunch(
                            context = this@MainActivity,
                            userRepository = userRepository,
                            onUpdateFound = { info ->
                                updateInfo.value = info
                                hasUpdate.value = true
                                // Automatically navigate to Updates screen for all update types
                                showMainScreen.value = user != null
                            },
                            onOSUpdateFound = { info ->
                                osUpdateInfo.value = info
                                hasOSUpdate.value = true
                                hasUpdate.value = true
                                // Automatically navigate to Updates screen for all update types
                                showMainScreen.value = user != null
                            }
                        )
                    } catch (e: Exception) {
                        android.util.Log.e(TAG, "Error checking for updates", e)
                    }
                }
                
                // Check for and sync preferences when network is available
                LaunchedEffect(Unit) {
                    // Keyed on Unit as well, so the sync is tried once per composition, not on
                    // each network change.
                    checkAndSyncPreferences()
                }
                VerifyCredentialsOnLaunch()
                
                // Once showMainScreen is true, the main UI stays up even without authentication; a
                // launch-time update sets it only for a signed-in user, and signing out clears it. A
                // signed-in user also keeps it up, since saving settings moves authState through
                // Loading and SettingsUpdated.
                LaunchedEffect(user) {
                    if (user == null) showMainScreen.value = false
                }
                // The auth flow shows only when all three are absent; any one of an Authenticated
                // state, a non-null user or the sticky flag selects MainScreen.
                if (authState !is AuthState.Authenticated && user == null && !showMainScreen.value) {
                    // If not authenticated, show login/register flow
                    AuthNavigation(authViewModel)
                    
                    // Navigate to main app when successfully authenticated
                    LaunchedEffect(authState) {
                        if (authState is AuthState.Authenticated) {
                            showMainScreen.value = true
                        }
                    }
                } else {
                    // If authenticated, show main app UI
                    MainScreen(
                        viewModel = authViewModel,
                        hasUpdate = hasUpdate.value,
                        hasAppUpdate = updateInfo.value != null,
                        updateInfo = updateInfo.value,
                        hasOSUpdate = hasOSUpdate.value,
                        osUpdateInfo = osUpdateInfo.value,
                        onUpdateScreenShown = {
                            // Reset the update flags when the update screen is shown
                            hasUpdate.value = false
                            updateScreenShownThisLaunch.value = true
                        }
                    )
                }
            }
        }
    }
    
    /**
     * From API 33 POST_NOTIFICATIONS is a runtime permission, so it is checked and requested
     * there; below that the service starts directly. Both paths end in startGPIOService, directly
     * or through the launcher callback.
     */
    private fun checkNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            when (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                )) {
                PackageManager.PERMISSION_GRANTED -> {
                    startGPIOService()
                }
                else -> {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        } else {
            startGPIOService()
        }
    }

    private fun startGPIOService() {
        val serviceIntent = Intent(this, GPIOService::class.java)
        // startForegroundService lets the service start from here; the service itself then has to
        // call startForeground within the system's time limit.
        startForegroundService(serviceIntent)
    }
    
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        AppLogger.d(TAG, "Configuration changed - ensuring activity remains responsive")
    }
    
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        AppLogger.d(TAG, "Window focus changed: $hasFocus")
    }
    
    override fun onResume() {
        super.onResume()
        (application as EVPApplication).reportHealthy()
        // reportHealthy has just run, and this posts its runnable with no delay, so two reports go
        // out back to back before the 15-second cycle. Each resume restarts the loop; it is only
        // cancelled again in onDestroy.
        startHealthReporting()
    }

    private fun checkBatteryOptimization() {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        
        // Returns early when the app is already exempt, so the system dialog appears only while
        // the app is still under battery optimization.
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            android.util.Log.d(TAG, "App is already exempt from battery optimizations")
            return
        }
        
        // Launching can throw if no activity handles the request intent; the catch keeps onCreate
        // going.
        try {
            val intent = Intent().apply {
                action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                data = Uri.parse("package:$packageName")
            }
            requestBatteryOptimizationLauncher.launch(intent)
            android.util.Log.d(TAG, "Requesting battery optimization exemption")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to request battery optimization exemption", e)
        }
    }

    private fun checkBluetoothPermissions() {
        val permissions = arrayOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
        )
        
        // Both permissions must already be granted to skip the request; if either is missing, both
        // are requested together.
        val allGranted = permissions.all { 
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED 
        }
        
        if (!allGranted) {
            requestBluetoothPermissionLauncher.launch(permissions)
        } else {
            checkNotificationPermission()
        }
    }
    
    private fun checkOverlayPermission() {
        // Opens the system overlay settings for this package only while the permission is missing;
        // the outcome is read in requestOverlayPermissionLauncher.
        if (!Settings.canDrawOverlays(this)) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
            requestOverlayPermissionLauncher.launch(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isInitialized guards the case where onDestroy runs without onCreate having reached the
        // assignment.
        if (::canBusManager.isInitialized) {
            canBusManager.stop()
        }
        stopHealthReporting()
        // Removing the pending runnables ends both main-looper loops, which otherwise keep
        // rescheduling themselves and keep a reference to this activity.
        healthRunnable?.let { healthHandler.removeCallbacks(it) }
        heartbeatRunnable?.let { heartbeatHandler.removeCallbacks(it) }
    }
    
    /**
     * Both handlers post to the main looper, so the health and heartbeat loops run on the UI
     * thread and each run must stay short.
     */
    private val healthHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var healthRunnable: Runnable? = null
    private val heartbeatHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var heartbeatRunnable: Runnable? = null
    
    private fun startHealthReporting() {
        stopHealthReporting()
        healthRunnable = object : Runnable {
            override fun run() {
                try {
                    (application as EVPApplication).reportHealthy()
                    // Rescheduling sits inside the try, so if reportHealthy throws, the loop ends
                    // until the next onResume restarts it.
                    healthHandler.postDelayed(this, 15000) // Report every 15 seconds
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "Health reporting failed", e)
                }
            }
        }
        healthRunnable?.let { healthHandler.post(it) }
    }
    
    /**
     * Only cancels pending posts; the field keeps its old runnable, which startHealthReporting
     * then replaces.
     */
    private fun stopHealthReporting() {
        healthRunnable?.let { healthHandler.removeCallbacks(it) }
    }
    
    /**
     * Counts grave-key presses for the five-press calibration toggle; lastTildeTime and the 2000
     * ms timeout decide when a run of presses expires.
     */
    private val tildeBuffer = StringBuilder()
    private var lastTildeTime = 0L
    private val tildeTimeout = 2000L
    
    /**
     * Overridden at dispatch level so the key sequences are seen before focused views can consume
     * them. Only ACTION_DOWN counts, and that includes the repeated downs sent while a key is
     * held.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val currentTime = System.currentTimeMillis()
            
            when (event.keyCode) {
                KeyEvent.KEYCODE_GRAVE -> {
                    // Check for timeout
                    if (currentTime - lastTildeTime > tildeTimeout) {
                        tildeBuffer.clear()
                    }
                    tildeBuffer.append("~")
                    lastTildeTime = currentTime
                    
                    // Cleared before toggling so the next toggle needs five fresh presses;
                    // returning true keeps that grave press from reaching views.
                    if (tildeBuffer.length >= 5) {
                        tildeBuffer.clear()
                        
                        if (com.example.evplayv1.service.TouchCalibrationOverlay.isOverlayActive()) {
                            com.example.evplayv1.service.TouchCalibrationOverlay.hideCalibrationGrid(this)
                        } else {
                            com.example.evplayv1.service.TouchCalibrationOverlay.showCalibrationGrid(this)
                        }
                        
                        return true
                    }
                }
                // S goes to the overlay service as a PROCESS_KEY intent only while the overlay is
                // up; otherwise it falls through to normal dispatch. This branch leaves the grave
                // count alone, so an S between grave presses doesn't break a run.
                KeyEvent.KEYCODE_S -> {
                    if (com.example.evplayv1.service.TouchCalibrationOverlay.isOverlayActive()) {
                        val intent = Intent(this, com.example.evplayv1.service.TouchCalibrationOverlay::class.java).apply {
                            action = "PROCESS_KEY"
                            putExtra("KEY", "s")
                        }
                        startService(intent)
                        return true
                    }
                }
                else -> {
                    // Any other key breaks the grave run, D included, whose own counting happens
                    // in onKeyDown if dispatch reaches it.
                    tildeBuffer.clear()
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }
    
    /**
     * D presses use the same 2000 ms gap rule; the fifth in a run resets the count and either
     * opens the overlay permission settings or shows DrawingOverlayService, consuming that press.
     * Example: presses at 0, 800 and 1600 ms, then one at 4000 ms, leave the count at one.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_D -> {
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastDKeyPressTime > 2000) {
                    consecutiveDKeyPresses = 0
                }
                consecutiveDKeyPresses++
                lastDKeyPressTime = currentTime
                
                if (consecutiveDKeyPresses >= 5) {
                    consecutiveDKeyPresses = 0
                    if (!Settings.canDrawOverlays(this)) {
                        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                        startActivity(intent)
                    } else {
                        DrawingOverlayService.show(this)
                    }
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }
    
    /**
     * lastDKeyPressTime starts at 0, so the first D press always resets the count, since the wall
     * clock is far beyond 2000 ms.
     */
    private var consecutiveDKeyPresses = 0
    private var lastDKeyPressTime = 0L
    
    @Composable
    fun AuthNavigation(viewModel: AuthViewModel) {
        val showLogin = remember { mutableStateOf(true) }
        val showRegisterSuccess = remember { mutableStateOf(false) }
        val showForgotPassword = remember { mutableStateOf(false) }
        val authState by viewModel.authState.collectAsState()
        
        // Return to the login screen with a confirmation once registration succeeds
        LaunchedEffect(authState) {
            // Resetting the auth state after switching the flags keeps RegistrationSuccess from
            // firing again, and the user lands on login with the success dialog over it.
            if (authState is AuthState.RegistrationSuccess) {
                showLogin.value = true
                showRegisterSuccess.value = true
                viewModel.resetAuthState()
            }
        }
        
        // Handle successful registration
        if (showRegisterSuccess.value) {
            RegistrationSuccessDialog(
                onDismiss = { showRegisterSuccess.value = false }
            )
        }
        
        // Show the appropriate authentication screen
        when {
            // Show forgot password screen
            showForgotPassword.value -> {
                // Backing out also resets the auth state, so whatever state the reset request left
                // doesn't carry over to login.
                ForgotPasswordScreen(
                    viewModel = viewModel,
                    onBackToLogin = { 
                        showForgotPassword.value = false
                        // Reset auth state
                        viewModel.resetAuthState()
                    }
                )
            }
            // Show login screen
            showLogin.value -> {
                LoginScreen(
                    viewModel = viewModel,
                    onNavigateToRegister = { showLogin.value = false },
                    onNavigateToForgotPassword = { 
                        showForgotPassword.value = true 
                    }
                )
            }
            // Show register screen
            else -> {
                // Its forgot-password action also sets showLogin, so leaving the forgot-password
                // screen lands on login, not on register.
                RegisterScreen(
                    viewModel = viewModel,
                    onLoginClick = { showLogin.value = true },
                    onForgotPasswordClick = { 
                        showLogin.value = true 
                        showForgotPassword.value = true 
                    }
                )
            }
        }
    }
    
    /**
     * Launch-time update details arrive as plain parameters but are copied into local state
     * holders that MainScreenBody reads and writes, so the body can open and close the update
     * screen itself. The direct update arguments to MainScreenBody are fixed to false and null;
     * everything reaches it through the holders.
     */
    @Composable
    fun MainScreen(
        viewModel: AuthViewModel,
        hasUpdate: Boolean,
        hasAppUpdate: Boolean,
        updateInfo: UpdateInfo?,
        hasOSUpdate: Boolean,
        osUpdateInfo: OSUpdateManager.OSUpdateInfo?,
        onUpdateScreenShown: () -> Unit
    ) {
        val selectedDetail = remember { mutableStateOf<SettingsDetailType?>(null) }
        val showSettings = remember { mutableStateOf(false) }
        val showUpdateScreen = remember { mutableStateOf(false) }
        val pendingUpdateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
        val pendingOSUpdateInfo = remember { mutableStateOf<OSUpdateManager.OSUpdateInfo?>(null) }

        Scaffold(
            topBar = {
                MainTopBar(viewModel = viewModel)
            }
        ) { paddingValues ->
            // Open the update screen once for updates found at launch
            LaunchedEffect(hasUpdate) {
                // onUpdateScreenShown clears hasUpdate in the activity, so the effect restarts
                // with false and does nothing; the screen opens once per found update, not on
                // every recomposition. Example: an OS-only update gives hasAppUpdate false, so
                // pendingUpdateInfo is null and only the OS info is passed on.
                if (hasUpdate) {
                    pendingUpdateInfo.value = if (hasAppUpdate) updateInfo else null
                    pendingOSUpdateInfo.value = if (hasOSUpdate) osUpdateInfo else null
                    showUpdateScreen.value = true
                    onUpdateScreenShown()
                }
            }

            // The call's result is invoked with the scaffold padding so the body is laid out below
            // the top bar.
            MainScreenBody(
                viewModel = viewModel,
                activity = this@MainActivity,
                shouldShowUpdateScreen = false,
                onUpdateScreenShown = onUpdateScreenShown,
                shouldAutoStartInstall = false,
                pendingUpdateInfo = null,
                shouldAutoStartOSInstall = false,
                pendingOSUpdateInfo = null,
                settingsDetailTypeState = selectedDetail,
                showUpdateScreenInternalState = showUpdateScreen,
                internalAppUpdateInfoState = pendingUpdateInfo,
                internalOSUpdateInfoState = pendingOSUpdateInfo,
                showSettingsState = showSettings
            )(paddingValues)
        }
    }
    
    /**
     * Runs the shared top-level check on Dispatchers.IO so its work stays off the main thread; the
     * caller suspends until it returns.
     */
    private suspend fun checkForUpdatesOnLaunch(
        context: Context,
        userRepository: UserRepository,
        onUpdateFound: (UpdateInfo) -> Unit,
        onOSUpdateFound: (OSUpdateManager.OSUpdateInfo) -> Unit
    ) {
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            checkForUpdatesOnLaunchFull(context, userRepository, onUpdateFound, onOSUpdateFound)
        }
    }
    
    /**
     * Runs the launch update check again every six hours while the calling composition lives; what
     * it finds is logged.
     */
    internal suspend fun scheduleUpdateChecks() {
        while (true) {
            // 6 * 60 * 60 * 1000 = 21,600,000 ms; the delay comes first, so the first repeat check
            // lands six hours after start, and the loop ends only when the calling coroutine is
            // cancelled.
            kotlinx.coroutines.delay(6 * 60 * 60 * 1000L)
            checkForUpdatesOnLaunch(this, userRepository,
                { info -> AppLogger.i(TAG, "App update available: ${info.version}") },
                { info -> AppLogger.i(TAG, "OS update available: ${info.version}") })
        }
    }

    /**
     * Check if network is available and sync user preferences if needed
     */
    internal suspend fun checkAndSyncPreferences() {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val capabilities = network?.let { connectivityManager.getNetworkCapabilities(it) }

        // The network counts as usable only if it reports both INTERNET and VALIDATED; no active
        // network or no capabilities gives false, and the sync is skipped with no retry from here.
        val isNetworkAvailable = capabilities?.let {
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } ?: false

        if (isNetworkAvailable) {
            try {
                android.util.Log.d(TAG, "Network available, checking for preference updates")
                
                // The same four keys are logged before and after the sync, so the log shows what
                // performFullSync changed in user_prefs.
                val prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
                android.util.Log.d(TAG, "Current local preferences:")
                android.util.Log.d(TAG, "  share_analytics: ${prefs.getBoolean("share_analytics", false)}")
                android.util.Log.d(TAG, "  vehicle_year: ${prefs.getString("vehicle_year", "not set")}")
                android.util.Log.d(TAG, "  vehicle_model: ${prefs.getString("vehicle_model", "not set")}")
                android.util.Log.d(TAG, "  auto_brightness: ${prefs.getBoolean("auto_brightness", false)}")
                
                // performFullSync reports failure through its Result; thrown exceptions are caught
                // separately below, and both paths only log.
                val result = syncManager.performFullSync()
                if (result.isSuccess) {
                    android.util.Log.d(TAG, "Preference sync completed successfully")
                    
                    android.util.Log.d(TAG, "Local preferences after sync:")
                    android.util.Log.d(TAG, "  share_analytics: ${prefs.getBoolean("share_analytics", false)}")
                    android.util.Log.d(TAG, "  vehicle_year: ${prefs.getString("vehicle_year", "not set")}")
                    android.util.Log.d(TAG, "  vehicle_model: ${prefs.getString("vehicle_model", "not set")}")
                    android.util.Log.d(TAG, "  auto_brightness: ${prefs.getBoolean("auto_brightness", false)}")
                } else {
                    android.util.Log.e(TAG, "Preference sync failed: ${result.exceptionOrNull()?.message}")
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error during preference sync", e)
            }
        } else {
            android.util.Log.d(TAG, "No network connection, skipping preference sync")
        }
    }
    
    @Suppress("DEPRECATION")
    private fun checkAndReplaceOldVersion() {
        android.util.Log.i(TAG, "Starting old version check...")
        try {
            // Package name of the old EV Play build
            val oldPackageNames = listOf("com.example.evplayv1")

            var packageInfo: android.content.pm.PackageInfo? = null
            var foundPackageName = ""

            // Names are looked up in order, and the first one installed ends the search.
            for (packageName in oldPackageNames) {
                try {
                    android.util.Log.d(TAG, "Checking for old package: $packageName")
                    // getPackageInfo throws NameNotFoundException for a package that isn't
                    // installed; that moves on to the next name, and packageInfo stays null if
                    // none is found.
                    packageInfo = packageManager.getPackageInfo(packageName, 0)
                    foundPackageName = packageInfo.packageName
                    android.util.Log.i(TAG, "Found old package: $foundPackageName, version: ${packageInfo.versionName}")
                    break
                } catch (e: PackageManager.NameNotFoundException) {
                    // Package not installed
                    continue
                }
            }

            if (packageInfo != null) {
                android.util.Log.i(TAG, "Detected old EV Play version, removing...")

                // Runs pm uninstall through su, so it needs an su binary on the device; if exec
                // can't start it, the exception reaches the outer catch. waitFor blocks this
                // worker thread until the command exits.
                val process = Runtime.getRuntime().exec(arrayOf("su", "0", "pm", "uninstall", foundPackageName))
                val exitCode = process.waitFor()

                // Exit code 0 is taken as success; for anything else stderr is read to the end and
                // logged if non-empty.
                if (exitCode == 0) {
                    android.util.Log.i(TAG, "Old EV Play version removed successfully")
                } else {
                    android.util.Log.w(TAG, "Failed to remove old version, exit code: $exitCode")
                    val errorMsg = BufferedReader(InputStreamReader(process.errorStream, Charsets.UTF_8)).use { it.readText() }
                    if (errorMsg.isNotEmpty()) android.util.Log.w(TAG, "Uninstall error: $errorMsg")
                }
                // Releases the process after it has already exited.
                process.destroy()
            } else {
                android.util.Log.d(TAG, "No old EV Play version detected (NameNotFoundException)")
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error checking/removing old version", e)
        }
        android.util.Log.i(TAG, "Old version check complete")
    }

    private fun startHeartbeat() {
        // Writes first, then re-posts itself every 10000 ms, so the file is refreshed right at
        // start and then every ten seconds until onDestroy removes the runnable.
        heartbeatRunnable = object : Runnable {
            override fun run() {
                writeHeartbeat()
                heartbeatHandler.postDelayed(this, 10000)
            }
        }
        heartbeatHandler.post(heartbeatRunnable!!)
        android.util.Log.d(TAG, "Heartbeat monitoring started")
    }

    /**
     * Overwrites evplay_heartbeat in the app's files directory with the current time in epoch
     * milliseconds, so the file always holds a single number. Write failures are only logged; the
     * loop goes on, since run reschedules after this returns.
     */
    private fun writeHeartbeat() {
        try {
            val timestamp = System.currentTimeMillis()
            val file = java.io.File(filesDir, "evplay_heartbeat")
            file.writeText(timestamp.toString())
            android.util.Log.v(TAG, "Heartbeat written: $timestamp")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to write heartbeat", e)
        }
    }
}
