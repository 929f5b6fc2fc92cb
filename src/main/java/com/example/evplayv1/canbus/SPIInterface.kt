/*
 * Binds native SPI calls from the spi_interface library, which loads when this object is first
 * used.
 */
package com.example.evplayv1.canbus

object SPIInterface {
    init {
        System.loadLibrary("spi_interface")
    }

    external fun openDevice(devicePath: String): Boolean
    external fun closeDevice()
    external fun transfer(txData: ByteArray): ByteArray
    external fun setSpeed(speedHz: Int): Boolean
}
