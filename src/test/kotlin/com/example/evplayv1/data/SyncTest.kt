/*
 * Tests PreferenceSyncManager and SyncHelper against a MockWebServer whose URL goes into
 * evplay.api.url before each test, with the previous value put back after. setUp writes a token,
 * an email and some preferences into user_prefs for the managers to read. Each queued response
 * answers exactly one request, in order, so the queue order scripts each sync. answer builds a
 * success body with a sync_direction and a fixed server timestamp.
 */
package com.example.evplayv1.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/**
 * PreferenceSyncManager's no-change answer and failure (AccountScreensTest's launch sync takes the upload
 * and download), and SyncHelper's rate limit, against a server.
 */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Started when the instance is built, so its URL exists in setUp; JUnit makes a new instance
     * for every test, so each test has its own server.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * Captured at construction so tearDown can restore whatever the property held before.
     */
    private val previousUrl: String? = System.getProperty("evplay.api.url")
    private val userPrefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
    private val syncPrefs = context.getSharedPreferences("sync_prefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        System.setProperty("evplay.api.url", server.url("/").toString())
        // commit writes the values synchronously, so they are stored before any manager reads
        // them.
        userPrefs.edit().putString("user_token", "tok").putString("user_email", "a@b.c")
            .putInt("day_brightness", 70).putString("vehicle_model", "Model 3").commit()
    }

    @After
    fun tearDown() {
        server.shutdown()
        if (previousUrl == null) System.clearProperty("evplay.api.url") else System.setProperty("evplay.api.url", previousUrl)
    }

    /**
     * extra is pasted right after server_timestamp inside the object, so it must start with a
     * comma.
     */
    private fun answer(direction: String, extra: String = "") = MockResponse().setBody(
        """{"success":true,"message":"ok","sync_direction":"$direction","server_timestamp":1700000000000$extra}"""
    )

    private fun syncManager() = PreferenceSyncManager(context, UserRepository(context))

    @Test
    fun noChangeKeepsPreferencesAndAFailureKeepsTheSyncTime() = runBlocking {
        val manager = syncManager()
        // The first sync meets HTTP 500 and the second success:false; the failure then carries the
        // server's message, and neither one sets the last sync time.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("""{"success":false,"message":"bad device"}"""))
        assertTrue(manager.performFullSync().isFailure)
        assertEquals("bad device", manager.performFullSync().exceptionOrNull()?.message)
        assertEquals(0, manager.getLastSyncTime())
        assertTrue(manager.isSyncNeeded())

        // no_change leaves local preferences alone even when the body carries one: day_brightness
        // stays 70 while the sync time is still set.
        server.enqueue(answer("no_change", ""","preferences":{"day_brightness":10}"""))
        assertTrue(manager.performFullSync().isSuccess)
        assertEquals(70, userPrefs.getInt("day_brightness", 0))
        assertTrue(manager.getLastSyncTime() > 0)
    }

    @Test
    fun syncHelperWaitsThirtySecondsUnlessForced() {
        // Without a token triggerSync sends nothing in 0.5 s.
        userPrefs.edit().remove("user_token").commit()
        val helper = SyncHelper(context)
        helper.triggerSync()
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))

        userPrefs.edit().putString("user_token", "tok").commit()
        repeat(3) { server.enqueue(answer("upload")) }
        helper.triggerSync()
        assertEquals("/auth/sync_preferences_simple.php", server.takeRequest(5, TimeUnit.SECONDS)?.path)
        // A second helper, made within the 30 s, also sends nothing, so the wait is not kept per
        // instance; only force = true goes through.
        SyncHelper(context).triggerSync()
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
        helper.triggerSync(force = true)
        assertEquals("/auth/sync_preferences_simple.php", server.takeRequest(5, TimeUnit.SECONDS)?.path)
    }
}
