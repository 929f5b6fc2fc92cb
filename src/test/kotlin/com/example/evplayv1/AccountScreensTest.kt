/*
 * Drives MainActivity's sign-in, registration, launch-time sync, sign-out and log-upload screens
 * under Robolectric, using StandInServer as the backend and reading its data folder on disk.
 * Accounts are set up through the shared UserRepository before the activity is launched. Each step
 * then finds Compose nodes by their visible text and waits until the expected text appears,
 * pumping real time, the main looper and the compose rule together. The sync test also reads the
 * app's user_prefs and sync_prefs files directly and compares their timestamps with the server's.
 * The server rule is ordered before the compose rule, and the qualifiers fix the screen at 1280 by
 * 800 dp.
 */
package com.example.evplayv1

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration

/** The account jobs as a person does them in MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class AccountScreensTest {
    companion object {
        @BeforeClass @JvmStatic fun useServer() = StandInServer.use()
        @AfterClass @JvmStatic fun releaseServer() = StandInServer.release()
    }

    @get:Rule(order = 0) val server = StandInServer()
    /**
     * An empty rule, because each test launches MainActivity itself through ActivityScenario once
     * its account state is ready.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads EVPApplication.userRepository again instead of one value
     * captured when the test object is built.
     */
    private val repository get() = EVPApplication.userRepository
    private val userPrefs get() = app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
    private val syncPrefs get() = app.getSharedPreferences("sync_prefs", Context.MODE_PRIVATE)

    private fun register(email: String) = runBlocking {
        // The vehicle year 2024 given here is what the sync test waits for when the server's
        // preferences come down.
        assertTrue(repository.registerUser(email, "secret", "Dee Fox", true, "2024", "Rivian R1S", "Gen 1").isSuccess)
    }

    private fun signIn(email: String) {
        register(email)
        assertTrue(runBlocking { repository.loginUser(email, "secret") }.isSuccess)
    }

    /**
     * waitFor with an always-true condition runs exactly one pump round, so the first composition
     * has happened before the test looks for text.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { waitFor { true } }

    /**
     * Each round sleeps 50 ms of real time for background threads, advances the paused main looper
     * by 50 ms and waits for Compose to settle, and only then checks the condition. At least one
     * round always runs, and after 15 seconds it throws.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        do {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.waitForIdle()
            if (condition()) return
        } while (System.currentTimeMillis() < end)
        throw AssertionError("timed out")
    }

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Rethrows the timeout with the missing text in the message.
     */
    private fun await(text: String) = try { waitFor { shown(text) } } catch (e: AssertionError) { throw AssertionError("never shown: $text") }
    /**
     * Takes the first clickable node showing the text; indexing fails at once if none exists.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
    /**
     * Text fields are found by their label text, and their whole content is replaced.
     */
    private fun type(label: String, text: String) = rule.onAllNodes(hasSetTextAction() and hasText(label))[0].performTextReplacement(text)

    @Test
    fun signInShowsTheServersRefusalOrOpensTheMainScreen() {
        register("ann@example.com")
        launch()
        type("Email", "ann@example.com")
        // Email alone gives the required-fields message; the wrong password then shows the
        // server's refusal, and the right one opens the main screen, whose sign-out button is
        // labelled 登出.
        click("Login")
        await("Email and password are required")
        type("Password", "wrong")
        click("Login")
        await("Invalid email or password")
        type("Password", "secret")
        click("Login")
        await("登出")
        assertTrue(repository.isLoggedIn())
        assertEquals("Dee Fox", repository.getCurrentUser()?.name)
    }

    @Test
    fun registeringShowsTheSuccessDialogAndARegisteredDeviceIsOfferedAReset() {
        launch()
        click("Don't have an account? Register")
        type("First Name", "Bo")
        type("Last Name", "Ray")
        type("Email", "bo@example.com")
        type("Password", "secret")
        // Scrolls the form so the Register button is composed and reachable before it is clicked.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Register"))
        click("Register")
        await("Registration Successful")
        click("OK")
        // Forgot Password? appears only on the login screen, so it marks the return there.
        await("Forgot Password?")

        // The same device again, with another email: the dialog offers login or a password reset.
        click("Don't have an account? Register")
        type("Email", "other@example.com")
        type("Password", "secret")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Register"))
        click("Register")
        await("Device Already Registered")
        click("Forgot Password")
        await("Reset Password")
        type("Email", "bo@example.com")
        click("Send Reset Link")
        await("Password reset instructions have been sent to bo@example.com")
    }

    @Test
    fun aStoredAccountOpensTheMainScreenAndSyncsPreferencesAtLaunch() {
        signIn("cy@example.com")
        File(server.data, "reports.json").delete() // the sign-in's last_seen report, so the launch check's own is seen
        // The host's network: connected and validated, as checkAndSyncPreferences asks.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val scenario = launch()
        await("登出")
        // The launch check of the stored account reports this host's OS build and the app's version.
        waitFor { File(server.data, "reports.json").run { exists() && "last_seen" in readText() } }
        // last_seen maps a key to a report object; the first key's entry is read because the
        // sign-in's own report was deleted above.
        val seen = JSONObject(File(server.data, "reports.json").readText()).getJSONObject("last_seen").let { it.getJSONObject(it.keys().next()) }
        // Joining both values into one string lets a single assert show the OS build and the app
        // version 1.0 together.
        assertEquals("${Build.DISPLAY} 1.0", seen.getString("androidOSBuild") + " " + seen.getString("appVersion"))

        // Registered after this device's preferences were stamped: the server's are newer and come down.
        waitFor { userPrefs.getString("vehicle_year", null) == "2024" }
        val serverTime = server.settingsOf("cy@example.com").getLong("timestamp")
        // After the download, the local last-modified stamp equals the server's timestamp.
        assertEquals(serverTime, syncPrefs.getLong("preferences_last_modified", 0))

        // Same time on both sides: no change.
        scenario.onActivity { runBlocking { it.checkAndSyncPreferences() } }
        // An unchanged server timestamp shows nothing was uploaded.
        assertEquals(serverTime, server.settingsOf("cy@example.com").getLong("timestamp"))

        // A local change is newer: it goes up.
        repository.saveVehicleInfoLocally("2025", null, null)
        scenario.onActivity { runBlocking { it.checkAndSyncPreferences() } }
        val uploaded = server.settingsOf("cy@example.com")
        assertEquals("2025", uploaded.getJSONObject("preferences").getString("vehicle_year"))
        // The server now holds the local stamp, so both sides agree again.
        assertEquals(syncPrefs.getLong("preferences_last_modified", 0), uploaded.getLong("timestamp"))
    }

    @Test
    fun signOutReturnsToLoginEvenAfterTheLaunchOpenedTheUpdatesPage() {
        // A release 99.0 outranks the app's version 1.0, so the launch opens the updates page.
        File(server.data, "releases/app").mkdirs()
        File(server.data, "releases/app/99.0.apk").writeText("apk")
        signIn("dee@example.com")
        launch()
        await("Install App Update")

        click("登出")
        await("Forgot Password?")
        assertFalse(repository.isLoggedIn())
        // Sign-out removes the stored email and empties every sync_prefs entry.
        assertFalse(userPrefs.contains("user_email"))
        assertTrue(syncPrefs.all.isEmpty())
    }

    @Test
    fun sendLogsUploadsThemAndShowsTheResult() {
        signIn("eve@example.com")
        launch()
        click("Settings")
        click("Send Logs")
        await("Send Diagnostic Logs")
        click("Send Logs")
        await("Logs Sent Successfully")
        // single fails if the logs folder holds zero files or more than one.
        val uploaded = File(server.data, "logs").walk().single { it.isFile }
        assertTrue(uploaded.readText().startsWith("account: eve@example.com"))
        click("OK")
        // Auto Switch marks the settings screen, shown again after the dialog closes.
        await("Auto Switch")
    }
}
