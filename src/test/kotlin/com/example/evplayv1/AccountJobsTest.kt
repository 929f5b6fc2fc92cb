/*
 * Drives AuthViewModel and UserRepository account and settings calls under Robolectric, then
 * checks what StandInServer stored under each email. Most tests first sign in through the shared
 * repository. They then make a view model call and poll its authState until it leaves Loading,
 * idling the main looper between polls so posted state changes land. The last test sets the
 * evplay.api.url system property to a MockWebServer address before building its own
 * UserRepository, so it can script failing answers and count the requests that arrive.
 * StandInServer.use and release bracket the whole class, and the rule instance is the handle used
 * to read stored settings.
 */
package com.example.evplayv1

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.evplayv1.data.DisplaySettings
import com.example.evplayv1.data.UserRepository
import com.example.evplayv1.settings.updateDisplaySettingsAndShowSuccess
import com.example.evplayv1.ui.auth.AuthState
import com.example.evplayv1.ui.auth.AuthViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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

/** The account and settings jobs through AuthViewModel and UserRepository, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun useServer() = StandInServer.use()
        @AfterClass @JvmStatic fun releaseServer() = StandInServer.release()
    }

    /**
     * The rule instance is what settingsOf reads from when the tests check what the server stored.
     */
    @get:Rule val server = StandInServer()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The application's shared repository, so the session signIn opens is the one the view models
     * in these tests use.
     */
    private val repository = EVPApplication.userRepository

    /**
     * Registers and then logs in with the same password, asserting each step so that a failed
     * setup fails here rather than in a later check; each test uses its own email.
     */
    private fun signIn(email: String) = runBlocking {
        assertTrue(repository.registerUser(email, "secret", "Fay Gold", false).isSuccess)
        assertTrue(repository.loginUser(email, "secret").isSuccess)
    }

    /** The state a view model call ends in, once its request is answered. */
    private fun AuthViewModel.outcome(): AuthState {
        // A 10 second cap: if the state never leaves Loading, Loading is returned and the caller's
        // assertEquals fails instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (authState.value == AuthState.Loading && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // Runs work posted to the main thread, such as the view model's state updates, which
            // would otherwise stay queued and keep authState at Loading.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return authState.value
    }

    @Test
    fun vehicleAndDiagnosticsSettingsAreSavedToTheServer() {
        signIn("hal@example.com")
        val viewModel = AuthViewModel(repository, app)
        // The vehicle fields are sent in one call and shareAnalytics alone in a second, so the
        // checks below show that the second update kept the first one's fields on the server.
        viewModel.updateUserSettings(vehicleYear = "2025", vehicleModel = "Rivian R1T", vehicleGeneration = "Gen 2")
        assertEquals(AuthState.SettingsUpdated, viewModel.outcome())
        assertEquals("Gen 2", viewModel.user.value?.vehicleGeneration)
        viewModel.updateUserSettings(shareAnalytics = true)
        assertEquals(AuthState.SettingsUpdated, viewModel.outcome())
        assertTrue(repository.getCurrentUser()!!.shareAnalytics)

        // The server keeps the settings in a preferences object under snake_case keys.
        val saved = server.settingsOf("hal@example.com").getJSONObject("preferences")
        assertEquals("2025", saved.getString("vehicle_year"))
        assertEquals("Rivian R1T", saved.getString("vehicle_model"))
        assertEquals("Gen 2", saved.getString("vehicle_generation"))
        assertTrue(saved.getBoolean("share_analytics"))
    }

    @Test
    fun displaySettingsAreSavedToTheServerOrLocallyWhenItRefuses() = runBlocking {
        signIn("ida@example.com")
        // State holders like a screen's, read by updateDisplaySettingsAndShowSuccess, which sets
        // the dialog flag to true once it is done.
        val settings = mutableStateOf(DisplaySettings(autoBrightness = true, dayBrightness = 65))
        val dialog = mutableStateOf(false)
        updateDisplaySettingsAndShowSuccess(repository, settings, dialog)
        assertTrue(dialog.value)
        assertEquals(65, server.settingsOf("ida@example.com").getJSONObject("preferences").getInt("day_brightness"))
        // The same settings are also kept by the repository locally.
        assertEquals(settings.value, repository.getDisplaySettings())

        // Signed out, the request is refused (401): the settings are kept here and the dialog still shows.
        repository.logout()
        settings.value = DisplaySettings(nightBrightness = 10)
        dialog.value = false
        updateDisplaySettingsAndShowSuccess(repository, settings, dialog)
        assertTrue(dialog.value)
        assertEquals(settings.value, repository.getDisplaySettings())
        // The server still holds 65 from the first save, which shows the signed-out save never
        // reached it.
        assertEquals(65, server.settingsOf("ida@example.com").getJSONObject("preferences").getInt("day_brightness"))
    }

    @Test
    fun serverErrorsRefusalsAndAMissingTokenBecomeMessages() {
        val mock = MockWebServer()
        // The property is set before the repository below is built, so that repository talks to
        // mock rather than to StandInServer.
        System.setProperty("evplay.api.url", mock.url("/").toString())
        val repository = UserRepository(app)
        StandInServer.use()
        val viewModel = AuthViewModel(repository, app)

        // A 500 with a plain body: the view model shows its own generic message, not the body.
        mock.enqueue(MockResponse().setResponseCode(500).setBody("down"))
        viewModel.login("jo@example.com", "secret")
        assertEquals(AuthState.Error("Login failed"), viewModel.outcome())

        // A 200 whose body says success false: the server's message is passed through as the
        // error.
        mock.enqueue(MockResponse().setBody("""{"success":false,"message":"Registrations are closed","token":null,"user":null}"""))
        viewModel.register("jo@example.com", "secret", "Jo", false)
        assertEquals(AuthState.Error("Registrations are closed"), viewModel.outcome())

        // No stored token: AuthInterceptor answers 401 itself, without a request.
        viewModel.updateUserSettings(vehicleYear = "2024")
        assertEquals(AuthState.Error("Failed to update user settings"), viewModel.outcome())
        // Only the login and register requests reached mock; the settings update sent none.
        assertEquals(2, mock.requestCount)
        assertEquals("Not authenticated", runBlocking { repository.sendDiagnosticLogs("log", emptyMap()) }.error)

        // Writes a token straight into prefs with commit, which writes synchronously, so the next
        // call sees it at once.
        repository.prefs.edit().putString("auth_token", "stale").commit()
        mock.enqueue(MockResponse().setResponseCode(401).setBody("""{"success":false,"message":"Invalid token"}"""))
        val logs = runBlocking { repository.sendDiagnosticLogs("log", emptyMap()) }
        assertFalse(logs.success)
        // The error embeds the HTTP status and the raw response body.
        assertEquals("Server error: 401 - {\"success\":false,\"message\":\"Invalid token\"}", logs.error)
        mock.shutdown()
    }
}
