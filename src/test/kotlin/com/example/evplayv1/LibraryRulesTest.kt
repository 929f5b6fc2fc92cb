/*
 * Each test builds the class under test on the Robolectric application context and checks one rule
 * through its public calls and, where the rule is stored, through its shared preferences.
 */
package com.example.evplayv1

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.evplayv1.data.UserRepositorySimple
import com.example.evplayv1.logging.AppLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library classes' rules: SafeModeManager's crash count, AppLogger's buffer cap, UserRepositorySimple's device id. */
@RunWith(RobolectricTestRunner::class)
class LibraryRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun threeRecentCrashesEnterSafeModeUntilDisabled() {
        val safeMode = SafeModeManager(context)
        // A fresh manager has no crashes. Two crashes leave it below the threshold, and the third
        // enters safe mode.
        assertFalse(safeMode.checkAndEnterSafeMode())
        repeat(2) { safeMode.recordCrash() }
        assertFalse(safeMode.checkAndEnterSafeMode())
        safeMode.recordCrash()
        assertTrue(safeMode.checkAndEnterSafeMode())
        // A second instance sees the flag, so the flag outlives the instance that set it.
        assertTrue(SafeModeManager(context).isSafeModeEnabled())

        safeMode.disableSafeMode()
        assertFalse(safeMode.isSafeModeEnabled())
        assertFalse(safeMode.checkAndEnterSafeMode())
    }

    @Test
    fun crashesOlderThanFiveMinutesRestartTheCount() {
        // Seeds five crashes dated six minutes ago, using commit so they are written before the
        // manager reads them. They fall outside the five-minute window and do not count, so two
        // new crashes stay below three.
        context.getSharedPreferences("safe_mode", Context.MODE_PRIVATE).edit()
            .putInt("crash_count", 5).putLong("last_crash_time", System.currentTimeMillis() - 6 * 60_000).commit()
        val safeMode = SafeModeManager(context)
        assertFalse(safeMode.checkAndEnterSafeMode())
        repeat(2) { safeMode.recordCrash() }
        assertFalse(safeMode.checkAndEnterSafeMode())
        assertFalse(safeMode.isSafeModeEnabled())
    }

    @Test
    fun appLoggerKeepsTheNewest2000Entries() {
        AppLogger.clear()
        // 2005 entries against a cap of 2000: m0 to m4 are dropped, which leaves m5 to m2004.
        repeat(2005) { AppLogger.i("T", "m$it") }
        val all = AppLogger.getLogs(5000).lines().filter { it.isNotEmpty() }
        assertEquals(2000, all.size)
        assertTrue(all.first().endsWith("I/T: m5"))
        assertTrue(all.last().endsWith("I/T: m2004"))
        // logsAsString holds only the newest 1000 entries, m1005 to m2004.
        assertEquals(1000, AppLogger.logsAsString.lines().count { it.isNotEmpty() })
        assertTrue(AppLogger.logsAsString.lines().first().endsWith("m1005"))
        // AppLogger is shared by the whole process, so it is emptied for later tests.
        AppLogger.clear()
    }

    @Test
    fun userRepositorySimpleKeepsOneStoredDeviceIdWhenTheDeviceHasNoSerial() {
        val id = UserRepositorySimple(context).getDeviceId()
        assertEquals(id, UserRepositorySimple(context).getDeviceId())
        assertEquals(id, context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getString("device_id", null))
    }
}

/** BrightnessManager: the PWM level (0-255) GPIOService computes, mapped to the LED drivers' levels. */
class BrightnessRulesTest {
    @Test
    fun mapsEachPwmBandAndOutOfRangeValues() {
        // Each pair is a PWM value and its expected level, taken at the band edges 30/31 and
        // 100/101, at the top value 255 and at the out-of-range 256.
        val bands = mapOf(30 to 16, 31 to 54, 100 to 59, 101 to 64, 255 to 96, 256 to 35)
        bands.forEach { (pwm, level) -> assertEquals("pwm $pwm", level, BrightnessManager.mapBrightness(pwm)) }
    }
}
