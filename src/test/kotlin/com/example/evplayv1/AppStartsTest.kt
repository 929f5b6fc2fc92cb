package com.example.evplayv1

import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartsTest {
    private val stubLog = File(System.getenv("EVPLAY_STUB_LOG"))
    private var logStart = 0L

    /** The old EV Play build, installed beside this one on the head unit. */
    @get:Rule(order = 0)
    val oldBuild = object : ExternalResource() {
        override fun before() {
            // The bytes already in the log; only what is written after them is searched.
            logStart = stubLog.length()
            shadowOf(ApplicationProvider.getApplicationContext<EVPApplication>().packageManager)
                .installPackage(PackageInfo().apply { packageName = "com.example.evplayv1"; versionName = "0.9" })
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheLoginScreenAndRemovesTheOldBuild() {
        rule.onNodeWithText("Login").assertExists()
        rule.onNodeWithText("Forgot Password?").assertExists()
        // The removal waits on su off the main thread.
        rule.waitUntil(5000) { stubLog.readBytes().decodeToString(logStart.toInt()).contains("pm: uninstall com.example.evplayv1") }
    }
}
