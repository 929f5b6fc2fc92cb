package com.example.evplayv1

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.evplayv1.data.DisplaySettings
import kotlinx.coroutines.runBlocking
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
import java.io.File
import java.time.Duration

/** The screens' ways in and out and the settings pages' own jobs, as a person uses them in MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ScreenJobsTest {
    /**
     * use and release bracket the whole class, while the instance rule below runs around each
     * test.
     */
    companion object {
        @BeforeClass @JvmStatic fun useServer() = StandInServer.use()
        @AfterClass @JvmStatic fun releaseServer() = StandInServer.release()
    }

    @get:Rule(order = 0) val server = StandInServer()
    /**
     * Order 1 makes the activity start only after the server rule has run.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads EVPApplication's current repository.
     */
    private val repository get() = EVPApplication.userRepository

    /**
     * Counts matches instead of asserting, so it returns false rather than failing when nothing is
     * shown.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = waitFor("never shown: $text") { shown(text) }
    /**
     * The first editable node whose text matches the label gets the text, which replaces any
     * earlier entry.
     */
    private fun type(label: String, text: String) = rule.onAllNodes(hasSetTextAction() and hasText(label))[0].performTextReplacement(text)
    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
    private fun back() = rule.onAllNodes(hasContentDescription("Back") and hasClickAction())[0].performClick()

    /** Lets the app's threads and the main looper run until [condition] holds. */
    private fun waitFor(failure: String, condition: () -> Boolean) {
        // Fails after 15 seconds. Each round gives other threads 50 ms of real time, moves the
        // main looper on by 50 ms and waits for Compose to settle.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError(failure)
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.waitForIdle()
        }
    }

    /** Signs in through the login screen with an account made on the server; the status page opens. */
    private fun signIn() {
        // The account is first created on the server through the repository, so the login that
        // follows has an account to match.
        assertTrue(runBlocking { repository.registerUser("kim@example.com", "secret", "Kim Lee", false) }.isSuccess)
        type("Email", "kim@example.com")
        type("Password", "secret")
        click("Login")
        await("Check for Updates")
    }

    private fun openSetting(row: String) {
        click("Settings")
        await(row)
        click(row)
    }

    @Test
    fun loginLeadsToRegisterAndToForgotPasswordAndBack() {
        click("Don't have an account? Register")
        await("Create Account")
        // Scrolls the form until the link exists as a node, so it can be clicked.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Already have an account? Login"))
        click("Already have an account? Login")
        await("Forgot Password?")

        click("Forgot Password?")
        await("Reset Password")
        // An empty email is refused by the app itself, before any request.
        click("Send Reset Link")
        await("Please enter a valid email address")
        click("Back to Login")
        await("Don't have an account? Register")
        // After going back to login, the reset screen's error must no longer be shown.
        assertFalse(shown("Please enter a valid email address"))
    }

    @Test
    fun settingsPagesOpenFromTheListAndEachWayBackReturns() {
        signIn()
        click("Settings")
        // A row, a text only its page shows, and whether its back is the "<" button or the arrow. One row per
        // way back: the "<" detail page (account, touchscreen note), the arrow that the display, mouse move and
        // auto switch pages share, and Send Logs' own; the other pages open in their own tests.
        listOf(
            Triple("User Account", "kim@example.com", true),
            Triple("Touchscreen", "Touchscreen is automatically managed when switching to EV Play source.", true),
            Triple("Auto-Brightness", "Enable Auto-Brightness", false),
            Triple("Send Logs", "Send Diagnostic Logs", false),
        ).forEach { (row, page, chevron) ->
            await(row)
            click(row)
            await(page)
            // The Boolean picks the way back: the "<" text button or the node described as Back.
            if (chevron) click("<") else back()
            // Both must hold: the page's text is gone and the list's Diagnostics row is shown
            // again.
            waitFor("$row did not return to the list") { !shown(page) && shown("Diagnostics") }
        }
        // Back from the list returns to the status page.
        back()
        await("Check for Updates")
    }

    @Test
    fun displayPagesSaveTheLevelsAndTheSchedule() {
        signIn()
        openSetting("Auto-Brightness")
        click("Enable Auto-Brightness")
        // Sets the slider through its semantics action; 55 is shown as 55%.
        rule.onNode(hasContentDescription("Day brightness")).performSemanticsAction(SemanticsActions.SetProgress) { it(55f) }
        await("55%")
        click("Save")
        await("Settings Updated")
        click("OK")

        await("Night Mode")
        click("Night Mode")
        click("Enable Night Mode")
        rule.onNode(hasContentDescription("Start Time hour up")).performClick()
        rule.onNode(hasContentDescription("End Time minute down")).performClick()
        // One step up on the start hour and one step down on the end minute give these two times.
        await("21:00")
        await("06:59")
        click("Save")
        await("Settings Updated")
        click("OK")
        await("Diagnostics")

        // The stored settings must equal this value in every field, including those the test did
        // not touch.
        val saved = DisplaySettings(true, 55, 30, true, 21, 0, 6, 59)
        assertEquals(saved, repository.getDisplaySettings())
        // The server received the same values under preferences.
        val onServer = server.settingsOf("kim@example.com").getJSONObject("preferences")
        assertEquals(55, onServer.getInt("day_brightness"))
        assertEquals(59, onServer.getInt("night_mode_end_minute"))
    }

    @Test
    fun mouseMoveRefusesEmptyFieldsAndWritesTheScaledTargetToTheTouchController() {
        signIn()
        openSetting("Mouse Move")
        click("Move Mouse")
        // With all four fields empty, the page shows this error.
        await("Please enter valid numbers for all fields")
        click("OK")

        type("Screen Width", "1280")
        type("Screen Height", "800")
        type("Target X", "640")
        type("Target Y", "400")
        click("Move Mouse")
        // 1500 is 0x05dc and 750 is 0x02ee, the bytes expected at register 0x10 of device 0x48 on
        // bus 1.
        await("Mouse Moved")
        // (640, 400) of 1280x800 is (1500, 750) of the controller's 3000x1500.
        assertTrue(File(System.getenv("EVPLAY_STUB_LOG")).readText().contains("i2cset: 1-0x48 [0x10] <- 0x05 0xdc 0x02 0xee (i)"))
    }

    @Test
    fun autoSwitchSavesTheMinutesTheSpeedThresholdAndAPlaceFromTheCurrentFix() {
        // The permission and a GPS fix are in place before sign-in, so the page can read a current
        // position when Set Location 1 is clicked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.4219
            longitude = -122.084
        })
        signIn()
        openSetting("Auto Switch")
        click("Auto switch after Drive")
        // Two steps on the minutes lead to 7 mins, and one step on the speed leads to 6 mph, as
        // awaited below.
        rule.onNode(hasContentDescription("More minutes")).performClick()
        rule.onNode(hasContentDescription("More minutes")).performClick()
        click("Location auto switch")
        rule.onNode(hasContentDescription("Raise speed threshold")).performClick()
        click("Set Location 1")
        // The fix is shown to five decimals.
        await("Location 1: 37.42190, -122.08400")
        await("7 mins")
        await("6 mph")
        click("Save")
        // Save returns to the settings list.
        await("Diagnostics")

        // Each value the page showed is read back from the repository.
        assertTrue(repository.getAutoSwitchEnabled())
        assertEquals(7, repository.getAutoSwitchMinutes())
        assertTrue(repository.getLocationAutoSwitchEnabled())
        assertEquals(6, repository.getLocationAutoSwitchSpeedThreshold())
        assertEquals("Location 1", repository.getAutoSwitchLocation1()?.first)
        // Only the first place was set, so the second stays null.
        assertEquals(null, repository.getAutoSwitchLocation2())
    }
}
