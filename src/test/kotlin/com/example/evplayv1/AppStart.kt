package com.example.evplayv1

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import android.view.KeyEvent
import android.widget.Toast
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Duration

/**
 * The start: hosts the app under Robolectric (run by ./start, not by the test suite) and reads
 * typed commands on stdin: show, click TEXT, type LABEL TEXT, key NAME, wait SECONDS, shot FILE.png, quit.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp")
class AppStart {
    private lateinit var host: ServiceHost

    /** The host (permissions allowed), the head unit's OS build and its validated network, set before the activity starts. */
    @get:Rule(order = 0)
    val device = object : ExternalResource() {
        override fun before() {
            ShadowLog.stream = PrintStream(FileOutputStream(System.getProperty("evplay.log", "target/app.log"), true), true)
            host = ServiceHost(RuntimeEnvironment.getApplication())
            ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", System.getProperty("evplay.os.build", "EVP-V-2.5"))
            val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        wait(1.0)
        show()
        for (line in generateSequence(::readLine)) {
            val (command, rest) = (line.trim().split(" ", limit = 2) + "").let { it[0] to it[1] }
            try {
                when (command) {
                    "quit" -> return
                    "show", "" -> {}
                    "click" -> rule.onAllNodes((hasText(rest) or hasContentDescription(rest)) and hasClickAction()).let { nodes ->
                        if (nodes.fetchSemanticsNodes().isNotEmpty()) nodes[0] else rule.onAllNodes(hasText(rest), useUnmergedTree = true)[0]
                    }.apply { runCatching { performScrollTo() } }.performClick()
                    "type" -> rest.split(" ", limit = 2).let { (label, text) ->
                        rule.onAllNodes(hasSetTextAction() and hasText(label))[0].performTextReplacement(text)
                    }
                    "key" -> key(rest)
                    "wait" -> wait(rest.toDouble())
                    "shot" -> rule.activity.window.decorView.let { view ->
                        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
                    }.compress(Bitmap.CompressFormat.PNG, 100, FileOutputStream(File(rest)))
                    else -> println("unknown command: $command")
                }
                wait(0.2)
            } catch (e: Throwable) {
                println("error: ${e.message?.lineSequence()?.firstOrNull()}")
            }
            show()
        }
    }

    private fun key(name: String) {
        val code = if (name == "`") KeyEvent.KEYCODE_GRAVE else KeyEvent.keyCodeFromString("KEYCODE_" + name.uppercase())
        rule.runOnUiThread {
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
    }

    /** Lets real time pass for the app's threads while the main looper, the screens' clock and the host keep up. */
    private fun wait(seconds: Double) {
        repeat((seconds * 10).toInt().coerceAtLeast(1)) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            host.pump()
        }
        rule.waitForIdle()
    }

    private var shownToast: Toast? = null

    private fun show() {
        println("----- screen -----")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { print(it, "") }
        ShadowToast.getLatestToast()?.takeIf { it !== shownToast }?.let { shownToast = it; println("toast: " + ShadowToast.getTextOfLatestToast()) }
        println("------------------")
    }

    private fun print(node: SemanticsNode, indent: String) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(indent + it.text) }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("$indent($it)") }
        node.children.forEach { print(it, indent) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("$indent[${it.text}]") }
    }
}
