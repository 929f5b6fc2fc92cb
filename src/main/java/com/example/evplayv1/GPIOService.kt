/*
 * Runs as a long-lived foreground service that watches sysfs GPIO pins, GPS fixes and a CAN bus
 * manager, and uses them to drive display source switching, backlight brightness, video lockout
 * and a shutdown when ACC power is lost. onCreate wires it all up. It posts the foreground
 * notification, builds the repository and managers, and starts independent polling coroutines on
 * serviceScope for GPIO, brightness, GPS and lockout health. In parallel, a background startup
 * sequence sets up pins, I2C, the touch input config, TouchService and the CAN bus. Shared state
 * such as currentSourceIsAndroid, canBusConnected, currentGear, isGpsConnected and gpsSpeed is
 * kept in plain fields written by several coroutines. updateVideoLockoutState turns that state
 * into a block or unblock decision for VideoLockoutManager. Hardware writes go through
 * runShellCommand, which pipes each command into a root shell, and onDestroy tears the pieces down
 * and cancels serviceScope.
 */
package com.example.evplayv1

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import com.example.evplayv1.canbus.CanBusManager
import com.example.evplayv1.data.UserRepository
import com.example.evplayv1.logging.AppLogger
import com.example.evplayv1.service.TouchService
import com.example.evplayv1.video.VideoBlacklistManager
import com.example.evplayv1.video.VideoLockoutManager

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A started, sticky service: onStartCommand returns START_STICKY, and onBind returns null, so
 * other code reaches it through the companion's instance reference rather than by binding.
 */
class GPIOService : Service() {
    /**
     * Both fields are set only by touchServiceConnection, so they stay null and false until the
     * asynchronous bind in bindToTouchService completes.
     */
    var touchService: TouchService? = null
    var isTouchServiceBound = false
    
    /**
     * instance is set at the start of onCreate and cleared at the start of onDestroy, so it refers
     * to a service only between those two points.
     */
    companion object {
        const val TAG = "GPIOService"
        const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "EVPlayServiceChannel"
        
        @Volatile
        private var instance: GPIOService? = null
        
        /**
         * Returns null in two cases: no service is alive, or initializeCanBus has not yet assigned
         * the lateinit field. The isInitialized check avoids the
         * UninitializedPropertyAccessException that reading an unassigned lateinit would throw.
         */
        fun getCurrentCanBusManager(): CanBusManager? {
            return instance?.let { if (it::canBusManager.isInitialized) it.canBusManager else null }
        }
    }
    
    /**
     * Every loop and one-off task in the service is launched in this IO-dispatcher scope, and the
     * cancel call at the end of onDestroy stops all of them together.
     */
    internal val serviceScope = CoroutineScope(Dispatchers.IO)
    /**
     * Starts true, so if the very first ACC read after the two-minute delay returns "0", it
     * already counts as a true-to-false edge and triggers shutdown.
     */
    private var lastAccState: Boolean = true
    /**
     * Becomes true only after the ACC loop has passed its delay and setting check. onDestroy sets
     * it false, so the loop exits at its next condition check.
     */
    private var accMonitoringEnabled = false
    private lateinit var userRepository: UserRepository
    
    // Screen recovery timing
    private val SCREEN_RECOVERY_THRESHOLD = 1000 // milliseconds
    
    /**
     * A value of 0 means RF is not being timed. Otherwise it holds the wall-clock millis of the
     * first callback in the current high period, and it is compared against
     * SCREEN_RECOVERY_THRESHOLD.
     */
    private var rfHighStartTime = 0L // Track when RF GPIO went high
    private var screenRecoveryTriggered = false // Prevent multiple recovery triggers
    /**
     * Starts false, so the first adjustBrightness call on the Android source also sends the
     * screen-on register writes before setting brightness.
     */
    private var isScreenOn = false // Track screen state for brightness
    
    private var accGpioPin = 134
    
    // Source switching mutex to prevent concurrent operations
    private val sourceSwitchMutex = Mutex()
    
    /**
     * True when GPIO 133 reads "1". It is written by checkInitialSourceState, the monitorGPIO
     * callback and performScreenRecovery, and read by the brightness, lockout and auto-switch
     * logic.
     */
    var currentSourceIsAndroid = false

    // Vehicle state for video lockout
    private var isAppInForeground: Boolean = true
    /**
     * Assigned only in initializeCanBus, which runs after the startup sequence. Readers must check
     * isInitialized, as getCurrentCanBusManager and onDestroy do.
     */
    lateinit var canBusManager: CanBusManager
    /**
     * Becomes true only after canBusManager.initialize() returns without throwing, and is reset to
     * false if initialization throws.
     */
    var canBusConnected: Boolean = false

    /**
     * "--" is the sentinel for no gear known. updateVideoLockoutState treats it as missing CAN
     * data and therefore locks video.
     */
    var currentGear: String = "--"
    
    // Make CAN bus data accessible
    var gpsSpeed: Double = 0.00
    
    // GPS data tracking
    var isGpsConnected: Boolean = false
    /**
     * Zero means no fix has arrived yet. In that case the timeout loop's elapsed time equals the
     * full epoch millis, which is far above GPS_DATA_TIMEOUT.
     */
    var lastGpsDataTime: Long = 0
    /**
     * A GPS connection is considered stale when more than 60000 ms pass without onLocationChanged.
     */
    private val GPS_DATA_TIMEOUT = 60000L // 60 seconds timeout for GPS data
    
    // Auto Switch functionality
    var timeEnteredDrive: Long? = null

    var isSwitchingForReverse = false

    private var lastCooldownMessageTime: Long = 0
    
    // Location auto-switch functionality
    var currentLocation: Location? = null
    lateinit var locationManager: LocationManager
    /**
     * Starting at 0 lets the first qualifying location pass the cooldown check immediately.
     */
    private var lastLocationSwitchTime: Long = 0
    /**
     * A successful location auto-switch at time t blocks further location switches until t +
     * 300000 ms.
     */
    private val LOCATION_SWITCH_COOLDOWN = 300000L // 5 minutes cooldown between location switches
    /**
     * Kept as a field so onDestroy can pass the same listener object to removeUpdates. It is null
     * until the monitorGpsModule coroutine creates it.
     */
    var locationListener: LocationListener? = null
    
    // Source state tracking
    private var lastSourceSwitchTime: Long = 0

    
    // Video blacklist and lockout management
    private lateinit var videoBlacklistManager: VideoBlacklistManager
    /**
     * Assigned in onCreate right after the blacklist manager. Every use is guarded with
     * isInitialized, so calls before assignment are silently skipped.
     */
    private lateinit var videoLockoutManager: VideoLockoutManager
    
