package com.example.evplayv1

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.evplayv1.canbus.CarBus
import com.example.evplayv1.video.Dumpsys
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** GPIOService following the gear from the MCP2515 stand-in: the video lockout in Drive, reverse forcing the vehicle source, the auto-switch after Drive. */
@RunWith(RobolectricTestRunner::class)
class VehicleGearJobsTest {
    companion object {
        /**
         * These are class-level hooks because the port is fixed once in StandInServer's companion,
         * so the URL is set before any test's app exists and is cleared after all of them.
         */
        @BeforeClass @JvmStatic fun useServer() = StandInServer.use()
        @AfterClass @JvmStatic fun releaseServer() = StandInServer.release()
    }

    /**
     * The rule starts a fresh server process for each test; its data folder is also where the
     * first test drops the video blacklist.
     */
    @get:Rule val server = StandInServer()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val repository = EVPApplication.userRepository
    /**
     * Kept so tearDown can reach every service the host created; it stays null in a test that
     * never starts one.
     */
    private var host: ServiceHost? = null

    @After
    fun tearDown() {
        // Each created service gets onDestroy, so none keeps running into the next test; the ?.
        // chain does nothing when no host was made.
        host?.services?.values?.forEach { it.onDestroy() }
        Dumpsys.reset()
    }

    /**
     * Returns only once the bus is connected and the gear is not "--", the value before any
     * reading, so every test begins from a known gear.
     */
    private fun startService(): GPIOService {
        return ServiceHost(app).also { host = it }.service(GPIOService::class.java).also { service ->
            waitUntil("CAN bus connected with a gear") { service.canBusConnected && service.currentGear != "--" }
        }
    }

    /**
     * Polls every 50 ms and fails with the description after the deadline (10 s by default);
     * idling the main looper each round lets toasts and posted state changes happen.
     */
    private fun waitUntil(what: String, seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * The source switch output as a text file: 1 is EV Play and 0 is the vehicle source, as
     * onEvPlay and the waits below use it.
     */
    private val sourcePin = File("/sys/class/gpio/gpio133/value")
    private fun source() = sourcePin.readText().trim()

    /** A person puts the display on EV Play (switch output high); GPIOManager and GPIOService follow it. */
    private fun GPIOService.onEvPlay() {
        Thread.sleep(300)   // GPIOManager's pin debounce has settled on the vehicle source
        sourcePin.writeText("1\n")
        waitUntil("EV Play source") { currentSourceIsAndroid && GPIOManager.isAndroidSourceActive() }
    }

    private fun GPIOService.gear(frame: String, gear: String) {
        // Only the newest frame needs sending, because the car repeats the last frame it was
        // given.
        CarBus.send(frame)
        waitUntil("gear $gear") { currentGear == gear }
    }

    @Test
    fun parkLetsAServerListedVideoAppPlayAndDriveSwitchesItToTheVehicleWithAToast() {
        runBlocking {
            assertTrue(repository.registerUser("gus@example.com", "secret", "Gus Lee", false).isSuccess)
            assertTrue(repository.loginUser("gus@example.com", "secret").isSuccess)
        }
        File(server.data, "video_blacklist.json").writeText("""[{"id":1,"app_package":"com.example.newtube","app_name":"NewTube","keywords":["newtube"]}]""")
        Dumpsys.focused("com.example.newtube")
        shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setIsMusicActive(true)
        // Third byte 04 starts the car in Drive, which the next assertion checks.
        CarBus.restart("150#000004")
        val service = startService()
        assertEquals("D", service.currentGear)
        service.onEvPlay()   // a switch to EV Play gets 10 s before the lockout acts: Park below ends that
        service.gear("150#000001", "P")
        // After 1.5 s in Park the source is still 1, so Park has stopped the countdown and no
        // switch happened.
        Thread.sleep(1500)
        assertEquals("1", source())

        service.gear("150#000004", "D")
        // Going back to Drive must put the vehicle source on within 3 s, followed by the toast
        // naming the reason.
        waitUntil("switch to the vehicle source", 3) { source() == "0" }
        waitUntil("the toast") { ShadowToast.getTextOfLatestToast() == "Switched to vehicle: Vehicle in Drive gear" }
    }

    @Test
    fun onGen2ReverseForcesTheVehicleSourceAndDriveThenParkAfterTheSetMinutesSwitches() {
        // Gen 2 makes the service read 0x6E1 frames; auto-switch is on with a one-minute
        // threshold.
        repository.saveVehicleInfoLocally(null, null, "Gen 2")
        repository.setAutoSwitchEnabled(true)
        repository.setAutoSwitchMinutes(1)
        CarBus.restart("6E1#00000000000B")
        val service = startService()
        assertEquals("P", service.currentGear)
        service.onEvPlay()
        // Reverse, sent while on EV Play, must force source 0 within 3 s.
        CarBus.send("6E1#000000000014")
        waitUntil("reverse forcing the vehicle source", 3) { source() == "0" }

        service.gear("6E1#00000000000C", "P")
        service.onEvPlay()
        val onEvPlay = System.currentTimeMillis()
        service.gear("6E1#000000000024", "D")
        // maxOf keeps the sleep at zero or more when reaching Drive already took longer than 3.5
        // s.
        Thread.sleep(maxOf(0, onEvPlay + 3500 - System.currentTimeMillis()))   // past the switch cooldown
        // Park after only a few seconds of Drive is below the one-minute threshold, so the source
        // must stay 1.
        service.gear("6E1#00000000000C", "P")
        Thread.sleep(500)
        assertEquals("under a minute in Drive", "1", source())

        CarBus.send("6E1#000000000024")
        waitUntil("Drive timed") { service.timeEnteredDrive != null }
        // Moving the recorded entry time back 60 000 ms makes the next Park count as a full minute
        // in Drive without waiting for it.
        service.timeEnteredDrive = service.timeEnteredDrive!! - 60_000
        service.gear("6E1#00000000000C", "P")
        waitUntil("auto-switch to the vehicle source", 3) { source() == "0" }
    }
}
