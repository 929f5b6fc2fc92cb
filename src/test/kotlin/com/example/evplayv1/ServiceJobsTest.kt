package com.example.evplayv1

import android.app.Application
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.evplayv1.data.DisplaySettings
import com.example.evplayv1.data.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.SimpleTimeZone
import java.util.TimeZone

/**
 * Ends the pin loops of GPIOServices made before, as the end of their process would: GPIOManager's
 * loop never ends by itself, and ends when its poll sleep is interrupted. Its coroutine then fails
 * with InterruptedException, which runTest takes in, so no later test is told of it. (Not for use
 * inside a Compose test: its own runTest would be told too.)
 */
internal fun endPinLoops() {
    fun interrupt() = runCatching {
        runTest {
            repeat(100) {
                val loops = Thread.getAllStackTraces().filterValues { stack ->
                    stack.any { it.className.startsWith("com.example.evplayv1.GPIOManager\$monitorPins") }
                }.keys
                if (loops.isEmpty()) return@runTest Thread.sleep(100)
                loops.forEach { it.interrupt() }
                Thread.sleep(20)
            }
        }
    }.exceptionOrNull()
    val before = interrupt()
    // Exceptions other tests' coroutines left unreported stop runTest from starting: end the loops, then report those.
    if (before != null && before.javaClass.simpleName == "UncaughtExceptionsBeforeTest") {
        interrupt()
        if (before.suppressed.any { it !is InterruptedException }) throw before
    }
}

/**
 * The service jobs: GPIOService and GPIOManager as the app runs them, on the device stand-ins
 * (pins in /sys/class/gpio, the root shell and i2c tools logging to $EVPLAY_STUB_LOG).
 */
