/*
 * Checks MainActivity's startup permission chain, its GPIO status page and the overlays its key
 * sequences open, all under Robolectric. Pins are simulated by value files under /sys/class/gpio
 * that the tests write and the app reads. ServiceHost grants permissions, delivers GPS fixes and
 * is pumped together with the main looper and the compose clock in each waitFor round. Permission
 * dialogs are answered by replaying the platform's request intent with a result. Overlay windows
 * are found among the views held by Robolectric's window manager shadow.
 */
package com.example.evplayv1

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.evplayv1.service.TouchCalibrationOverlay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

/** The start's permission chain, the status page and the key sequences, as a person meets them in MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ActivityJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun useServer() = StandInServer.use()
        @AfterClass @JvmStatic fun releaseServer() = StandInServer.release()
    }

    @get:Rule(order = 0) val server = StandInServer()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * The extras of the platform's permission request intent, used to read what was asked and to
     * send back the answer.
     */
    private val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    private val results = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    /**
     * Set only by the key test, so that stopServices ends the services that test's host made.
     */
    private var host: ServiceHost? = null

    @After
    fun stopServices() {
        // Calls onDestroy on every service the host made, ending them with the test.
        host?.services?.values?.forEach { it.onDestroy() }
    }

    private fun signIn() = runBlocking {
        val repository = EVPApplication.userRepository
        assertTrue(repository.registerUser("pat@example.com", "secret", "Pat Lee", false).isSuccess)
        assertTrue(repository.loginUser("pat@example.com", "secret").isSuccess)
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { waitFor { true } }

    /**
     * Each round advances the looper, the optional host and the compose clock by the same 50 ms,
     * so timers on every side keep pace with the real sleep.
     */
    private fun waitFor(host: ServiceHost? = null, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        do {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            host?.pump()
            rule.mainClock.advanceTimeBy(50)
            rule.waitForIdle()
            if (condition()) return
        } while (System.currentTimeMillis() < end)
        throw AssertionError("timed out")
    }

    /**
     * Drains Robolectric's queue of started services: each call returns only those started since
     * the previous call, so it can both check the queue and clear it.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
    /**
     * Writes the pin's value file with a trailing newline, in the form a sysfs value file has.
     */
    private fun setPin(n: Int, value: Int) = File("/sys/class/gpio/gpio$n/value").writeText("$value\n")
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * True only when every given content description is shown.
     */
    private fun pins(vararg states: String) = states.all { rule.onAllNodes(hasContentDescription(it)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun permissionsAreAskedInChainAndThenGPIOServiceIsStarted() {
        val scenario = launch()
        // A person allows each request in the permission dialog.
        fun allow(vararg permissions: String) = scenario.onActivity { activity ->
            val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .last { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
            assertEquals(permissions.toList(), request.intent.getStringArrayExtra(names)!!.toList())
            shadowOf(app).grantPermissions(*permissions)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                Intent().putExtra(names, permissions).putExtra(results, IntArray(permissions.size)))
        }
        // Before any answer, only WatchdogService has been started.
        assertEquals(listOf(WatchdogService::class.java.name), startedServices())
        allow(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        waitFor { true }
        // Allowing Bluetooth starts nothing yet; GPIOService starts only after notifications are
        // allowed too.
        assertEquals(emptyList<String>(), startedServices())
        allow(Manifest.permission.POST_NOTIFICATIONS)
        waitFor { true }
        assertEquals(listOf(GPIOService::class.java.name), startedServices())
        // The heartbeat file holds a millisecond time, which must fall within the last minute.
        val beat = File(app.filesDir, "evplay_heartbeat").readText().toLong()
        assertTrue(System.currentTimeMillis() - beat in 0..60_000)
    }

    @Test
    fun theStatusPageFollowsThePinsAndGpsSwitchesToTheVehicleAndResetsAndroidAuto() {
        signIn()
        val host = ServiceHost(app) // the permissions; the services are left unmade, so the pins change only here
        // Starting pins: 38 and 135 off, 133 and 134 on.
        listOf(38 to 0, 135 to 0, 133 to 1, 134 to 1).forEach { (n, v) -> setPin(n, v) }
        launch()
        waitFor { pins("RF Relay (GPIO 38) off", "Override (GPIO 135) off", "Switch Output (GPIO 133) on", "ACC Power (GPIO 134) on") }
        setPin(38, 1)
        setPin(135, 1)
        setPin(134, 0)
        waitFor { pins("RF Relay (GPIO 38) on", "Override (GPIO 135) on", "ACC Power (GPIO 134) off") }
        // Pins are put back to their starting values through the rest of the test, because the
        // files stay on the host's disk after it ends.
        setPin(135, 0)

        // 10 m/s is about 22.37 mph and is shown as 22; the position is shown to five decimals.
        host.gpsFix(37.4219, -122.084, 10f)
        waitFor { shown("GPS: On") && shown("GPS Speed: 22 mph") && shown("Position: 37.42190, -122.08400") }

        rule.onNode(hasText("Switch to Vehicle") and hasClickAction()).performScrollTo().performClick()
        waitFor { pins("Switch Output (GPIO 133) off") }
        // The app itself wrote 0 to the switch pin's file.
        assertEquals("0", File("/sys/class/gpio/gpio133/value").readText().trim())

        // The USB gadget is turned off and, a second later, on again; then the dialog tells.
        val usb = File("/sys/class/android_usb/android0/enable")
        rule.onNode(hasText("Reset Android Auto") and hasClickAction()).performScrollTo().performClick()
        waitFor { usb.readText().trim() == "0" }
        waitFor { usb.readText().trim() == "1" && shown("Android Auto Reset Complete") }
        rule.onNode(hasText("OK") and hasClickAction()).performClick()
        waitFor { !shown("Android Auto Reset Complete") }
        setPin(38, 0)
        setPin(134, 1)
    }

    /**
     * Each press is a down and an up event; times repeats the pair.
     */
    private fun press(scenario: ActivityScenario<MainActivity>, key: Int, times: Int = 1) = scenario.onActivity { activity ->
        repeat(times) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }
    }

    /** The overlay window showing [text]. */
    private fun overlay(text: String): View? {
        // Searches each window's tree recursively for a TextView whose text starts with the given
        // text, and returns the first window that has one.
        fun has(view: View): Boolean = (view is TextView && view.text.startsWith(text)) ||
            (view is ViewGroup && (0 until view.childCount).any { has(view.getChildAt(it)) })
        return Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.firstOrNull(::has)
    }

    /**
     * A down and then an up at the same point, with both event times 0.
     */
    private fun touch(view: View, x: Float, y: Float) {
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0))
        }
    }

    @Test
    fun keysOnTheMainScreenToggleTheCalibrationGridAndOpenTheDrawingOverlay() {
        signIn()
        val host = ServiceHost(app).also { this.host = it }
        val scenario = launch()
        // Clears the services queued by the launch; the test does not check them.
        startedServices() // GPIOService and the watchdog are left unmade: the overlays are made from here on
        // Five grave-key presses open the calibration grid; five more close it again.
        press(scenario, KeyEvent.KEYCODE_GRAVE, 5)
        waitFor(host) { overlay("Touch each target") != null }
        assertTrue(TouchCalibrationOverlay.isOverlayActive())
        val grid = overlay("Touch each target")!!
        // A touch 3 and 4 px off the target at width/6, height/6. For a 1200 by 800 view the
        // target is 200,133, the touch lands at 203,137.33, and the saved line is 200,133,203,137.
        touch(grid, grid.width / 6f + 3, grid.height / 6f + 4)
        // S saves the touched points to POINTS_FILE.
        press(scenario, KeyEvent.KEYCODE_S)
        val saved = File(app.filesDir, TouchCalibrationOverlay.POINTS_FILE)
        waitFor(host) { saved.exists() }
        assertEquals("${grid.width / 6},${grid.height / 6},${grid.width / 6 + 3},${grid.height / 6 + 4}\n", saved.readText())
        press(scenario, KeyEvent.KEYCODE_GRAVE, 5)
        waitFor(host) { overlay("Saved 1 points") == null }
        assertFalse(TouchCalibrationOverlay.isOverlayActive())

        // Five D presses open the drawing overlay, which reports each touch.
        press(scenario, KeyEvent.KEYCODE_D, 5)
        waitFor(host) { overlay("Touch to see coordinates") != null }
        val drawing = overlay("Touch to see coordinates")!!
        touch(drawing, 120f, 80f)
        assertTrue(overlay("Raw: (120, 80) | Local: (120, 80)") != null)
        val close = drawing.findViewWithText("Close")
        close.performClick()
        waitFor(host) { overlay("Raw:") == null }
        assertFalse(DrawingOverlayService.isShowing())
    }

    /**
     * findViewsWithText matches any text that contains the given text, ignoring case, so the first
     * view whose text is exactly equal is picked; a view that is not a TextView makes the cast
     * throw.
     */
    private fun View.findViewWithText(text: String): View =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first { (it as TextView).text == text }
}
