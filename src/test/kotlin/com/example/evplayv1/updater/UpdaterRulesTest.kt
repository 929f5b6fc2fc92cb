package com.example.evplayv1.updater

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/** OSUpdateManager's rules behind the launch check (CheckForUpdatesOnLaunch) and the OS install. */
@RunWith(RobolectricTestRunner::class)
class UpdaterRulesTest {
    private val manager = OSUpdateManager(ApplicationProvider.getApplicationContext())
    private val server = MockWebServer().apply { start() }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun parsesTheBuildFormats() {
        // The short form gives (2005, 0) for 2.5, so EVP-V-2.10 below compares above it rather
        // than as a decimal.
        assertEquals(2005 to 0, manager.parseEVPBuildNumber("EVP-V-2.5"))
        assertEquals(20240315 to 1430, manager.parseEVPBuildNumber("EVP.BUILD-V1.0.20240315.1430"))
        // The build token is found inside a longer display string, between other words.
        assertEquals(20240315 to 1430, manager.parseEVPBuildNumber("rk3566 EVP.BUILD-V1.0.20240315.1430 release-keys"))
        assertNull(manager.parseEVPBuildNumber("sdk_phone64 UQ1A.240105.004"))
        // A number too large for the pair gives null, not a wrapped value.
        assertNull(manager.parseEVPBuildNumber("EVP-V-99999999999.1"))
    }

    @Test
    fun comparesDateThenTimeAndNeverUpdatesAnUnknownBuild() {
        val base = "EVP.BUILD-V1.0.20240315.1430"
        // The date decides first: a later date wins whatever the time, and the time counts only
        // when the dates are equal, as the .1431 case shows.
        assertTrue(manager.isNewerBuild(base, "EVP.BUILD-V1.1.20240316.0900"))
        assertFalse(manager.isNewerBuild(base, "EVP.BUILD-V1.1.20240314.2359"))
        assertTrue(manager.isNewerBuild(base, "EVP.BUILD-V1.0.20240315.1431"))
        assertFalse(manager.isNewerBuild(base, base))
        assertTrue(manager.isNewerBuild("EVP-V-2.5", "EVP-V-2.10"))
        assertTrue(manager.isNewerBuild("EVP-V-2.5.20240315.1430", "EVP-V-2.5.20240316.0900"))
        // An unparsable current build or candidate is never newer, so an unknown build is never
        // updated.
        assertFalse(manager.isNewerBuild("sdk_phone64 UQ1A", base))
        assertFalse(manager.isNewerBuild(base, "garbage"))
    }

    @Test
    fun targetsAllExactOrTheEmbeddedEvpBuild() {
        // The dotted EVP.BUILD.V form sits inside the display string; targeting matches "all", the
        // whole string or that embedded token.
        val current = "rk3566-userdebug EVP.BUILD.V1.0.20240315.1430 test-keys"
        assertTrue(manager.isCurrentBuildTargeted(current, listOf("all")))
        assertTrue(manager.isCurrentBuildTargeted(current, listOf(current)))
        assertTrue(manager.isCurrentBuildTargeted(current, listOf("EVP.BUILD.V1.0.20240315.1430")))
        assertFalse(manager.isCurrentBuildTargeted(current, listOf("EVP.BUILD.V1.0.20240101.0000")))
        // An empty target list matches nothing.
        assertFalse(manager.isCurrentBuildTargeted(current, emptyList()))
    }

    /** The install path (installOSUpdate) reads (METADATA_SIZE, FILE_HASH) and stops without either. */
    @Test
    fun installReadsPayloadPropertiesAndRefusesIncompleteOnes() = runBlocking {
        // The pair is (METADATA_SIZE, FILE_HASH), and a base64 hash keeps its +, / and =
        // characters.
        server.enqueue(MockResponse().setBody("FILE_HASH=q1w2+e3/r4==\nFILE_SIZE=1024\nMETADATA_SIZE=5678\nMETADATA_HASH=zz\n"))
        assertEquals("5678" to "q1w2+e3/r4==", manager.parsePayloadProperties(server.url("/p.txt").toString()))

        // A "payload sha256=" line is accepted as the hash.
        server.enqueue(MockResponse().setBody("METADATA_SIZE=12\npayload sha256=abc\n"))
        assertEquals("12" to "abc", manager.parsePayloadProperties(server.url("/p.txt").toString()))

        // Without METADATA_SIZE the manager's parser throws instead of returning.
        server.enqueue(MockResponse().setBody("FILE_HASH=q1w2\n"))
        val missing = runCatching { manager.parsePayloadProperties(server.url("/p.txt").toString()) }
        assertTrue(missing.exceptionOrNull() is RuntimeException)
    }

    /** cancelUpdate stops the engine while an install runs. */
    @Test
    fun cancelUpdateStopsTheEngineWhileAnInstallRuns() = runBlocking {
        ProcessBuilder("update_engine_client", "--reset_status").start().waitFor()
        server.enqueue(MockResponse().setBody("FILE_HASH=x\nMETADATA_SIZE=124\n"))
        // 100 000 bytes at 10 000 bytes per second keeps the download running about ten seconds,
        // so there is time to cancel.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(100_000))).throttleBody(10_000, 1, TimeUnit.SECONDS))
        val info = OSUpdateManager.OSUpdateInfo("2.6", "EVP-V-2.6", server.url("/payload.bin").toString(),
            server.url("/p.txt").toString(), 100_000, "", "124", "", null)
        val install = launch(Dispatchers.IO) { manager.installOSUpdate(info) }
        // Waits until the engine reports DOWNLOADING before cancelling.
        while ("DOWNLOADING" !in manager.getUpdateEngineStatus()) delay(50)
        assertTrue(manager.cancelUpdate().isSuccess)
        assertTrue(manager.getUpdateEngineStatus().contains("CURRENT_OP=UPDATE_STATUS_IDLE"))
        // Cancelling the coroutine lets runBlocking end without waiting for installOSUpdate.
        install.cancel()
    }

    /**
     * The file-level parser of ParsePayloadProperties.kt (internal, so called here directly):
     * (FILE_HASH, METADATA_SIZE) trimmed, retried after an HTTP error, null at once when a key is missing.
     */
    @Test
    fun fileParserRetriesHttpErrorsAndGivesNullWithoutAKey() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(500).setBody("busy"))
        server.enqueue(MockResponse().setBody("FILE_HASH= h4sh= \nMETADATA_SIZE= 99 \n"))
        // This parser's pair is in the other order, (FILE_HASH, METADATA_SIZE), with spaces
        // trimmed; the 500 was retried, hence two requests.
        assertEquals("h4sh=" to "99", parsePayloadProperties(server.url("/a.txt").toString()))
        assertEquals(2, server.requestCount)

        server.enqueue(MockResponse().setBody("METADATA_SIZE=99\n"))
        server.enqueue(MockResponse().setBody("FILE_HASH=h\nMETADATA_SIZE=99\n"))
        // A missing FILE_HASH gives null with no retry: one more request only, and the second
        // queued body is never fetched.
        assertNull(parsePayloadProperties(server.url("/b.txt").toString()))
        assertEquals(3, server.requestCount)
    }
}