    // WakeLock for keeping CPU active for CAN bus monitoring
    var wakeLock: PowerManager.WakeLock? = null

    /**
     * Receives the result of the asynchronous bindService call. Both callbacks run on the main
     * thread, while the startup coroutine reads the same fields after a fixed delay.
     */
    private val touchServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast assumes the binder comes from TouchService. Any other IBinder would throw
            // ClassCastException here.
            val binder = service as TouchService.TouchServiceBinder
            touchService = binder.getService()
            isTouchServiceBound = true
            Log.i(TAG, "TouchService connected and ready.")

            // Set up the listener that will receive events from the service
            touchService?.setTouchEventListener(object : TouchService.TouchEventListener {})

            // Initialize the touch controller hardware
            serviceScope.launch {
                // initializeTouchController launches its own coroutine, so this outer launch
                // finishes almost immediately. The I2C sequence runs again on every reconnect.
                initializeTouchController()
            }
        }

        // Clearing isTouchServiceBound here means onDestroy skips unbindService for a connection
        // that has already dropped.
        override fun onServiceDisconnected(name: ComponentName?) {
            Log.w(TAG, "TouchService disconnected.")
            touchService = null
            isTouchServiceBound = false
        }
    }
    /**
     * Property initializers run before this block in declaration order, so it always logs both
     * flags as false.
     */
    init {
        Log.d(TAG, "GPIOService init: canBusConnected=$canBusConnected, isGpsConnected=$isGpsConnected")
    }
    /**
     * Fire-and-forget: it returns before any command runs. It sends seven i2cset writes to bus 1
     * with 50 ms gaps. A failing command only makes runShellCommand return false, so the remaining
     * writes still run.
     */
    fun initializeTouchController() {
        Log.i(TAG, "Sending explicit touch controller initialization commands...")
        serviceScope.launch {
            try {
                // These values are written exactly as given and in this order. The meaning of each
                // register is not defined in this file.
                runShellCommand("i2cset -y 1 0x48 0xF0 0x5A b")
                delay(50)
                
                runShellCommand("i2cset -y 1 0x48 0x00 0x01 b")
                delay(50)
                
                runShellCommand("i2cset -y 1 0x48 0x01 0xFF b")
                delay(50)
                
                runShellCommand("i2cset -y 1 0x49 0x00 0x01 b")
                delay(50)
                
                runShellCommand("i2cset -y 1 0x49 0x01 0xFF b")
                delay(50)
                
                runShellCommand("i2cset -y 1 0x48 0x10 0x00 0x64 0x00 0x64 i")
                delay(50)
                
                runShellCommand("i2cset -y 1 0x48 0x10 0x00 0x00 0x00 0x00 i")
                delay(50)
                
                Log.i(TAG, "Touch controller initialization commands completed")
            } catch (e: Exception) {
                Log.e(TAG, "Error sending touch controller initialization commands", e)
            }
        }
    }
    /**
     * The order matters. instance is set first so the companion lookup works, and the channel is
     * created before startForeground because the notification is built on CHANNEL_ID. The monitors
     * are launched last, after every lateinit they read has been assigned.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this // Store reference to the instance
        Log.d(TAG, "Service Created")
        AppLogger.d(TAG, "Service Created")
        
        // Create notification channel and start foreground service immediately
        createNotificationChannel()
        // If startForeground throws, onCreate carries on and the service keeps running as an
        // ordinary started service without the foreground notification.
        try {
            startForeground(NOTIFICATION_ID, buildNotification("Service Starting..."))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start foreground service", e)
        }
        
        // Initialize modules first
        userRepository = UserRepository(applicationContext)
        // Must run before monitorGPIO and the cooldown callback below, since both call into
        // GPIOManager.
        GPIOManager.initialize()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        
        // Keep the CPU awake for CAN bus monitoring (10 minute timeout)
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running with the screen off. With the 600000 ms
        // timeout, the system releases it after ten minutes unless onDestroy releases it first.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EVPlay:CANBusMonitoring")
        wakeLock?.acquire(600000L)
        Log.i(TAG, "Acquired partial wake lock for CAN bus monitoring")
        
        videoBlacklistManager = VideoBlacklistManager(applicationContext)
        videoLockoutManager = VideoLockoutManager(applicationContext, videoBlacklistManager)
        // The blacklist refresh runs in the background. The lockout manager built just above holds
        // the same blacklist instance and can be used before the refresh finishes.
        serviceScope.launch { videoBlacklistManager.updateFromServer(userRepository.apiService) }
        
            // No source has been read yet, so currentSourceIsAndroid is false. The first push is
            // shouldLockout=true but finalLockout=false, with the reason "No CAN data - video
            // disabled for safety".
            Log.i(TAG, "Setting initial video lockout state")
            // Set initial state immediately - no CAN data yet
            canBusConnected = false
            isGpsConnected = false
            currentGear = "--"
            gpsSpeed = 0.00
            updateVideoLockoutState()
        
        
        // Set up cooldown callback for user feedback
        GPIOManager.setCooldownCallback { remainingSeconds ->
            val message = "Please wait $remainingSeconds seconds before switching sources again"
            // The callback may be invoked from a background thread. Toast needs a Looper thread,
            // so the toast is posted to the main looper.
            Log.i(TAG, "Showing cooldown message: $message")
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                android.widget.Toast.makeText(this@GPIOService, message, android.widget.Toast.LENGTH_SHORT).show()
            }
        }
        
        // Run the startup sequence in the background
        serviceScope.launch {
            // One-time system setup
            initialSystemSetup()

            // Bind to TouchService
            bindToTouchService()

            // Add small delay to ensure service binding completes
            delay(500)

            // Initialize TouchService immediately
            if (isTouchServiceBound && touchService != null) {
                // bindService is asynchronous, so this step is skipped if the connection has not
                // arrived within the 500 ms wait. start() is called only when initialize reports
                // success for the 3000x1500 virtual size.
                if (touchService!!.initialize(3000, 1500)) {
                    Log.i(TAG, "Touch device initialized at service startup with virtual size 3000x1500.")
                    touchService!!.start()

                    // Verify that the service started successfully
                    if (touchService!!.isRunning) {
                        Log.i(TAG, "TouchService started successfully at service startup.")
                    }
                }
            }

            // Check initial source state
            checkInitialSourceState()

            // Initialize CAN bus
            initializeCanBus()
        }
        
        // These four loops start at once, concurrently with the startup sequence. They can
        // therefore run before GPIO 134 is exported, before the I2C setup, and before
        // canBusManager exists.
        monitorGPIO()
        monitorBrightness()
        monitorGpsModule()
        monitorVideoLockoutHealth()
        
       
        // Replaces the "Service Starting..." text of the foreground notification. It is later
        // overwritten by source, auto-switch and shutdown messages.
        updateNotification("Service Running")
    }

    /**
     * Starting the service before binding makes TouchService a started service. It then outlives
     * the binding until the stopService call in onDestroy.
     */
    private fun bindToTouchService() {
        try {
            // First start the TouchService
            val serviceIntent = Intent(this, TouchService::class.java)
            startService(serviceIntent)

            // Then bind to the TouchService for communication
            val bindIntent = Intent(this, TouchService::class.java)
            bindService(bindIntent, touchServiceConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start or bind TouchService", e)
        }
    }

    /**
     * Runs once per onCreate, in this order: GPIO export, I2C permissions and registers, then the
     * input-device config file. Each shell command is a separate su process.
     */
    private suspend fun initialSystemSetup() {
        Log.i(TAG, "Performing one-time initial system setup...")
        initializeGPIOPins()
        initializeI2CAliases()

        // Create touchscreen IDC file with calibration disabled
        runShellCommand("mkdir -p /data/system/devices/idc")
        // The first echo truncates with > and the rest append with >>, so each run rewrites the
        // file instead of piling up duplicate lines. Android looks up IDC files by input device
        // name, so the file name must match the touch device's name.
        runShellCommand("echo 'touch.deviceType = touchScreen' > /data/system/devices/idc/EV_Play_Touch_Device.idc")
        runShellCommand("echo 'touch.orientationAware = 1' >> /data/system/devices/idc/EV_Play_Touch_Device.idc")
        runShellCommand("echo 'touch.size.calibration = none' >> /data/system/devices/idc/EV_Play_Touch_Device.idc")
        runShellCommand("echo 'touch.size.scale = 1' >> /data/system/devices/idc/EV_Play_Touch_Device.idc")
        runShellCommand("echo 'touch.size.bias = 0' >> /data/system/devices/idc/EV_Play_Touch_Device.idc")
        runShellCommand("echo 'touch.pressure.calibration = none' >> /data/system/devices/idc/EV_Play_Touch_Device.idc")
        runShellCommand("echo 'touch.pressure.scale = 1' >> /data/system/devices/idc/EV_Play_Touch_Device.idc")
        runShellCommand("chmod 644 /data/system/devices/idc/EV_Play_Touch_Device.idc")

        Log.i(TAG, "Touchscreen IDC file created at /data/system/devices/idc/EV_Play_Touch_Device.idc with calibration disabled")
    }
    
    
    /**
     * Exports GPIO 134 through sysfs and sets it as an input, because the ACC loop later reads
     * /sys/class/gpio/gpio134/value.
     */
    private suspend fun initializeGPIOPins() {
        try {
            Log.d(TAG, "Initializing GPIO pins")
            
            // Export and configure the ACC GPIO pin as input
            runShellCommand("echo 134 > /sys/class/gpio/export") // ACC GPIO
            // The 100 ms pause gives the gpio134 node time to appear after export, before its
            // direction file is written.
            delay(100)
            runShellCommand("echo in > /sys/class/gpio/gpio134/direction")
            delay(100)
            
            Log.d(TAG, "GPIO 134 initialized as input")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize GPIO pins", e)
        }
    }

    
    /**
     * Reads GPIO 133 once at startup so currentSourceIsAndroid matches the hardware before the
     * monitorGPIO callback starts reporting changes.
     */
    suspend fun checkInitialSourceState() {
        // readGpioValue returns "0" on any read error, so an unreadable pin is treated as the
        // vehicle source.
        val isAndroid = readGpioValue(133) == "1"
        Log.i(TAG, "Initial source check: EV Play source is ${if (isAndroid) "ACTIVE" else "INACTIVE"}")
        currentSourceIsAndroid = isAndroid
        
        // Update video lockout state after source is determined
        updateVideoLockoutState()
        
        updateNotification(if (isAndroid) "Source: EV Play" else "Source: Vehicle")
    }
    
    private fun monitorGPIO() {

        serviceScope.launch {
            // RF recovery needs repeated callbacks during one high period. For example, callbacks
            // at 0 ms and 600 ms only start and measure the timer, a callback at 1100 ms triggers
            // recovery once, and no further recovery happens until a low reading resets the timer.
            GPIOManager.monitorPins { rf, _, source ->                // Handle RF signal for screen recovery only
                if (rf) {
                    // RF signal is high - start or continue tracking
                    if (rfHighStartTime == 0L) {
                        // The flag is reset at the start of each new high period so that this
                        // period can trigger recovery once.
                        rfHighStartTime = System.currentTimeMillis()
                        screenRecoveryTriggered = false
                    } else if (!screenRecoveryTriggered) {
                        // The duration is measured at callback time, so recovery fires on the
                        // first callback at or after 1000 ms, not exactly at 1000 ms.
                        val highDuration = System.currentTimeMillis() - rfHighStartTime
                        if (highDuration >= SCREEN_RECOVERY_THRESHOLD) {
                            Log.d(TAG, "Screen recovery triggered")
                            performScreenRecovery()
                            screenRecoveryTriggered = true
                        }
                    }
                } else {
                    // RF signal is low - reset tracking
                    rfHighStartTime = 0L
                    screenRecoveryTriggered = false
                }

                // Handle source change
                if (source != currentSourceIsAndroid) {
                    // The field is updated before the launch, so later callbacks carrying the same
                    // value see no difference and do not queue another handleSourceChange.
                    currentSourceIsAndroid = source
                    serviceScope.launch {
                        handleSourceChange(currentSourceIsAndroid)
                    }
                }
            }
        }
        
        // The ACC loop waits two minutes after onCreate before its first read. The setting is read
        // only once, so turning it on later has no effect until the service is recreated.
        serviceScope.launch {
            delay(120000) // 2 minute delay before monitoring ACC power
            // Check if ACC power monitoring is enabled in user settings
            val powerControlEnabled = userRepository.getPowerControlEnabled()
            // When the setting is off, this coroutine simply ends and ACC is never polled for the
            // rest of the service's life.
            if (!powerControlEnabled) {
                Log.d(TAG, "ACC power monitoring disabled by user setting")
                return@launch
            }
            accMonitoringEnabled = true
            Log.d(TAG, "ACC power monitoring enabled (user setting: enabled)")
            while (accMonitoringEnabled) {
                try {
                    // Check ACC power state (GPIO 134)
                    val accValue = readGpioValue(134) == "1"
                    Log.d(TAG, "ACC power check: current=$accValue, last=$lastAccState")
                    
                    // Only a high-to-low edge between two 5 s polls shuts down. A pin that stays
                    // low after a low reading does not retrigger, and an earlier high reading is
                    // needed unless this is the first read (see lastAccState).
                    if (lastAccState && !accValue) {
                        // ACC power loss detected
                        Log.d(TAG, "ACC power lost, initiating shutdown")
                        updateNotification("ACC power lost - shutting down...")
                        initiateShutdown()
                        // The loop exits after starting one shutdown, so a later ACC drop cannot
                        // start a second one.
                        break
                    }
                    lastAccState = accValue
                    delay(5000) // Check every 5 seconds
                } catch (e: Exception) {
                    Log.e(TAG, "Error in ACC monitoring", e)
                    // After an exception, the loop retries after 1 s instead of the normal 5 s,
                    // and lastAccState keeps its previous value.
                    delay(1000)
                }
            }
        }
        
        
    }

    /**
     * The vehicle generation must be set before initialize() so that the manager starts with the
     * right configuration. canBusConnected becomes true only if initialize() returns without
     * throwing.
     */
    private suspend fun initializeCanBus() {
        try {
            Log.i(TAG, "Initializing CAN bus manager...")
            
            // Create CanBusManager instance
            canBusManager = com.example.evplayv1.canbus.CanBusManager()
            
            // Get current vehicle generation and set it immediately
            val vehicleGeneration = userRepository.vehicleGeneration
            
            Log.i(TAG, "Setting CAN bus for vehicle generation: Gen $vehicleGeneration")
            // vehicleGeneration is read once here, so a later change in the repository is not
            // passed on to this manager.
            canBusManager.setVehicleGeneration(vehicleGeneration)
            
            // Initialize then continue in background
            withContext(Dispatchers.IO) {
                // This runs in the startup coroutine, so the touch setup and source check above
                // have already finished when the CAN bus initializes.
                canBusManager.initialize()
                serviceScope.launch { observeCanBusConnection() }
                
                serviceScope.launch {
                    // Setting canBusConnected alone does not unlock video. currentGear is still
                    // "--", so the lockout reason becomes "CAN connected but no gear data".
                    canBusConnected = true
                    updateVideoLockoutState()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize CAN bus", e)
            canBusConnected = false
            currentGear = "--"
        }
    }
    
    
    /**
     * Registers a GPS listener, then loops every 5 s reconciling isGpsConnected with the provider
     * state and data age. Each transition is pushed to updateVideoLockoutState. The listener's own
     * callbacks can change the same fields between loop ticks.
     */
    private fun monitorGpsModule() {
        serviceScope.launch {
            Log.i(TAG, "Starting GPS module monitoring via LocationManager")
            
            // Check if GPS provider is enabled
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.w(TAG, "GPS provider is disabled")
                isGpsConnected = false
                updateVideoLockoutState()
            }
            
            // Set up location listener
            locationListener = object : LocationListener {
                // Every fix refreshes lastGpsDataTime and gpsSpeed. The lockout is updated only on
                // the transition from disconnected to connected, not on every fix.
                override fun onLocationChanged(location: Location) {
                    lastGpsDataTime = System.currentTimeMillis()
                    val hadValidData = isGpsConnected
                    isGpsConnected = true
                    currentLocation = location
                    // The factor converts m/s to mph. For example, 10 m/s gives 22.3694 mph.
                    gpsSpeed = location.speed * 2.23694
                    
                    if (!hadValidData) {
                        Log.i(TAG, "GPS connected via LocationManager!")
                        updateVideoLockoutState()
                    }
                    
                    // Log location data for debugging
                    Log.d(TAG, "GPS location: lat=${location.latitude}, lng=${location.longitude}, speed=${String.format("%.1f", location.speed * 2.23694)} mph, accuracy=${location.accuracy}m")
                    
                    // Check for Auto Switch activation based on location speed
                    checkLocationAutoSwitch(location)
                }
                
                // Only logs. This callback is deprecated in the platform API and is not called on
                // newer Android versions.
                override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {
                    Log.d(TAG, "GPS status changed: $provider, status=$status")
                }
                
                // Marks GPS connected as soon as the provider is enabled, before any fix arrives.
                // The timeout loop later clears this if no data comes within 60 s.
                override fun onProviderEnabled(provider: String) {
                    Log.i(TAG, "GPS provider enabled")
                    isGpsConnected = true
                    updateVideoLockoutState()
                }
                
                override fun onProviderDisabled(provider: String) {
                    Log.w(TAG, "GPS provider disabled")
                    isGpsConnected = false
                    gpsSpeed = 0.00
                    updateVideoLockoutState()
                }
            }
            
            // Register GPS updates on main thread
            withContext(Dispatchers.Main) {
                try {
                    // requestLocationUpdates without a Looper argument uses the calling thread's
                    // Looper, which is why this block runs on Dispatchers.Main. Without the fine
                    // location permission nothing is registered, but the timeout loop still runs.
                    if (ActivityCompat.checkSelfPermission(this@GPIOService, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        
                        // Request high-frequency GPS updates
                        locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            100L, // 100ms = 10Hz update rate (high frequency)
                            0f,   // 0 meters minimum distance for more frequent updates
                            locationListener!!
                        )
                        Log.i(TAG, "GPS high-frequency updates registered (100ms, 0m)")
                        
                        // Get last known location for immediate data
                        try {
                            // The cached fix only fills currentLocation. It does not touch
                            // isGpsConnected, gpsSpeed or lastGpsDataTime.
                            val lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                            if (lastLocation != null) {
                                currentLocation = lastLocation
                            }
                        } catch (e: Exception) {
                            // No cached location available
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to register GPS updates", e)
                }
            }
            
            // Monitor timeout
            while (true) {
                delay(5000) // Check every 5 seconds
                
                // Worked cases: provider off while connected means disconnect; provider on,
                // disconnected, last fix 30 s ago means reconnect; connected with a fix 70 s old
                // means stale. An age of exactly 60000 ms matches neither the reconnect branch nor
                // the stale branch.
                val timeSinceLastUpdate = System.currentTimeMillis() - lastGpsDataTime
                val providerEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                
                if (!providerEnabled && isGpsConnected) {
                    Log.w(TAG, "GPS provider disabled")
                    isGpsConnected = false
                    gpsSpeed = 0.00
                    updateVideoLockoutState()
                } else if (providerEnabled && !isGpsConnected && timeSinceLastUpdate < GPS_DATA_TIMEOUT) {
                    Log.i(TAG, "GPS re-enabled with recent data")
                    isGpsConnected = true
                    updateVideoLockoutState()
                } else if (isGpsConnected && timeSinceLastUpdate > GPS_DATA_TIMEOUT) {
                    Log.w(TAG, "GPS data is stale (${timeSinceLastUpdate/1000}s old)")
                    isGpsConnected = false
                    gpsSpeed = 0.00
                    updateVideoLockoutState()
                }
            }
        }
    }
    
    
    // Handles a source change
    suspend fun handleSourceChange(toAndroidSource: Boolean) {
        // The mutex serializes the notification, touch state and lockout update here. The switch
        // functions are launched as new coroutines, so the lock is released without waiting for
        // them to finish.
        sourceSwitchMutex.withLock {
            if (toAndroidSource) {
                Log.i(TAG, "Switching to EV Play source")
                AppLogger.i(TAG, "Source switch: Vehicle -> EV Play")
                updateNotification("Source: EV Play")
                
                if (::videoLockoutManager.isInitialized) {
                    videoLockoutManager.resetLockoutTimer()
                }
                serviceScope.launch {
                    switchToEvPlaySource()
                }
            } else {
                Log.i(TAG, "Switching to Vehicle source")
                AppLogger.i(TAG, "Source switch: EV Play -> Vehicle")
                updateNotification("Source: Vehicle")
                
                Log.d(TAG, "TouchService remains active during vehicle source")
                if (isTouchServiceBound && touchService != null) {
                    touchService!!.setSourceState(false)
                }
                
                serviceScope.launch {
                    switchToVehicleSource()
                }
            }
            
            // Update video lockout state after source change
            updateVideoLockoutState()
        }
    }
    
    // Source switch commands are currently disabled; always reports success
    suspend fun sendSourceSwitchCommands(toAndroidSource: Boolean): Boolean {
        // Both arguments give the same true result, and no shell or I2C write happens.
        Log.d(TAG, "I2C commands disabled due to permission restrictions")
        Log.d(TAG, "Would execute: ${if (toAndroidSource) "Android source I2C commands" else "Vehicle source I2C commands"}")
        return true
    }
    
    /**
     * Forces the Android source if it is not active, then re-sends the screen-on, LED-driver and
     * brightness writes. It runs in its own coroutine, so the monitorGPIO callback returns at
     * once.
     */
    private fun performScreenRecovery() {
        serviceScope.launch {
            Log.i(TAG, "Performing screen recovery...")
            
            // Switch from vehicle to EV Play if needed
            if (!currentSourceIsAndroid) {
                Log.i(TAG, "Screen recovery: Switching to EV Play source")
                // Set switch GPIO high
                GPIOManager.runShellCommand("echo 1 > /sys/class/gpio/gpio133/value")
                // Setting the field before handleSourceChange means the next monitorGPIO callback
                // reporting GPIO 133 high matches it and does not launch a second source change.
                currentSourceIsAndroid = true
                handleSourceChange(true)
                delay(500) // Give time for source switch
            }
            
            Log.i(TAG, "Screen recovery: Turning on screen")
            // The screen-on writes match the ones in adjustBrightness, followed by one extra
            // register write at 0x1F.
            runShellCommand("i2cset -y 1 0x32 0x20 0x09 b")
            delay(50)
            runShellCommand("i2cset -y 1 0x32 0x1E 0x09 b")
            delay(50)
            runShellCommand("i2cset -y 1 0x32 0x1F 0x09 b")
            delay(50)
            
            // Initialize LED drivers
            Log.i(TAG, "Screen recovery: Initializing LED drivers")
            // Both LED drivers, at 0x2c and 0x3c, receive the same commands, matching how
            // adjustBrightness writes brightness.
            runShellCommand("i2cset -y 1 0x2c 0x20 0x02 0x00 i")
            delay(50)
            runShellCommand("i2cset -y 1 0x3c 0x20 0x02 0x00 i")
            delay(50)
            
            // Set brightness to 75%
            Log.i(TAG, "Screen recovery: Setting brightness to 75%")
            runShellCommand("i2cset -y 1 0x2c 0x28 0x00 0x40 i")
            delay(50)
            runShellCommand("i2cset -y 1 0x3c 0x28 0x00 0x40 i")
            
            // With isScreenOn set, the next adjustBrightness call skips its own screen-on writes.
            isScreenOn = true
            Log.i(TAG, "Screen recovery completed")
        }
    }
    
    /**
     * Polls every 250 ms and acts only on the Android source. Auto mode rewrites the computed
     * level on every tick. Otherwise, a sysfs change of more than 5 since the previous tick is
     * written back to the LED drivers: 100 to 110 triggers, 100 to 104 does not.
     */
    private fun monitorBrightness() {
        serviceScope.launch {
            var lastBrightness = -1
            while (true) {
                try {
                    val settings = userRepository.getDisplaySettings()
                    val brightnessFile = File("/sys/class/backlight/backlight/brightness")
                    // If the file is missing or unparsable, the exception is logged and
                    // lastBrightness stays unchanged for the next tick.
                    val currentBrightness = brightnessFile.readText().trim().toInt()
                    
                    if (currentSourceIsAndroid) {
                        if (settings.autoBrightness && settings.nightModeEnabled) {
                            val effectiveBrightness = calculateAutoBrightness(settings)
                            adjustBrightness(effectiveBrightness)
                        } else if (lastBrightness != -1 && Math.abs(currentBrightness - lastBrightness) > 5) {
                            // The -1 start value makes the first tick only record a baseline,
                            // never a write.
                            adjustBrightness(currentBrightness)
                        }
                    }
                    // The baseline is updated on every successful tick, even on the vehicle
                    // source, so a change made there is not replayed after switching back.
                    lastBrightness = currentBrightness
                } catch (e: Exception) {
                    Log.e(TAG, "Error in brightness monitoring", e)
                }
                delay(250)
            }
        }
    }
    
    /**
     * Converts the clock and the night window to minutes since midnight and treats the window as
     * half-open. It then maps the chosen percent to 0 to 255.
     */
    private fun calculateAutoBrightness(settings: com.example.evplayv1.data.DisplaySettings): Int {
        val calendar = java.util.Calendar.getInstance()
        val hour = calendar.get(java.util.Calendar.HOUR_OF_DAY)
        val minute = calendar.get(java.util.Calendar.MINUTE)
        val currentMinutes = hour * 60 + minute
        
        val startMinutes = settings.nightModeStartHour * 60 + settings.nightModeStartMinute
        val endMinutes = settings.nightModeEndHour * 60 + settings.nightModeEndMinute
        
        // Example window 20:00 to 06:30: startMinutes is 1200 and endMinutes is 390, so the
        // midnight-crossing branch applies. 23:15 (1395) and 05:00 (300) are night, and 12:00
        // (720) is day. Equal start and end never count as night.
        val isNightTime = if (startMinutes <= endMinutes) {
            // Night mode doesn't cross midnight
            currentMinutes >= startMinutes && currentMinutes < endMinutes
        } else {
            // Night mode crosses midnight
            currentMinutes >= startMinutes || currentMinutes < endMinutes
        }
        
        // With integer arithmetic, 40 percent gives 40*255/100 = 102. coerceIn clamps out-of-range
        // settings, so 120 percent becomes 255.
        val brightnessPercent = if (isNightTime) {
            settings.nightBrightness
        } else {
            settings.dayBrightness
        }
        
        // Convert percentage to 0-255 range
        return (brightnessPercent * 255 / 100).coerceIn(0, 255)
    }
    
    /**
     * Does nothing on the vehicle source. Values outside 0 to 255 are dropped silently. Otherwise
     * the value is mapped through BrightnessManager.mapBrightness and the same hex word is written
     * to both LED drivers.
     */
    private fun adjustBrightness(brightness: Int) {
        try {
            if (currentSourceIsAndroid) {
                // Turn screen back on if it's off
                if (!isScreenOn) {
                    runShellCommand("i2cset -y 1 0x32 0x20 0x09 b")
                    runShellCommand("i2cset -y 1 0x32 0x1E 0x09 b")
                    isScreenOn = true
                }
                
                // Set brightness for LED drivers
                if (brightness >= 0 && brightness < 256) {
                    // Map brightness range to hardware range
                    val hardwareBrightness = BrightnessManager.mapBrightness(brightness)
                    // Hex with a "0x" prefix, as i2cset reads it; for example, a mapped value of 96 becomes "0x60".
                    val brightnessHex = "0x" + hardwareBrightness.toString(16)
                    
                    // The two writes are independent. A failure on 0x2c is logged by
                    // runShellCommand and does not stop the write to 0x3c.
                    runShellCommand("i2cset -y 1 0x2c 0x28 0x00 $brightnessHex i")
                    
                    runShellCommand("i2cset -y 1 0x3c 0x28 0x00 $brightnessHex i")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting brightness", e)
        }
    }

    /**
     * chmod 666 lets non-root processes open the I2C bus and uinput. modprobe loads uinput before
     * the touch input device is created. The nine register writes to 0x0c follow with 50 ms gaps.
     */
    private suspend fun initializeI2CAliases() {
        Log.d(TAG, "Initializing I2C aliases...")
        runShellCommand("chmod 666 /dev/i2c-1")
        runShellCommand("chmod 666 /dev/uinput") // For touchscreen input
        runShellCommand("modprobe uinput") // Ensure uinput module is loaded
        delay(100)
        runShellCommand("i2cset -y 1 0x0c 0x70 0x58 b")
        delay(50)
        runShellCommand("i2cset -y 1 0x0c 0x71 0x78 b")
        delay(50)
        runShellCommand("i2cset -y 1 0x0c 0x77 0x58 b")
        delay(50)
        runShellCommand("i2cset -y 1 0x0c 0x78 0x78 b")
        delay(50)
        runShellCommand("i2cset -y 1 0x0c 0x72 0x90 b")
        delay(50)
        runShellCommand("i2cset -y 1 0x0c 0x79 0x90 b")
        delay(50)
        runShellCommand("i2cset -y 1 0x0c 0x73 0x92 b")
        delay(50)
        runShellCommand("i2cset -y 1 0x0c 0x7A 0x92 b")
        delay(50)
        runShellCommand("i2cset -y 1 0x0c 0x03 0xDA b")
        delay(50)
        Log.d(TAG, "I2C aliases configured.")
    }

    /**
     * Starts a root shell with "su 0", writes the command to its stdin, and closes stdin so the
     * shell exits after running it. Redirects such as "echo 1 > file" work because the shell
     * interprets the text. The calling thread blocks until the shell exits.
     */
    private fun runShellCommand(command: String): Boolean {
        return try {
            val process = Runtime.getRuntime().exec("su 0")
            process.outputStream.bufferedWriter().use { writer ->
                writer.write(command)
                writer.newLine()
                writer.flush()
            }
            val exitCode = process.waitFor()
            process.destroy()
            if (exitCode != 0) Log.w(TAG, "Shell command failed: $command")
            // Returns true only for exit code 0, which is the shell's status after its last
            // command. Exceptions, such as su being unavailable, are logged and return false.
            exitCode == 0
        } catch (e: Exception) {
            Log.e(TAG, "Shell command error: $command", e)
            false
        }
    }
    
    /**
     * Switches to the vehicle source once Drive has lasted the configured number of minutes.
     * timeEnteredDrive is cleared on every path after the enabled check, so each Drive period is
     * evaluated once.
     */
    fun handleAutoSwitch() {
        if (!userRepository.getAutoSwitchEnabled()) {
            Log.d(TAG, "Auto Switch is disabled")
            return
        }
        
        // A null timeEnteredDrive counts as 0 ms. With a 0-minute setting, 0 >= 0 still passes and
        // triggers the switch.
        val timeInDrive = timeEnteredDrive?.let { System.currentTimeMillis() - it } ?: 0L
        val requiredMinutes = userRepository.getAutoSwitchMinutes()
        // Example: 5 minutes gives 300000 ms, so an entry 6 minutes ago (360000 ms) passes and one
        // 4 minutes ago (240000 ms) does not.
        val requiredTime = requiredMinutes * 60 * 1000L
        
        if (timeInDrive >= requiredTime) {
            Log.i(TAG, "Auto Switch activated: Was in Drive for ${timeInDrive/1000/60} minutes (required: $requiredMinutes)")
            AppLogger.i(TAG, "Auto Switch: Switching to vehicle source after $requiredMinutes minutes in Drive")
            
            // Check if we're on EV Play source and switch to vehicle
            if (currentSourceIsAndroid) {
                // Use GPIOManager to request the toggle with cooldown check
                serviceScope.launch {
                    val success = GPIOManager.requestToggle()
                    if (success) {
                        Log.i(TAG, "Auto Switch: Successfully switched to vehicle source")
                        updateNotification("Auto-switched to Vehicle source")
                    } else {
                        Log.w(TAG, "Auto Switch: Source switch blocked by cooldown")
                    }
                }
            } else {
                Log.i(TAG, "Auto Switch: Already on vehicle source, no action needed")
            }
        } else {
            Log.d(TAG, "Auto Switch: Only in Drive for ${timeInDrive/1000/60} minutes, need $requiredMinutes minutes")
        }
        
        // Reset the timer
        timeEnteredDrive = null
    }
    
    /**
     * Checks five gates in order: setting on, Android source, speed at or above the threshold,
     * cooldown expired, then distance to saved location 1 and then location 2. The first location
     * within 30.48 m triggers a toggle request.
     */
    fun checkLocationAutoSwitch(location: Location) {
        // Check if auto switch is enabled
        if (!userRepository.getLocationAutoSwitchEnabled()) {
            return
        }
        
        // Only check for auto-switch when on EV Play source
        if (!currentSourceIsAndroid) {
            return
        }
        
        // Check speed requirement
        val requiredSpeed = userRepository.getLocationAutoSwitchSpeedThreshold()
        // Uses the speed of this fix rather than gpsSpeed, with the same m/s-to-mph factor as the
        // listener.
        val currentSpeedMph = location.speed * 2.23694 // Convert m/s to mph
        
        if (currentSpeedMph < requiredSpeed) {
            Log.d(TAG, "Location Auto Switch: Speed ${String.format("%.1f", currentSpeedMph)} mph is below threshold $requiredSpeed mph")
            return
        }
        
        // Check cooldown period to prevent rapid switching
        val currentTime = System.currentTimeMillis()
        // The cooldown clock advances only after a successful toggle. After a blocked toggle, the
        // next qualifying fix tries again.
        if (currentTime - lastLocationSwitchTime < LOCATION_SWITCH_COOLDOWN) {
            return
        }
        
        // Either location may be null, in which case it is skipped. Each is destructured into a
        // name and a latitude/longitude pair.
        val location1 = userRepository.getAutoSwitchLocation1()
        val location2 = userRepository.getAutoSwitchLocation2()
        
        var activatedLocation: String? = null
        
        // Check distance to location 1
        location1?.let { (name, lat, lng) ->
            val results = FloatArray(1)
            // distanceBetween writes the distance in meters into results[0].
            Location.distanceBetween(
                location.latitude, location.longitude,
                lat, lng,
                results
            )
            val distanceInMeters = results[0]
            
            // 100 feet = 30.48 meters
            if (distanceInMeters <= 30.48f) {
                activatedLocation = name
                Log.i(TAG, "Within 100 feet of location 1: $name (${distanceInMeters}m)")
            }
        }
        
        // Check distance to location 2 if location 1 didn't trigger
        if (activatedLocation == null) {
            // Checked only when location 1 did not match, so when both are within range, location
            // 1's name is the one reported.
            location2?.let { (name, lat, lng) ->
                val results = FloatArray(1)
                Location.distanceBetween(
                    location.latitude, location.longitude,
                    lat, lng,
                    results
                )
                val distanceInMeters = results[0]
                
                // 100 feet = 30.48 meters
                if (distanceInMeters <= 30.48f) {
                    activatedLocation = name
                    Log.i(TAG, "Within 100 feet of location 2: $name (${distanceInMeters}m)")
                }
            }
        }
        
        // If a location triggered, switch to vehicle source
        activatedLocation?.let { locationName ->
            Log.i(TAG, "Location Auto Switch activated at: $locationName (speed: ${String.format("%.1f", currentSpeedMph)} mph)")
            AppLogger.i(TAG, "Location Auto Switch: Switching to vehicle source at $locationName")
            
            // The toggle runs asynchronously, and currentTime is the time of this fix, not the
            // time the toggle completed.
            serviceScope.launch {
                // Use GPIOManager to request the toggle with cooldown check
                val success = GPIOManager.requestToggle()
                if (success) {
                    Log.i(TAG, "Location Auto Switch: Successfully switched to vehicle source")
                    updateNotification("Auto-switched at $locationName")
                    // Only a successful toggle starts the 5-minute cooldown.
                    lastLocationSwitchTime = currentTime
                } else {
                    Log.w(TAG, "Location Auto Switch: Source switch blocked by cooldown")
                }
            }
        }
    }
    
    /**
     * Decision table: connected with gear "D" blocks; connected with another gear such as "P"
     * unblocks, with the reason "Vehicle in gear: P"; connected with gear "--" blocks; not
     * connected blocks. The block is applied only while the Android source is active.
     */
    fun updateVideoLockoutState() {
        Log.d(TAG, "updateVideoLockoutState: canBusConnected=$canBusConnected, currentGear=$currentGear")
        
        // Missing CAN data is either no connection or the "--" gear sentinel. Both fall into the
        // locked branch.
        val hasValidCanData = canBusConnected && currentGear != "--"
        
        // Video is locked while in Drive; without valid CAN data it defaults to locked
        val shouldLockout = if (hasValidCanData) {
            currentGear == "D"
        } else {
            Log.w(TAG, "No valid CAN data - defaulting to video blocked for safety")
            true
        }
        
        // The reason is computed independently of shouldLockout, so the two must be edited
        // together to stay consistent.
        val reason = when {
            hasValidCanData && currentGear == "D" -> "Vehicle in Drive gear"
            hasValidCanData && currentGear != "D" -> "Vehicle in gear: $currentGear"
            canBusConnected && currentGear == "--" -> "CAN connected but no gear data"
            else -> "No CAN data - video disabled for safety"
        }
        
        // Log current state for debugging
        val finalLockout = shouldLockout && currentSourceIsAndroid
        Log.d(TAG, "Video lockout state: shouldLockout=$shouldLockout, currentSource=${if(currentSourceIsAndroid) "Android" else "Vehicle"}, finalLockout=$finalLockout, reason=$reason")
        
        // Only lock out video on Android source
        if (::videoLockoutManager.isInitialized) {
            videoLockoutManager.updateLockoutState(
                shouldBlock = finalLockout,
                reason = reason
            )
        }
    }
    
    /**
     * Reads the sysfs value file directly, without a shell. On any error it returns "0", so
     * callers read an unreadable pin as low: the vehicle source for 133, and ACC off for 134.
     */
    private fun readGpioValue(gpio: Int): String {
        val gpioPath = "/sys/class/gpio/gpio$gpio/value"
        return try {
            val value = File(gpioPath).readText().trim()
            
            // Special logging for GPIO 133 (switch)
            if (gpio == 133) {
                Log.i(TAG, "GPIO $gpio (switch) value: $value")
            } else {
                Log.d(TAG, "GPIO $gpio value: $value")
            }
            value
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read GPIO $gpio: ${e.message}")
            "0" // Return "0" on error
        }
    }
    
    /**
     * Drives GPIO 133 low, waits 10 s, then tries three power-off commands in turn with 2 s waits.
     * A later command runs only if the device is still up after the earlier one.
     */
    private fun initiateShutdown() {
        serviceScope.launch {
            try {
                Log.d(TAG, "Initiating graceful shutdown")
                
                // Set GPIO 133 output low
                Log.d(TAG, "Setting switch output to LOW")
                // Writes 0, the value that checkInitialSourceState reads as the vehicle source.
                // currentSourceIsAndroid itself is not changed here.
                runShellCommand("echo 0 > /sys/class/gpio/gpio133/value")
                
                // Wait 10 seconds
                Log.d(TAG, "Waiting 10 seconds before shutdown...")
                updateNotification("Shutting down in 10 seconds...")
                delay(10000)
                
                // Shutdown
                Log.d(TAG, "Executing shutdown command")
                updateNotification("Shutting down now...")
                // Each command's failure is only logged by runShellCommand, which is why the
                // sequence falls through to the next command.
                runShellCommand("reboot -p")
                delay(2000) // Give time for command to execute
                
                // If reboot -p fails, try alternative
                runShellCommand("shutdown -h now")
                delay(2000)
                
                // If still running, try other methods
                runShellCommand("poweroff")
                
            } catch (e: Exception) {
                Log.e(TAG, "Failed to initiate shutdown", e)
            }
        }
    }
    
    /**
     * After a 5 s start delay, re-pushes the lockout decision every 30 s, so the manager's state
     * is brought back to the current fields at least that often.
     */
    private fun monitorVideoLockoutHealth() {
        serviceScope.launch {
            Log.i(TAG, "Starting video lockout health monitoring")
            delay(5000)
            
            while (true) {
                try {
                    Log.d(TAG, "Video lockout health check - CAN: $canBusConnected, Gear: $currentGear")
                    
                    // Always update video lockout state
                    updateVideoLockoutState()
                    
                    // Re-apply the lockout state while on the EV Play source
                    if (::videoLockoutManager.isInitialized && currentSourceIsAndroid) {
                        // Repeats the same rules and reasons as updateVideoLockoutState. Any
                        // change to the lockout rules has to be made in both places.
                        val hasValidCanData = canBusConnected && currentGear != "--"
                        val shouldLockout = if (hasValidCanData) {
                            currentGear == "D"
                        } else {
                            true // Default to locked for safety
                        }
                        
                        val reason = when {
                            hasValidCanData && currentGear == "D" -> "Vehicle in Drive gear"
                            hasValidCanData && currentGear != "D" -> "Vehicle in gear: $currentGear"
                            canBusConnected && currentGear == "--" -> "CAN connected but no gear data"
                            else -> "No CAN data - video disabled for safety"
                        }
                        
                        // On the Android source this is the second push of the same decision in
                        // one tick, after the push from updateVideoLockoutState above.
                        videoLockoutManager.updateLockoutState(
                            shouldBlock = shouldLockout && currentSourceIsAndroid,
                            reason = reason
                        )
                    }
                    
                    Log.d(TAG, "Video lockout health check completed")
                } catch (e: Exception) {
                    Log.e(TAG, "Error in video lockout health check", e)
                }
                
                delay(30000) // Check every 30 seconds
            }
        }
    }
    
    /**
     * Returning null makes bindService calls to this service fail. The companion lookup is the
     * only way in.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
    
    /**
     * START_STICKY lets the system recreate the service after it is killed, which reruns the whole
     * onCreate setup, including the shell setup commands.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }
    
    /**
     * instance is cleared first so getCurrentCanBusManager stops returning this service's manager.
     * The listeners and managers are torn down next, and cancelling serviceScope last ends every
     * polling loop.
     */
    override fun onDestroy() {
        super.onDestroy()
        instance = null // Clear the instance reference
        Log.i(TAG, "Service being destroyed, cleaning up resources")
        
        // Only the ACC loop checks this flag. The other loops run until the scope is cancelled
        // below.
        accMonitoringEnabled = false
        
        // Stop GPS updates
        locationListener?.let {
            // Uses the same listener object that was registered. If the GPS coroutine had not
            // created it yet, this step is skipped.
            locationManager.removeUpdates(it)
            Log.i(TAG, "Stopped GPS location updates")
        }
        
        if (::videoLockoutManager.isInitialized) {
            videoLockoutManager.destroy()
        }
        // Guarded because the service can be destroyed before the startup sequence reaches
        // initializeCanBus.
        if (::canBusManager.isInitialized) {
            canBusManager.stop()
        }
        // Stop and unbind TouchService safely
       touchService?.stop()
        // Unbinds only while bound, since unbinding a connection that is not registered throws
        // IllegalArgumentException.
        if (isTouchServiceBound) {
            unbindService(touchServiceConnection)
            isTouchServiceBound = false
        }

        // Stop the TouchService
        val touchServiceIntent = Intent(this, TouchService::class.java)
        // Needed because bindToTouchService also started TouchService, and unbinding alone does
        // not stop a started service.
        stopService(touchServiceIntent)

        // Release wake lock if held
        wakeLock?.let {
            // isHeld is false once the 600000 ms timeout has passed, and releasing an unheld lock
            // would throw.
            if (it.isHeld) {
                it.release()
                Log.i(TAG, "Released wake lock")
            }
        }

        // Coroutines blocked inside runShellCommand's waitFor are not interrupted by cancellation
        // and finish their current command first.
        serviceScope.cancel()
    }
    
    /**
     * Runs on every onCreate. Creating a channel with an existing id keeps the channel, including
     * any importance the user has changed.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "EV Play Service",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }
    
    /**
     * setPriority only affects devices before Android 8. On newer devices the channel's
     * IMPORTANCE_DEFAULT applies.
     */
    private fun buildNotification(contentText: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("EV Play")
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.ic_notification_overlay)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
    
    /**
     * Posting again under NOTIFICATION_ID replaces the foreground notification's text in place
     * instead of adding a second notification.
     */
    private fun updateNotification(contentText: String) {
        val notification = buildNotification(contentText)
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
}
