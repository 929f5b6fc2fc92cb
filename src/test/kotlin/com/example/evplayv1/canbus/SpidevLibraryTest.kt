package com.example.evplayv1.canbus

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.util.concurrent.TimeUnit

/** The project's own spidev library (target/native), in a JVM of its own: this one loads the MCP2515 stand-in. */
class SpidevLibraryTest {
    @Test
    fun aMissingDeviceDoesNotOpenAndTransfersThenThrow() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            "-Djava.library.path=" + File("target/native").absolutePath, SpidevProbe::class.java.name, "/dev/spidev9.9")
            .redirectErrorStream(true).start()
        check(process.waitFor(30, TimeUnit.SECONDS)) { "probe did not finish" }
        assertEquals("open false, transfer java.io.IOException: SPI device not open", process.inputStream.reader().readText().trim())
    }
}

/** Asks SPIInterface to open the device named and to transfer a byte (main of the forked JVM above). */
object SpidevProbe {
    @JvmStatic
    fun main(args: Array<String>) {
        val opened = SPIInterface.openDevice(args[0])
        val transfer = runCatching { SPIInterface.transfer(byteArrayOf(0xC0.toByte())) }.exceptionOrNull()
        print("open $opened, transfer $transfer")
    }
}
