package com.example.evplayv1

import android.app.ActivityManager
import android.app.ActivityManager.RunningTaskInfo
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.time.Duration

/**
 * The start: hosts the app under Robolectric (run by ./start, not by the test suite) and reads
 * typed commands on stdin: show, click TEXT, type LABEL TEXT, slide LABEL VALUE, tap X Y, key NAME,
 * gps LAT LON MPH, music on|off, wait SECONDS, shot FILE.png, quit.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp")
class AppStart {
    private lateinit var host: ServiceHost

    /** The host (permissions allowed), the head unit's OS build, its validated network and its boot, before the activity starts. */
    @get:Rule(order = 0)
    val device = object : ExternalResource() {
        override fun before() {
            // The app's data folder is target/app-data, kept from one start to the next as the head unit keeps it.
            val data = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.example.evplay-dataDir")
            Files.delete(data)
            Files.createSymbolicLink(data, File("target/app-data").absoluteFile.apply { mkdirs() }.toPath())
            ShadowLog.stream = PrintStream(FileOutputStream(System.getProperty("evplay.log", "target/app.log"), true), true)
            host = ServiceHost(app)
            ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", System.getProperty("evplay.os.build", "EVP-V-2.5"))
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
            // Power-on of a unit already set up: BOOT_COMPLETED reaches the manifest's receivers, which start GPIOService.
            val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
            app.packageManager.queryBroadcastReceivers(boot, 0)
                .forEach { (Class.forName(it.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, boot) }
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
                    "click" -> click(rest)
                    "type" -> rest.indices.filter { rest[it] == ' ' }.reversed().firstNotNullOf { i -> // the longest label
                        rule.onAllNodes(hasSetTextAction() and hasText(rest.take(i))).takeIf { it.fetchSemanticsNodes().isNotEmpty() }
                            ?.let { it[0] to rest.drop(i + 1) }
                    }.let { (field, text) -> field.performTextReplacement(text) }
                    "slide" -> rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress) and
                        hasContentDescription(rest.substringBeforeLast(" "), substring = true))[0]
                        .apply { runCatching { performScrollTo() } }
                        .performSemanticsAction(SemanticsActions.SetProgress) { it(rest.substringAfterLast(" ").toFloat()) }
                    "tap" -> rest.split(" ").map(String::toFloat).let { (x, y) -> tap(x, y) }
                    "gps" -> gps = rest.split(" ").map(String::toDouble).also { fix() }
                    "music" -> shadowOf(app.getSystemService(AudioManager::class.java)).setIsMusicActive(rest == "on")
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

    private val app get() = RuntimeEnvironment.getApplication()

    /** The GPS receiver's latitude, longitude and mph, given as a fix each second. */
    private var gps: List<Double>? = null

    private fun fix() = gps?.let { (lat, lon, mph) -> host.gpsFix(lat, lon, (mph * 0.44704).toFloat()) }

    /** The windows of views the app added through WindowManager over the activity, bottom to top (Compose's own are roots above). */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .filter { it !== rule.activity.window.decorView && views(it).none { v -> v is ViewRootForTest } }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * A button of an overlay window, else the screen's control showing the text, a clickable one holding it, or the
     * checkbox or switch in the row of a label that can't be clicked; clicking nothing, it says so.
     */
    private fun click(text: String) {
        overlays().reversed().flatMap(::views).firstOrNull { it is TextView && it.text.toString() == text && it.isClickable }
            ?.let { rule.runOnUiThread { it.performClick() }; return }
        listOf(
            rule.onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction()),
            rule.onAllNodes(hasText(text) and hasAnyAncestor(hasClickAction()), useUnmergedTree = true),
            rule.onAllNodes(isToggleable() and hasAnySibling(hasText(text)), useUnmergedTree = true),
        ).firstOrNull { it.fetchSemanticsNodes().isNotEmpty() }?.get(0)?.apply { runCatching { performScrollTo() } }?.performClick()
            ?: println("nothing handles a click on: $text")
    }

    /** A touch at screen coordinates (px), delivered to the topmost window. */
    private fun tap(x: Float, y: Float) {
        val window = overlays().lastOrNull() ?: rule.activity.window.decorView
        val down = SystemClock.uptimeMillis()
        rule.runOnUiThread {
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
                MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).apply { window.dispatchTouchEvent(this) }.recycle()
            }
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
        repeat((seconds * 10).toInt().coerceAtLeast(1)) { tick ->
            if (tick % 10 == 9) fix()
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            // The running task: the app's, with MainActivity on top, while it is shown.
            shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOfNotNull(
                runCatching { rule.activity }.getOrNull()?.takeUnless { it.isFinishing }?.let { RunningTaskInfo().apply { topActivity = it.componentName } }
            ))
            host.pump()
        }
        rule.waitForIdle()
    }

    private var shownToast: Toast? = null

    private fun show() {
        println("----- screen -----")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { print(it, "") }
        overlays().forEach { overlay ->
            println("----- overlay -----")
            views(overlay).filterIsInstance<TextView>().forEach { println(it.text) }
        }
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
