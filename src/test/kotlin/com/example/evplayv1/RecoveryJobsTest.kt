package com.example.evplayv1

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/** The watchdog, the crash handler, the stored data repair at start and the boot receiver, as the app installs and declares them. */
@RunWith(RobolectricTestRunner::class)
class RecoveryJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val stubLog = File(System.getenv("EVPLAY_STUB_LOG"))

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun theWatchdogRestartsMainActivityWhenItIsGoneOrItsHeartbeatIsStale() {
        val host = ServiceHost(app)
        host.pump() // EVPApplication started the watchdog; its first check runs at once
        idle(0)
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.getBooleanExtra("watchdog_restart", false))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.flags)

        // MainActivity on top with a fresh heartbeat: the next check passes.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo().apply {
            topActivity = ComponentName(app, MainActivity::class.java)
        }))
        WatchdogService.heartbeat()
        idle(30_000)
        assertNull(shadowOf(app).nextStartedActivity)

        // The last heartbeat more than two minutes old: restarted.
        WatchdogService::class.java.getDeclaredField("lastMainActivityHeartbeat").apply { isAccessible = true }
            .setLong(null, System.currentTimeMillis() - 121_000)
        idle(30_000)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // A second start command, then the end of the service: no check runs after it.
        val watchdog = host.services.remove(WatchdogService::class.java)!!
        watchdog.onStartCommand(Intent(app, WatchdogService::class.java), 0, 2)
        watchdog.onDestroy()
        idle(60_000)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aCrashIsSavedARestartScheduledAndTheNextStartNoticesIt() {
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        assertTrue(handler is CrashHandler)
        // One process, one application: the handlers earlier tests' applications installed are not called.
        CrashHandler::class.java.getDeclaredField("defaultHandler").apply { isAccessible = true }.set(handler, null)
        handler!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))

        val prefs = app.getSharedPreferences("crash_recovery", Context.MODE_PRIVATE)
        val crash = prefs.getString("last_crash", "")!!
        assertTrue(crash.contains("Exception: IllegalStateException") && crash.contains("Message: boom"))
        assertEquals(1, prefs.getInt("crash_count", 0))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 0..3000)
        val restart = shadowOf(alarm.operation).savedIntent
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.getBooleanExtra("crash_recovery", false))

        (app as EVPApplication).onCreate() // the next start
        assertTrue(ShadowLog.getLogsForTag("EVPApplication").any { it.msg == "App started after crash recovery" })
    }

    @Test
    fun theStartClearsAStoredTokenThatHasNoEmail() {
        val prefs = app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("user_token", "tok").putString("user_name", "Ann").commit()
        (app as EVPApplication).onCreate() // the next start checks and repairs the stored data
        assertFalse(prefs.contains("user_token") || prefs.contains("user_name"))
    }

    @Test
    fun bootRunsTheSetupScriptWhenPermissionsAreMissingAndStartsGPIOService() {
        val logStart = stubLog.length()
        // The host delivers the boot to the receivers the manifest names for it.
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        val receivers = app.packageManager.queryBroadcastReceivers(boot, 0).map { it.activityInfo.name }
        assertEquals(listOf(BootBroadcastReceiver::class.java.name), receivers)
        (Class.forName(receivers.single()).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, boot)
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        assertTrue(started.contains(GPIOService::class.java.name))
        assertTrue(stubLog.readBytes().decodeToString(logStart.toInt()).contains("su: -c sh /data/local/tmp/first_boot_setup.sh"))
    }
}
