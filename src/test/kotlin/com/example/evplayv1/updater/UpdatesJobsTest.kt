/*
 * Runs the update jobs end to end under Robolectric: StandInServer serves releases laid out in its
 * data folder, and update_engine_client stands in for the OS update engine. setUp fakes
 * Build.DISPLAY as EVP-V-2.5, resets the engine and logs in a fresh account; tearDown restores the
 * real DISPLAY. launchCheck runs MainActivity's checkForUpdatesOnLaunch to see what is offered,
 * and onWorker runs an install on Dispatchers.IO while pumping the main looper. Recorded states
 * keep every progress and status value so the tests can check their order, and updateReports reads
 * the update_complete reports back from the server.
 */
package com.example.evplayv1.updater

import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.evplayv1.EVPApplication
import com.example.evplayv1.MainActivity
import com.example.evplayv1.StandInServer
import com.example.evplayv1.checkForUpdatesOnLaunch
import com.example.evplayv1.settings.UpdateInfo
import com.example.evplayv1.settings.installOsUpdate
import com.example.evplayv1.settings.runApkInstall
import com.example.evplayv1.settings.runOsUpdateInstall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64

/**
 * The update jobs against the backend stand-in and the update engine stand-in: the launch check
 * opening the updates page, the APK install, the OS install and its failure.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class UpdatesJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun useServer() = StandInServer.use()
        @AfterClass @JvmStatic fun releaseServer() = StandInServer.release()
    }

    /**
     * Order 0 makes the server the outer rule: it starts before the compose rule and stops after
     * it.
     */
    @get:Rule(order = 0) val server = StandInServer()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so the repository is read at each use rather than once when the instance is built.
     */
    private val repository get() = EVPApplication.userRepository
    /**
     * Taken before setUp overwrites DISPLAY, so tearDown can put the real value back.
     */
    private val osBuild = Build.DISPLAY

    /** A state that keeps every value it was given, so progress can be followed. */
    private class Recorded<T>(initial: T) : MutableState<T> {
        /**
         * The list starts with the initial value and a set appends, so value is always the newest;
         * the lock matters because jobs set values from worker threads while the test reads them.
         */
        val values = mutableListOf(initial)
        override var value: T
            get() = synchronized(values) { values.last() }
            set(v) = synchronized(values) { values += v }
        override fun component1() = value
        override fun component2(): (T) -> Unit = { value = it }
    }

    @Before
    fun setUp() {
        // This head unit runs EVP-V-2.5, and its update engine is idle, as after a reboot.
        ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", "EVP-V-2.5")
        ProcessBuilder("update_engine_client", "--reset_status").start().waitFor()
        runBlocking {
            assertTrue(repository.registerUser("kim@example.com", "secret", "Kim Lee", false).isSuccess)
            assertTrue(repository.loginUser("kim@example.com", "secret").isSuccess)
        }
    }

    @After
    fun tearDown() = ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", osBuild)

    /**
     * Stored as releases/app/<version>.apk; missing folders are created first.
     */
    private fun appRelease(version: String, apk: ByteArray) =
        File(server.data, "releases/app/$version.apk").apply { parentFile!!.mkdirs() }.writeBytes(apk)

    /** An OS release targeting this build; a CrAU header gives the server METADATA_SIZE for its properties. */
    private fun osRelease(build: String, crau: Boolean = true, properties: String? = null): ByteArray {
        val dir = File(server.data, "releases/os/$build").apply { mkdirs() }
        // The payload is a fixed pattern, so each call yields the same bytes.
        val payload = ByteArray(100_000) { (it * 7).toByte() }
        // With crau the CrAU magic and header fields go at the start of the payload; per the doc,
        // the server derives METADATA_SIZE from them.
        if (crau) ByteBuffer.wrap(payload).put("CrAU".toByteArray()).putLong(2).putLong(100).putInt(0)
        File(dir, "payload.bin").writeBytes(payload)
        // Lists EVP-V-2.5, the DISPLAY faked in setUp, so the release targets this head unit.
        File(dir, "targeted_builds.txt").writeText("EVP-V-2.5\n")
        // A properties file is written only when text is given, so the server prepares properties
        // for the other releases.
        properties?.let { File(dir, "payload_properties.txt").writeText(it) }
        return payload
    }

    /** The launch check as MainActivity runs it: what it offers. */
    private fun launchCheck(): Pair<UpdateInfo?, OSUpdateManager.OSUpdateInfo?> {
        var appUpdate: UpdateInfo? = null
        var osUpdate: OSUpdateManager.OSUpdateInfo? = null
        runBlocking {
            // get() returns the activity without driving its lifecycle; it serves only as the
            // receiver of the launch check, whose callbacks record the offers.
            Robolectric.buildActivity(MainActivity::class.java).get()
                .checkForUpdatesOnLaunch(app, repository, { appUpdate = it }, { osUpdate = it })
        }
        return appUpdate to osUpdate
    }

    /** Runs [block] off the main thread (the installer is opened on Dispatchers.Main) while the main looper runs. */
    private fun <T> onWorker(seconds: Int, block: suspend CoroutineScope.() -> T): T {
        // coroutineScope makes the job finish only after everything block launched has ended.
        val job = CoroutineScope(Dispatchers.IO).async { coroutineScope(block) }
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!job.isCompleted) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // await returns block's result or rethrows its exception in the test thread.
        return runBlocking { job.await() }
    }

    /**
     * No reports file gives an empty list; otherwise each entry of update_complete becomes a
     * JSONObject.
     */
    private fun updateReports() = File(server.data, "reports.json").takeIf { it.exists() }
        ?.let { JSONObject(it.readText()).optJSONArray("update_complete") }
        ?.let { reports -> List(reports.length()) { reports.getJSONObject(it) } }.orEmpty()

    @Test
    fun launchFindsTheNewerAppAndTheTargetedOsBuildAndOpensTheUpdatesPage() {
        appRelease("1.1", "apk".toByteArray())
        // A payload without a CrAU header: the install the page starts by itself stops before the engine.
        osRelease("EVP-V-2.6", crau = false)
        ActivityScenario.launch(MainActivity::class.java)
        val end = System.currentTimeMillis() + 15_000
        val wanted = listOf("App Update 1.1", "OS Update EVP-V-2.6 (EVP-V-2.6)")
        // Advances the looper by 50 ms and lets Compose settle each round until both titles show,
        // for up to 15 s.
        while (!wanted.all { rule.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }) {
            if (System.currentTimeMillis() > end) throw AssertionError("updates page not shown with $wanted")
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.waitForIdle()
        }
    }

    @Test
    fun appUpdateIsDownloadedWithProgressVerifiedOpenedInTheInstallerAndReported() {
        // 300 000 bytes makes the download long enough to report progress between start and end.
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        appRelease("1.1", apk)
        val found = launchCheck().first
        assertNotNull(found)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

        val info = Recorded(found)
        val progress = Recorded(0f)
        val status = Recorded("")
        val message = Recorded<String?>(null)
        onWorker(30) { runApkInstall(app, this, repository, info, progress, status, Recorded(true), Recorded(true), message) }
        assertEquals("Update downloaded! Please approve the installation when prompted by Android.", message.value)
        // A value strictly between 0 and 0.7 shows progress was reported while the download ran.
        assertTrue(progress.values.toString(), progress.values.any { it > 0f && it < 0.7f })
        assertEquals(1f, progress.value)
        assertEquals("Please complete the installation in the system installer.", status.value)

        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.example.evplay.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The provider serves the downloaded file under its name and size (the bytes are the release's).
        app.contentResolver.query(install.data!!, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("evplay_1.1.apk", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(apk.size.toLong(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        assertArrayEquals(apk, File(app.getExternalFilesDir(null), "updates/evplay_1.1.apk").readBytes())
        // Sorted so the check holds whatever order the downloading and completed reports arrived
        // in.
        assertEquals(listOf("completed", "downloading"), updateReports().map { it.getString("status") }.sorted())
        assertTrue(updateReports().all { it.getString("version") == "1.1" && it.getString("device_id") == repository.getDeviceId() })

        // A download whose SHA-256 differs is refused: no installer, no completion reported.
        info.value = found!!.copy(fileHash = "0".repeat(64))
        onWorker(30) { runApkInstall(app, this, repository, info, progress, status, Recorded(true), Recorded(true), message) }
        assertEquals("Installation failed: File integrity check failed", message.value)
        assertNull(shadowOf(app).nextStartedActivity)
        // Still one completed report: the refused download added none.
        assertEquals(1, updateReports().count { it.getString("status") == "completed" })
    }

    @Test
    fun osUpdateRunsThroughTheEngineIsRememberedAndNotOfferedAgain() {
        osRelease("EVP-V-2.6")
        val found = launchCheck().second
        assertNotNull(found)

        val progress = Recorded(0f)
        val status = Recorded("")
        val show = Recorded(true)
        val message = Recorded("")
        onWorker(150) {
            runOsUpdateInstall(OSUpdateManager(app), found!!, progress, status, this, show, Recorded(true), message)
        }
        assertEquals("OS update installed successfully. Device will reboot in a few seconds.", message.value)
        assertEquals(false, show.value)
        // The checkpoints must all appear, and a list equal to its sorted copy shows progress
        // never went down.
        assertTrue(progress.values.toString(), progress.values.containsAll(listOf(0.15f, 0.25f, 0.51f, 0.95f, 1f)))
        assertEquals(progress.values.sorted(), progress.values)
        assertTrue(status.values.contains("Downloading OS update payload..."))
        assertEquals("UPDATE_STATUS_UPDATED_NEED_REBOOT", runBlocking { getUpdateEngineStatus() })

        // The remembered build is why the next launch check offers no OS update.
        assertEquals("EVP-V-2.6", OSUpdateManager(app).getLastInstalledOSBuild())
        assertNull(launchCheck().second)
    }

    @Test
    fun aFailingEngineShowsItsExitCodeAndTheBuildIsOfferedAgain() {
        // Properties whose FILE_HASH is not the payload's: the engine refuses it and exits 1.
        val other = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("other".toByteArray()))
        osRelease("EVP-V-2.6", properties = "FILE_HASH=$other\nFILE_SIZE=100000\nMETADATA_SIZE=124\n")
        val info = Recorded(launchCheck().second)
        assertNotNull(info.value)

        val status = Recorded("")
        val message = Recorded("")
        // The engine's exit code goes into both the status and the message.
        onWorker(150) { installOsUpdate(OSUpdateManager(app), info, Recorded(0f), status, this, Recorded(true), Recorded(true), message) }
        assertEquals("Update failed: EVP OS update failed with exit code: 1", status.value)
        assertEquals("OS update failed: EVP OS update failed with exit code: 1", message.value)
        // A failed install records no build, so the same release is offered again.
        assertNull(OSUpdateManager(app).getLastInstalledOSBuild())
        assertNotNull(launchCheck().second)
    }
}
