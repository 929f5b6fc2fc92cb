/*
 * Robolectric tests check that VideoBlacklistManager matches package names exactly and keywords
 * case-insensitively anywhere in a name, falls back to its built-in list when the cache is
 * corrupt, and takes a list fetched through the repository's ApiService. Each test instance starts
 * its own MockWebServer, which serves canned JSON answers. apiService() must run before the
 * manager refreshes: it points the "evplay.api.url" property at the server and writes a token and
 * an email into user_prefs, then builds UserRepository. tearDown shuts the server down and
 * restores the property to its earlier value.
 */
package com.example.evplayv1.video

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.evplayv1.data.UserRepository
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** VideoBlacklistManager: defaults and cache, package and keyword matching, the server refresh GPIOService asks for. */
@RunWith(RobolectricTestRunner::class)
class VideoBlacklistTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer().apply { start() }
    /**
     * Read when the instance is built, before any test sets the property, so tearDown can restore
     * it or clear it.
     */
    private val previousUrl: String? = System.getProperty("evplay.api.url")

    @After
    fun tearDown() {
        server.shutdown()
        if (previousUrl == null) System.clearProperty("evplay.api.url") else System.setProperty("evplay.api.url", previousUrl)
    }

    /** The ApiService as GPIOService passes it: the repository's, signed in, aimed at the server. */
    private fun apiService() = run {
        // Set before UserRepository is constructed; the path check in the refresh test confirms
        // that requests reach this server.
        System.setProperty("evplay.api.url", server.url("/").toString())
        // commit() writes synchronously, so the credentials are in place before the repository is
        // built.
        context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
            .putString("user_token", "tok").putString("user_email", "a@b.c").commit()
        UserRepository(context).apiService
    }

    /**
     * With no entries this yields {"success":true,"data":[]}; two entries are joined with a comma
     * inside the array.
     */
    private fun blacklist(vararg entries: String) =
        """{"success":true,"data":[${entries.joinToString(",")}]}"""

    @Test
    fun matchesPackagesExactlyAndKeywordsAnywhere() {
        val manager = VideoBlacklistManager(context)
        assertTrue(manager.isVideoApp("com.netflix.mediaclient"))
        // Only the case differs from the previous package, so exact matching is case-sensitive.
        assertFalse(manager.isVideoApp("com.Netflix.mediaclient"))
        assertFalse(manager.isVideoApp("com.android.settings"))
        // The keyword match ignores case and finds YouTube inside a process name that ends in
        // ":remote".
        assertTrue(manager.isVideoAppByKeyword("com.Google.Android.YouTube:remote"))
        assertFalse(manager.isVideoAppByKeyword("com.android.settings"))
    }

    @Test
    fun aCorruptCacheFallsBackToTheDefaults() {
        context.getSharedPreferences("video_blacklist", Context.MODE_PRIVATE).edit()
            .putString("blacklist_json", "[{\"id\":1}").commit()
        assertTrue(VideoBlacklistManager(context).isVideoApp("org.videolan.vlc"))
    }

    @Test
    fun serverListReplacesTheCachedOneAndHoldsForADay() = runBlocking {
        val api = apiService()
        server.enqueue(MockResponse().setBody(blacklist("""{"id":7,"app_package":"com.new.tube","app_name":"NewTube","keywords":["newtube"]}""")))
        val manager = VideoBlacklistManager(context)
        assertTrue(manager.updateFromServer(api))
        assertEquals("/user/video-blacklist.php", server.takeRequest().path)
        assertTrue(manager.isVideoApp("com.new.tube"))
        // The server list replaces the defaults rather than merging with them.
        assertFalse(manager.isVideoApp("com.netflix.mediaclient"))

        // A fresh manager on the same context reads the list that the previous refresh cached.
        val next = VideoBlacklistManager(context)
        assertTrue(next.isVideoAppByKeyword("org.NewTube.player"))
        assertFalse(next.isVideoApp("com.netflix.mediaclient"))
        // The list fetched moments ago is still fresh, so this returns true with a null api and
        // sends nothing.
        assertTrue(next.updateFromServer(null))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun aRefusedOrMalformedAnswerKeepsTheListAndRetriesNextTime() = runBlocking {
        val api = apiService()
        val manager = VideoBlacklistManager(context)
        // With nothing fresh and no api to fetch with, the refresh reports false.
        assertFalse(manager.updateFromServer(null))
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("""{"success":false,"message":"down"}"""))
        // The answer reports success, but the second entry has no keywords, and the whole answer
        // is rejected.
        server.enqueue(MockResponse().setBody(blacklist(
            """{"id":1,"app_package":"com.a","app_name":"A","keywords":[]}""",
            """{"id":2,"app_package":"com.b","app_name":"B"}"""
        )))
        repeat(3) { assertFalse(manager.updateFromServer(api)) }
        // A failed refresh leaves nothing fresh, so each of the three calls goes to the server.
        assertEquals(3, server.requestCount)
        assertTrue(manager.isVideoApp("com.netflix.mediaclient"))
        assertFalse(manager.isVideoApp("com.a"))
    }
}