@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val repository = UserRepository(app)
    private val stubLog = File(System.getenv("EVPLAY_STUB_LOG"))
    private var logStart = 0L
    private val zone: TimeZone = TimeZone.getDefault()
    private lateinit var host: ServiceHost
    private lateinit var service: GPIOService

    @Before
    fun device() {
        endPinLoops()
        listOf(38 to 0, 135 to 0, 134 to 1, 133 to 0).forEach { (n, v) -> setPin(n, v) }
        File("/sys/class/backlight/backlight/brightness").writeText("200\n")
        logStart = stubLog.length()
    }

    @After
    fun stop() {
        TimeZone.setDefault(zone)
        if (::host.isInitialized) {
            host.services.remove(GPIOService::class.java)?.onDestroy()
            host.pump()
        }
        endPinLoops()
    }

    /** The host starts GPIOService; its startup sequence runs through to the CAN bus. */
    private fun start() {
        host = ServiceHost(app)
        service = host.service(GPIOService::class.java)
        until("startup") { GPIOService.getCurrentCanBusManager() != null }
    }

    private fun pin(n: Int) = File("/sys/class/gpio/gpio$n/value").readText().trim()
    private fun setPin(n: Int, value: Int) = File("/sys/class/gpio/gpio$n/value").writeText("$value\n")

    /** What the stand-ins logged since logStart. */
    private fun log() = RandomAccessFile(stubLog, "r").use { f ->
        f.seek(logStart)
        ByteArray((f.length() - logStart).toInt()).also { f.readFully(it) }.decodeToString()
    }

    /** Lets real time pass for the service's threads while the main looper and the host keep up. */
    private fun step() {
        Thread.sleep(25)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
        host.pump()
    }

    private fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step()
    }

    private fun until(what: String, ms: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            step()
        }
    }

    /** The RF relay held high for [ms]. */
    private fun press(ms: Long) {
        setPin(38, 1)
        run(ms)
        setPin(38, 0)
        run(300)
    }

    private fun evPlay() = until("the EV Play source") { pin(133) == "1" && service.currentSourceIsAndroid }
    private fun vehicle() = until("the vehicle source") { pin(133) == "0" && !service.currentSourceIsAndroid }

    @Test
    fun aShortRfPulseTogglesTheSourceWithAThreeSecondCooldown() {
        start()
        press(300)
        evPlay()
        press(300)
        until("the cooldown toast") { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().matches(Regex("Please wait [123] seconds before switching sources again")))
        assertEquals("1", pin(133))
        run(3000)
        press(300)
        vehicle()
        // The soft toggle: a second request before the pin change is seen meets the cooldown.
        run(3000)
        assertTrue(GPIOManager.requestToggle())
        assertFalse(GPIOManager.requestToggle())
        evPlay()
    }

    @Test
    fun aPressOfASecondOrMoreIsIgnoredAndRecoversTheScreen() {
        start()
        press(1500)
        until("the screen recovery") { "i2cset: 1-0x3c [0x28] <- 0x00 0x40 (i)" in log() }
        assertTrue("i2cset: 1-0x32 [0x20] <- 0x09 (b)" in log())
        assertTrue("i2cset: 1-0x2c [0x20] <- 0x02 0x00 (i)" in log())
        run(300)
        // The recovery put the EV Play source up; the release neither toggled nor met the cooldown.
        assertEquals("1", pin(133))
        assertTrue(service.currentSourceIsAndroid)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theOverrideInputForcesTheVehicleSource() {
        start()
        press(300)
        evPlay()
        setPin(135, 1)
        vehicle()
        // While the override is on, a pulse changes nothing.
        press(300)
        run(300)
        assertEquals("0", pin(133))
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun losingAccPowerWithPowerControlOnRunsTheShutdownSequence() {
        repository.setPowerControlEnabled(true)
        host = ServiceHost(app)
        // The service's coroutines run on a virtual clock, so its two minutes before watching ACC pass at once.
        val clock = TestCoroutineScheduler()
        val controller = Robolectric.buildService(GPIOService::class.java)
        GPIOService::class.java.getDeclaredField("serviceScope").apply { isAccessible = true }
            .set(controller.get(), CoroutineScope(StandardTestDispatcher(clock)))
        service = controller.create().get()
        host.services[GPIOService::class.java] = service
        fun advance(ms: Long) {
            clock.advanceTimeBy(ms)
            clock.runCurrent()
            shadowOf(Looper.getMainLooper()).idle()
        }
        setPin(133, 1)
        advance(125_000)
        logStart = stubLog.length()
        setPin(134, 0)
        // The switch output goes low first; the power-off commands follow ten seconds later.
        advance(5_000)
        assertEquals("0", pin(133))
        assertFalse(log(), "reboot:" in log())
        advance(15_000)
        val lines = log().lines().map { it.substringAfter(' ').substringAfter(' ') }
        assertTrue(log(), lines.containsAll(listOf("reboot: -p", "shutdown: -h now", "poweroff: ")))
    }

    /** Sets the default time zone so that the local time is [minutes] after midnight. */
    private fun localTime(minutes: Int) {
        val utc = (System.currentTimeMillis() / 60_000 % 1440).toInt()
        TimeZone.setDefault(SimpleTimeZone(((minutes - utc + 1440 + 720) % 1440 - 720) * 60_000, "local"))
    }

    private fun ledDrivers(level: String) {
        logStart = stubLog.length()
        until("the LED drivers at $level") {
            log().let { "i2cset: 1-0x2c [0x28] <- 0x00 $level (i)" in it && "i2cset: 1-0x3c [0x28] <- 0x00 $level (i)" in it }
        }
    }

    @Test
    fun autoBrightnessSetsTheNightOrDayLevelOtherwiseTheBacklightIsFollowed() {
        repository.saveDisplaySettings(
            DisplaySettings(autoBrightness = true, dayBrightness = 80, nightBrightness = 10, nightModeEnabled = true,
                nightModeStartHour = 22, nightModeEndHour = 6)
        )
        start()
        press(300)
        evPlay()
        // Night runs 22:00 to 06:00: 10 % is PWM 25, level 16; day 80 % is PWM 204, level 96.
        localTime(23 * 60 + 30)
        ledDrivers("0x10")
        localTime(5 * 60)
        ledDrivers("0x10")
        localTime(12 * 60)
        ledDrivers("0x60")
        // Without auto-brightness, a backlight change (PWM 100) is followed: level 59.
        repository.saveDisplaySettings(DisplaySettings(autoBrightness = false))
        run(500)
        File("/sys/class/backlight/backlight/brightness").writeText("100\n")
        ledDrivers("0x3b")
    }

    @Test
    fun aGpsFixNearASavedPlaceAboveTheSpeedThresholdSwitchesToTheVehicleOnceInFiveMinutes() {
        repository.setLocationAutoSwitchEnabled(true)
        repository.setLocationAutoSwitchSpeedThreshold(10)
        repository.setAutoSwitchLocation1("Home", 37.4219, -122.0840)
        val locations = app.getSystemService(LocationManager::class.java)
        // The GPS is switched on after the service has started.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        start()
        run(500)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fun fix(latitude: Double, longitude: Double, metresPerSecond: Float) {
            host.gpsFix(latitude, longitude, metresPerSecond)
            run(500)
        }
        fun evPlayAfterTheCooldown() {
            press(300)
            evPlay()
            run(3000)
        }
        evPlayAfterTheCooldown()
        fix(37.4220, -122.0841, 2f) // at Home, 4 mph
        fix(37.4319, -122.0840, 10f) // 22 mph, 1.1 km away
        assertEquals("1", pin(133))
        fix(37.4220, -122.0841, 10f) // 22 mph, 14 m from Home
        vehicle()
        assertEquals(22.37, service.gpsSpeed, 0.01)
        assertEquals(37.4220, service.currentLocation!!.latitude, 1e-6)
        run(3000)
        evPlayAfterTheCooldown()
        fix(37.4220, -122.0841, 10f)
        assertEquals("1", pin(133))
    }

    /** Puts a report in the touch controller (I2C 1/0x48): X, Y and the finger state at 0x10-0x14. */
    private fun finger(x: Int, y: Int, down: Boolean) {
        val bytes = listOf(x shr 8, x and 255, y shr 8, y and 255, if (down) 1 else 0).map { "0x%02x".format(it) }
        ProcessBuilder(listOf("i2cset", "-y", "1", "0x48", "0x10") + bytes + "i").start().waitFor()
        run(300)
    }

    @Test
    fun touchesReachTheVirtualDeviceOnlyOnTheEvPlaySourceAndASwitchLiftsThem() {
        start()
        until("the virtual touch device") { "uinput: register id=1 name=EV_Play_Touch_Device" in log() }
        assertTrue(log(), log().contains("\"maximum\":2999") && log().contains("\"maximum\":1499"))
        finger(1500, 750, true)
        finger(1500, 750, false)
        assertFalse(log(), "uinput: inject" in log())
        logStart = stubLog.length()
        press(300)
        evPlay()
        // The switch clears the controller's report and then sets the controller up again.
        until("the controller set up") { "i2cset: 1-0x48 [0x10] <- 0x00 0x00 0x00 0x00 (i)" in log() }
        assertTrue("i2cset: 1-0x48 [0x14] <- 0x00 (b)" in log())
        finger(1500, 750, true)
        until("the touch injected") { "uinput: inject id=1 events=3,0,1500 3,1,750 1,330,1 0,0,0" in log() }
        setPin(135, 1)
        vehicle()
        until("the finger lifted") { "uinput: inject id=1 events=1,330,0 0,0,0" in log() }
        finger(200, 100, true)
        assertEquals(2, log().lines().count { "uinput: inject" in it })
    }
}
