package com.example.evplayv1.canbus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The car's side of the bus on the MCP2515 stand-in: the frames file it delivers from (stubs/spi/mcp2515.c). */
internal object CarBus {
    /**
     * Loading the class fails at once when the variable is unset, so the tests never run against a
     * missing bus.
     */
    private val file = File(System.getenv("EVPLAY_CAN_FRAMES") ?: error("run inside stubs/env"))

    /** A fresh bus carrying only these frames (each repeated by the car until replaced). */
    fun restart(vararg frames: String) {
        val next = File(file.parentFile, "can-frames.next")
        next.writeText(frames.joinToString("") { "$it\n" })
        check(next.renameTo(file))
    }

    /**
     * Appends to the current file, so the newest frame becomes the one the car repeats.
     */
    fun send(vararg frames: String) = file.appendText(frames.joinToString("") { "$it\n" })
}

/** CanBusManager on the MCP2515 stand-in: gear frames of both generations, the two-reading debounce, staleness. */
@RunWith(RobolectricTestRunner::class)
class CanBusManagerTest {
    /** Gears confirmed through the manager's change callback. */
    private val changes = mutableListOf<String>()

    private fun monitoring(generation: Int, block: CanBusManager.() -> Unit) = runBlocking {
        val manager = CanBusManager()
        manager.setVehicleGeneration(generation)
        // The callback runs on the monitoring thread while the test reads the list, so both sides
        // lock on it.
        manager.setGearChangeCallback { synchronized(changes) { changes += it } }
        manager.initialize()
        // initialize must report the bus as connected before monitoring starts, otherwise the test
        // fails here.
        assertTrue(manager.isConnected.value)
        val loop = launch(Dispatchers.IO) { manager.startMonitoring() }
        try {
            manager.block()
        } finally {
            manager.stop()
            loop.join()
        }
    }

    /**
     * Polls every 20 ms; a timeout message gives the gear last seen, and the result is the wait in
     * milliseconds.
     */
    private fun CanBusManager.awaitGear(gear: String, seconds: Int = 3): Long {
        val start = System.currentTimeMillis()
        while (currentGear.value != gear) {
            check(System.currentTimeMillis() - start < seconds * 1000L) { "gear ${currentGear.value}, expected $gear" }
            Thread.sleep(20)
        }
        return System.currentTimeMillis() - start
    }

    @Test
    fun gen1GearIsTheLowNibbleOfThe0x150FramesThirdByteConfirmedByTwoReadings() = monitoring(1) {
        CarBus.restart("150#000001")
        awaitGear("P")
        // In A1B204C3 the third byte is 04, so the other bytes and the high nibble play no part in
        // reading Drive.
        for ((frame, gear) in listOf("150#000002" to "R", "150#000003" to "N", "150#A1B204C3" to "D")) {
            CarBus.send(frame)
            awaitGear(gear)
        }
        // The single R between two D readings is never read twice in a row, so the debounce does
        // not confirm it and the next recorded change is N.
        CarBus.send("150#000002", "150#000004")   // one stray Reverse reading between Drives
        CarBus.send("150#000003")
        awaitGear("N")
        assertEquals(listOf("P", "R", "N", "D", "N"), synchronized(changes) { changes.toList() })
    }

    @Test
    fun gen2GearIsThe0x6E1FramesSixthByteAndGen1FramesAreNotRead() = monitoring(2) {
        CarBus.restart("6E1#00000000000B")
        awaitGear("P")
        for ((code, gear) in listOf("14" to "R", "1C" to "N", "24" to "D", "0C" to "P")) {
            CarBus.send("6E1#0000000000$code")
            awaitGear(gear)
        }
        // A gen-1 Drive frame on a gen-2 manager is ignored: after 0.5 s the gear is still P.
        CarBus.send("150#000004")
        Thread.sleep(500)
        assertEquals("P", currentGear.value)
        assertEquals(listOf("P", "R", "N", "D", "P"), synchronized(changes) { changes.toList() })
    }

    @Test
    fun gearClearsWhenFramesStopForFiveSecondsAndReturnsWithThem() = monitoring(1) {
        CarBus.restart("150#000004")
        awaitGear("D")
        // A restart with no frames leaves the bus silent.
        CarBus.restart()
        val cleared = awaitGear("--", seconds = 8)
        // The 4.5 s lower bound shows the gear is held through most of the five seconds without
        // frames, not dropped at once.
        assertTrue("cleared after $cleared ms", cleared >= 4500)
        CarBus.send("150#000004")
        awaitGear("D")
    }

    @Test
    fun stopDuringTheStaleBusReconnectionEndsTheMonitoring() = runBlocking {
        val manager = CanBusManager()
        manager.initialize()
        val loop = launch(Dispatchers.IO) { manager.startMonitoring() }
        CarBus.restart("150#000004")
        manager.awaitGear("D")
        CarBus.restart()
        manager.awaitGear("--", seconds = 8) // cleared as the reconnection starts
        manager.stop()
        // The loop must end within 3 s after stop; otherwise withTimeout throws and the test
        // fails.
        withTimeout(3000) { loop.join() }
    }
}
