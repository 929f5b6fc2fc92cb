package com.example.evplayv1.canbus

import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import kotlin.experimental.or
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * This class drives an MCP2515 over /dev/spidev0.0 and publishes the decoded gear. The call order
 * is setVehicleGeneration, then initialize, then startMonitoring (which suspends until stop), then
 * stop. "--" means the gear is unknown.
 */
class CanBusManager {
    companion object {
        private const val MAX_FAILURES = 10
        private const val RECONNECT_DELAY = 5000L
        private const val STALENESS_TIMEOUT = 5000L  // 5 seconds - if no updates, assume stale
        private const val GEAR_DEBOUNCE_COUNT = 2
    }

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected

    private val _currentGear = MutableStateFlow("--")
    val currentGear: StateFlow<String> = _currentGear
    
    private val _lastUpdateTime = MutableStateFlow(0L)
    val lastUpdateTime: StateFlow<Long> = _lastUpdateTime
    
    private var lastGear: String = "--"
    private var pendingGear: String? = null
    private var pendingGearCount = 0
    private var consecutiveFailures = 0
    private var messageUpdateCount = 0
    @Volatile private var isInitialized = false
    private var gearChangeCallback: ((String) -> Unit)? = null
    /**
     * Filters are written from this value in initializeMcp2515, so it must be set before
     * initialize. Any value other than 1 gets the Gen 2 filters, but frames are parsed only for 1
     * or 2.
     */
    private var vehicleGeneration = 1  // Default to Gen 1
    /**
     * Once this is false, nothing in this class sets it back to true. From then on all transfers
     * use spiFile.
     */
    private var useNativeSPI = true     // Prefer native SPI, falls back to file I/O
    private var spiFile: java.io.RandomAccessFile? = null
    private val seenCanIds = mutableSetOf<Int>()


    // Track last real communication
    private var lastValidCommunication = System.currentTimeMillis()

    fun setGearChangeCallback(callback: (String) -> Unit) {
        gearChangeCallback = callback
    }
    
    fun setVehicleGeneration(generation: Int) {
        vehicleGeneration = generation
        Log.i("CanBusManager", "Vehicle generation set to: Gen $generation")
    }

    /**
     * This only sets up the chip and sets isConnected; monitoring is started separately. The
     * diagnostics only log and never change the result.
     */
    suspend fun initialize() = withContext(Dispatchers.IO) {
        Log.i("CanBusManager", "Initializing CAN bus controller...")
        Log.i("CanBusManager", "Vehicle Generation: Gen $vehicleGeneration")
        Log.i("CanBusManager", "Current gear state before initialization: ${_currentGear.value}")

        consecutiveFailures = 0

        // Enable SPI access
        if (!CanBusService.enableSpiAccess()) {
            Log.w("CanBusManager", "Could not enable SPI access with root permissions")
        }
        delay(100)
        
        // Try to open native SPI first
        if (useNativeSPI) {
            try {
                val devicePath = "/dev/spidev0.0"
                if (SPIInterface.openDevice(devicePath)) {
                    Log.i("CanBusManager", "Native SPI device opened successfully")
                    runNativeSpiDiagnostics()
                    // The device is closed after the diagnostics, and initializeMcp2515 opens it
                    // again.
                    SPIInterface.closeDevice()
                } else {
                    Log.w("CanBusManager", "Failed to open native SPI, falling back to file I/O")
                    useNativeSPI = false
                }
            } catch (e: Exception) {
                Log.e("CanBusManager", "Native SPI failed: ${e.message}")
                useNativeSPI = false
            }
        }
        
        // Fall back to file I/O if native SPI failed
        if (!useNativeSPI) {
            // The file path leaves spiFile open, and the later file I/O transfers use that open
            // handle.
            runSpiDiagnostics()
        }

        // Initialize MCP2515
        if (initializeMcp2515()) {
            _isConnected.value = true
            Log.i("CanBusManager", "CAN bus controller initialized successfully")
            Log.i("CanBusManager", "Gear state after initialization: ${_currentGear.value}")
        } else {
            _isConnected.value = false
            Log.e("CanBusManager", "Failed to initialize CAN bus controller")
            Log.i("CanBusManager", "Keeping gear state on failed init: ${_currentGear.value}")
        }
    }
    
    private fun runNativeSpiDiagnostics() {
        Log.i("CanBusManager", "=== Native SPI MCP2515 Diagnostics ===")
        
        try {
            // Send reset command
            Log.i("CanBusManager", "Sending MCP2515 reset command...")
            // This calls SPIInterface directly instead of through spiTransfer, so a failure raises
            // an exception into the catch below rather than returning 0xFF bytes.
            SPIInterface.transfer(byteArrayOf(0xC0.toByte()))
            // The pause gives the reset time to finish before CANSTAT is read.
            Thread.sleep(100)
            Log.i("CanBusManager", "Reset command sent")
            
            // Read CANSTAT (register 0x0E)
            val canstatResponse = SPIInterface.transfer(byteArrayOf(0x03.toByte(), 0x0E.toByte(), 0x00.toByte()))
            if (canstatResponse != null && canstatResponse.size >= 3) {
                val canstat = canstatResponse[2]
                Log.i("CanBusManager", "CANSTAT = 0x${canstat.toUByte().toString(16)} (0xFF = no response, 0x80 = config mode)")
            }
            
        } catch (e: Exception) {
            Log.e("CanBusManager", "Diagnostic failed: ${e.message}")
        }
        
        Log.i("CanBusManager", "=== End Native SPI Diagnostics ===")
    }
    
    private fun spiTransferNative(txData: ByteArray): ByteArray? {
        // Send the full transfer as one native operation
        return try {
            SPIInterface.transfer(txData)
        } catch (e: Exception) {
            Log.e("CanBusManager", "Native SPI transfer failed: ${e.message}")
            null
        }
    }

    private fun runSpiDiagnostics() {
        Log.i("CanBusManager", "=== SPI MCP2515 Diagnostics ===")

        val spiDevice = File("/dev/spidev0.0")
        if (!spiDevice.exists()) {
            Log.e("CanBusManager", "SPI device /dev/spidev0.0 does not exist!")
            return
        }

        try {
            spiFile = RandomAccessFile("/dev/spidev0.0", "rw")
            Log.i("CanBusManager", "Successfully opened SPI device")

            // Send reset command to MCP2515
            spiWrite(byteArrayOf(0xC0.toByte())) // RESET command
            Thread.sleep(100)

            // Read CANSTAT register
            val canstat = readRegister(0x0E.toByte())
            Log.i("CanBusManager", "CANSTAT = 0x${canstat.toUByte().toString(16)}")

        } catch (e: Exception) {
            Log.e("CanBusManager", "Failed to open SPI device: ${e.message}")
        }

        Log.i("CanBusManager", "=== End SPI Diagnostics ===")
    }

    private fun spiWrite(data: ByteArray) {
        spiFile?.write(data)
    }

    private fun spiRead(length: Int): ByteArray {
        val buffer = ByteArray(length)
        spiFile?.read(buffer)
        return buffer
    }

    private fun spiTransfer(txData: ByteArray): ByteArray {
        if (useNativeSPI) {
            // A failed native transfer returns 0xFF in every byte, at the same length. Callers
            // then read it the same way as a chip that does not answer, through the 0xFF sentinel.
            return spiTransferNative(txData) ?: ByteArray(txData.size) { 0xFF.toByte() }
        } else {
            spiWrite(txData)
            // The result always has txData.size bytes. Bytes that read does not fill stay 0, and
            // they are all 0 when spiFile is null.
            return spiRead(txData.size)
        }
    }

    private fun readRegister(address: Byte): Byte {
        try {
            val txData = byteArrayOf(0x03.toByte(), address, 0x00.toByte()) // READ command
            val rxData = spiTransfer(txData)
            // Byte 0 is clocked out during the command and byte 1 during the address, so the
            // register value arrives in byte 2.
            return if (rxData.size >= 3) rxData[2] else 0xFF.toByte()
        } catch (e: Exception) {
            Log.e("CanBusManager", "Error reading register ${address.toUByte().toString(16)}: ${e.message}")
            return 0xFF.toByte() // Return 0xFF to indicate read failure
        }
    }

    /**
     * This does not catch exceptions and its response is ignored. Writes are checked only by the
     * later CANSTAT reads, and an exception ends the caller's try block.
     */
    private fun writeRegister(address: Byte, value: Byte) {
        val txData = byteArrayOf(0x02.toByte(), address, value) // WRITE command
        spiTransfer(txData)
    }

    private fun readStatus(): Byte {
        try {
            val txData = byteArrayOf(0xA0.toByte(), 0x00.toByte()) // STATUS command
            val rxData = spiTransfer(txData)
            // Byte 0 comes back during the command byte, so the status is in byte 1.
            return if (rxData.size >= 2) rxData[1] else 0xFF.toByte()
        } catch (e: Exception) {
            Log.e("CanBusManager", "Error reading status: ${e.message}")
            return 0xFF.toByte() // Return 0xFF to indicate read failure
        }
    }

    private fun readRxStatus(): Byte {
        val txData = byteArrayOf(0xB0.toByte(), 0x00.toByte()) // RX_STATUS command
        val rxData = spiTransfer(txData)
        // A short response is reported as 0x00, which callers read as "no message pending".
        return if (rxData.size >= 2) rxData[1] else 0x00.toByte()
    }

    private fun readRxBuffer(bufferNum: Int): ByteArray {
        // Buffer 0 gives command 0x90 and buffer 1 gives 0x94.
        val command = 0x90.toByte() or ((bufferNum shl 2) and 0xFF).toByte()
        // Read full RX buffer: 1 command byte + 13 data bytes
        val txData = ByteArray(14) { if (it == 0) command else 0x00.toByte() }
        return spiTransfer(txData)
    }
    /**
     * The chip must be in config mode for the bit-timing, filter and mask registers to be written.
     * Normal mode is entered last and verified from CANSTAT. isInitialized becomes true only on
     * that full path.
     */
    private fun initializeMcp2515(): Boolean {
        try {
            // Open the native SPI device
            if (useNativeSPI) {
                if (!SPIInterface.openDevice("/dev/spidev0.0")) {
                    Log.e("CanBusManager", "Failed to open native SPI device")
                    return false
                }
            }

            // Reset MCP2515
            Log.i("CanBusManager", "Resetting MCP2515...")
            if (useNativeSPI) {
                SPIInterface.transfer(byteArrayOf(0xC0.toByte()))
            } else {
                spiWrite(byteArrayOf(0xC0.toByte())) // RESET command
            }
            Thread.sleep(100)

            // Check if MCP2515 is responding
            val canstat = readRegister(0x0E.toByte())
            // 0xFF is the sentinel that readRegister and spiTransfer return on failure, so a
            // failed transfer and an absent chip look the same here.
            if (canstat == 0xFF.toByte()) {
                Log.e("CanBusManager", "No response from MCP2515 - device not connected?")
                return false
            }
            Log.i("CanBusManager", "MCP2515 detected, CANSTAT = 0x${canstat.toUByte().toString(16)}")

            // Enter config mode
            writeRegister(0x0F.toByte(), 0x80.toByte())
            Thread.sleep(10)

            // Verify config mode
            val canstatConfig = readRegister(0x0E.toByte())
            // Only the top three bits of CANSTAT hold the operating mode: 0x80 is config and 0x00
            // is normal.
            val configMode = canstatConfig.toUByte().toInt() and 0xE0
            if (configMode != 0x80) {
                Log.e("CanBusManager", "Failed to enter config mode, mode = 0x${configMode.toUByte().toString(16)}")
                return false
            }
            Log.i("CanBusManager", "MCP2515 in config mode")

            // Configure CNF1, CNF2, CNF3 for 500kbps at 8MHz
            writeRegister(0x2A.toByte(), 0x00.toByte())  // CNF1
            writeRegister(0x29.toByte(), 0x90.toByte())  // CNF2
            writeRegister(0x28.toByte(), 0x02.toByte())  // CNF3

            // Setup filters based on vehicle generation
            if (vehicleGeneration == 1) {
                // Gen 1: Filters for CAN IDs 0x150 and 0x305
                writeRegister(0x00.toByte(), 0x2A.toByte())  // RXF0SIDH - filter for 0x150
                writeRegister(0x01.toByte(), 0x00.toByte())  // RXF0SIDL - standard frame, filter
                // These use the same SIDH/SIDL packing that processCanMessage decodes: 0x60 shl 3
                // = 0x300 and 0xA0 shr 5 = 5, which gives 0x305.
                writeRegister(0x04.toByte(), 0x60.toByte())  // RXF1SIDH - filter for 0x305
                writeRegister(0x05.toByte(), 0xA0.toByte())  // RXF1SIDL - standard frame, filter
                Log.i("CanBusManager", "Hardware filters configured for Gen 1 - CAN ID 0x150 and 0x305")
            } else {
                // Gen 2: Filter for CAN ID 0x6E1 (1761 decimal) - gear message
                writeRegister(0x00.toByte(), 0xDC.toByte())  // RXF0SIDH - filter for 0x6E1
                writeRegister(0x01.toByte(), 0x20.toByte())  // RXF0SIDL - standard frame, filter
                writeRegister(0x04.toByte(), 0xFF.toByte())  // RXF1SIDH - all bits set
                writeRegister(0x05.toByte(), 0xFF.toByte())  // RXF1SIDL - all bits set
                Log.i("CanBusManager", "Hardware filters configured for Gen 2 - CAN ID 0x6E1")
            }

            // Mask for RX buffer 0 filters (exact match on all 11 ID bits)
            writeRegister(0x20.toByte(), 0xFF.toByte())  // RXM0SIDH - all bits
            // SIDH 0xFF covers ID bits 10..3 and SIDL 0xE0 covers bits 2..0, so all 11 bits must
            // match. Any ID other than the filter IDs is rejected by buffer 0.
            writeRegister(0x21.toByte(), 0xE0.toByte())  // RXM0SIDL - all bits

            // Configure RX buffer 0 to receive matching messages
            writeRegister(0x60.toByte(), 0x00.toByte())  // RXB0CTRL - accept filtered messages

            // Configure RX buffer 1 with masks/filters turned off
            writeRegister(0x70.toByte(), 0x60.toByte())  // RXB1CTRL

            // Enter normal mode
            writeRegister(0x0F.toByte(), 0x00.toByte())
            Thread.sleep(10)

            // Verify normal mode
            val canstatNormal = readRegister(0x0E.toByte())
            val normalMode = canstatNormal.toUByte().toInt() and 0xE0
            if (normalMode != 0x00) {
                Log.e("CanBusManager", "Failed to enter normal mode, mode = 0x${normalMode.toUByte().toString(16)}")
                return false
            }
            Log.i("CanBusManager", "MCP2515 in normal mode - ready to receive messages")

            isInitialized = true
            return true

        } catch (e: Exception) {
            Log.e("CanBusManager", "MCP2515 initialization failed", e)
            return false
        }
    }

    /**
     * This returns at once if initialization failed. Otherwise it polls every 10 ms and only ends
     * once stop() clears isInitialized.
     */
    suspend fun startMonitoring() = withContext(Dispatchers.IO) {
        if (!isInitialized) {
            Log.w("CanBusManager", "Cannot start monitoring - MCP2515 not initialized")
            return@withContext
        }

        Log.i("CanBusManager", "Starting CAN bus monitoring...")
        Log.i("CanBusManager", "Initial gear state: ${_currentGear.value}")
        Log.i("CanBusManager", "Vehicle Generation: Gen $vehicleGeneration")
        
        // Show which CAN ID we're looking for based on generation
        if (vehicleGeneration == 1) {
            Log.i("CanBusManager", "Looking for Gen 1 CAN ID 0x" + Integer.toHexString(0x150))
        } else {
            Log.i("CanBusManager", "Looking for Gen 2 CAN ID 0x" + Integer.toHexString(0x6E1))
        }

        var lastStatusTime = System.currentTimeMillis()
        var messagesReceived = 0
        var messagesReceivedAtLastStatus = 0
        var lastFailureTime = 0L

        while (isInitialized) {
            try {
                val currentTime = System.currentTimeMillis()
                
                // Check for staleness - if no updates in 5 seconds, assume data is stale
                if (_lastUpdateTime.value > 0 && currentTime - _lastUpdateTime.value > STALENESS_TIMEOUT) {
                    Log.w("CanBusManager", "CAN data is stale (${(currentTime - _lastUpdateTime.value) / 1000}s old) - attempting reconnection")
                    // The gear is cleared without invoking the callback, and any pending debounce
                    // state is kept.
                    _currentGear.value = "--"  // Clear gear display
                    
                    // Try to reconnect
                    if (attemptReconnection()) {
                        Log.i("CanBusManager", "MCP2515 reconnection successful after staleness detection")
                        _isConnected.value = true
                        // The local counters are reset so the 5 s rate log starts fresh after a
                        // reconnect, and the next staleness check is 5 s from now.
                        _lastUpdateTime.value = currentTime
                        consecutiveFailures = 0
                        messagesReceived = 0
                        messagesReceivedAtLastStatus = 0
                    } else {
                        Log.e("CanBusManager", "MCP2515 reconnection failed after staleness detection")
                        _isConnected.value = false
                        delay(1000)
                        continue
                    }
                }
                
                // Check if MCP2515 is responding
                val canstat = readRegister(0x0E.toByte())
                if (canstat == 0xFF.toByte()) {
                    consecutiveFailures++
                    
                    if (consecutiveFailures == 1) {
                        // Log the first failure to help debug
                        Log.w("CanBusManager", "MCP2515 communication failure detected (CANSTAT=0xFF)")
                    }
                    
                    // Reconnection needs MAX_FAILURES consecutive 0xFF reads and is tried at most
                    // once per RECONNECT_DELAY. lastFailureTime starts at 0, so the first attempt
                    // happens at once.
                    if (consecutiveFailures >= MAX_FAILURES) {
                        val failureTime = System.currentTimeMillis()
                        if (failureTime - lastFailureTime > RECONNECT_DELAY) {
                            Log.e("CanBusManager", "MCP2515 lost after $consecutiveFailures failures - attempting reconnection")
                            
                            // Try to reconnect
                            if (attemptReconnection()) {
                                Log.i("CanBusManager", "MCP2515 reconnection successful")
                                _isConnected.value = true
                                consecutiveFailures = 0
                                messagesReceived = 0
                                messagesReceivedAtLastStatus = 0
                            } else {
                                Log.e("CanBusManager", "MCP2515 reconnection failed")
                                _isConnected.value = false
                                delay(1000)
                                // This is recorded on failure too, so the next attempt waits
                                // RECONNECT_DELAY.
                                lastFailureTime = failureTime
                                continue
                            }
                            lastFailureTime = failureTime
                            Log.i("CanBusManager", "Keeping last known gear state: ${_currentGear.value}")
                        }
                    }
                } else {
                    // Device is responding normally
                    if (consecutiveFailures > 0) {
                        Log.i("CanBusManager", "MCP2515 communication restored")
                        consecutiveFailures = 0
                    }
                    lastValidCommunication = System.currentTimeMillis()
                }

                // Check RX status
                val rxStatus = readRxStatus()
                // 0x00 means nothing is pending and 0xFF is the failed-read sentinel, so neither
                // is counted as a message.
                if (rxStatus != 0x00.toByte() && rxStatus != 0xFF.toByte()) {
                    messagesReceived++
                }

                // This reads RX status a second time and drains whichever buffers are flagged at
                // that moment.
                readReceivedMessages()

                // Log status every 5 seconds for debugging
                val statusCheckTime = System.currentTimeMillis()
                // lastStatusTime only advances when the register reads succeed, so after an error
                // the status block runs again on the next pass.
                if (statusCheckTime - lastStatusTime > 5000) {
                    val secondsSinceLastUpdate = if (_lastUpdateTime.value > 0) {
                        (statusCheckTime - _lastUpdateTime.value) / 1000.0
                    } else {
                        0.0  // No updates yet
                    }
                    // For example, 250 messages now and 200 at the last status give 50 for this
                    // window.
                    val messagesLast5s = messagesReceived - messagesReceivedAtLastStatus
                    try {
                        Log.d("CanBusManager", "Status: $messagesReceived messages (filtered), Updates: $messageUpdateCount, Gear: ${_currentGear.value}, Last: ${secondsSinceLastUpdate}s ago")
                        Log.d("CanBusManager", "Messages in last 5s: $messagesLast5s, Total: $messagesReceived")

                        // Read status registers for debugging
                        val statusByte = readStatus()
                        val canstatByte = readRegister(0x0E.toByte())
                        Log.d("CanBusManager", "MCP2515 Status: 0x${statusByte.toUByte().toString(16)}, CANSTAT: 0x${canstatByte.toUByte().toString(16)}")

                        messagesReceivedAtLastStatus = messagesReceived
                        lastStatusTime = statusCheckTime
                    } catch (e: Exception) {
                        Log.e("CanBusManager", "Error reading CAN data", e)
                        messagesReceivedAtLastStatus = messagesReceived
                    }
                }

            } catch (e: Exception) {
                Log.e("CanBusManager", "Error reading CAN data", e)
            }

            delay(10) // Poll frequently
        }
    }

    private fun readReceivedMessages() {
        try {
            val rxStatus = readRxStatus()
            // Bit 0x40 flags a frame in buffer 0 and bit 0x80 flags one in buffer 1. Both buffers
            // can be drained in the same pass.
            if ((rxStatus.toInt() and 0x40) != 0) {  // RXB0IF - message in buffer 0
                val message = readRxBuffer(0)
                processCanMessage(message)
            }
            if ((rxStatus.toInt() and 0x80) != 0) {  // RXB1IF - message in buffer 1
                val message = readRxBuffer(1)
                processCanMessage(message)
            }
        } catch (e: Exception) {
            Log.e("CanBusManager", "Error reading CAN speed", e)
        }
    }

    private fun processCanMessage(message: ByteArray?) {
        // This frame layout has byte 0 as the command echo, bytes 1..2 as SIDH/SIDL, byte 5 as the
        // DLC, and bytes 6..13 as data.
        if (message != null && message.size >= 13) {
            // Parse standard frame CAN ID (11 bits)
            val sidHigh = message[1].toInt() and 0xFF
            val sidLow = message[2].toInt() and 0xFF
            // The standard ID is 11 bits: SIDH gives bits 10..3 and the top three bits of SIDL
            // give bits 2..0. For example, SIDH 0x2A and SIDL 0x00 give (0x2A shl 3) = 0x150, and
            // SIDH 0xDC and SIDL 0x20 give 0x6E0 or 1 = 0x6E1.
            val canId = (sidHigh shl 3) or (sidLow shr 5)

            // Track all unique CAN IDs we see
            if (!seenCanIds.contains(canId)) {
                // The set is bounded by the 2048 possible 11-bit IDs.
                seenCanIds.add(canId)
                if ((vehicleGeneration == 1 && (canId == 0x150 || canId == 0x305)) ||
                    (vehicleGeneration == 2 && canId == 0x6E1)) {
                    Log.i("CanBusManager", "Found target CAN ID: 0x${Integer.toHexString(canId)} for Gen $vehicleGeneration")
                }
            }

            // Handle Gen 1 vehicles
            if (vehicleGeneration == 1 && canId == 0x150) {  // Gen 1 Gear message
                // Only the low nibble is the DLC. Values above 8 are capped by bytesToCopy.
                val dataLength = message[5].toInt() and 0x0F
                
                // Only parse if we have at least 3 bytes (gear is in the third byte)
                if (dataLength >= 3) {

                    // Extract data bytes (starting at index 6)
                    val data = ByteArray(8)
                    // A DLC of 9..15 still copies only 8 bytes. The zero-fill loop below does
                    // nothing in that case.
                    val bytesToCopy = minOf(dataLength, 8)
                    for (i in 0 until bytesToCopy) {
                        data[i] = message[6 + i]
                    }

                    // Fill remaining bytes with zeros if needed
                    for (i in dataLength until 8) {
                        data[i] = 0
                    }

                    // Parse gear using Gen 1 logic: third data byte, low nibble
                    val gearHex = data.take(dataLength).joinToString("") { String.format("%02X", it) }
                    // The hex string has two characters per data byte, so index 5 is the low
                    // nibble of the third byte. For example, data 00 00 04 gives "000004", whose
                    // char '4' maps to "D". A non-hex or unmapped nibble gives "--".
                    val gear = if (gearHex.length >= 6) {
                        val gearChar = gearHex[5].toString()
                        when (gearChar.toIntOrNull(16) ?: 0) {
                            1 -> "P"  // Parking
                            2 -> "R"  // Reverse
                            3 -> "N"  // Neutral
                            4 -> "D"  // Drive
                            else -> "--"
                        }
                    } else "--"

                    // Implement debouncing for gear changes - require 2 consecutive same readings
                    if (gear != _currentGear.value) {
                        if (gear == pendingGear) {
                            // Same as pending gear - increment counter
                            pendingGearCount++
                            
                            if (pendingGearCount >= GEAR_DEBOUNCE_COUNT) {
                                // We have enough consecutive readings - apply the gear change
                                Log.i("CanBusManager", "Gen 1 Gear change confirmed after $pendingGearCount readings: ${_currentGear.value} -> $gear (hex: $gearHex)")
                                _currentGear.value = gear
                                
                                // Trigger callback for gear changes (with deduplication)
                                if (gear != lastGear && gear != "--") {
                                    gearChangeCallback?.invoke(gear)
                                    lastGear = gear
                                }
                                
                                // Reset pending state
                                pendingGear = null
                                pendingGearCount = 0
                            }
                        } else {
                            // Different gear than what we're waiting for - start new pending
                            if (pendingGear != null && pendingGearCount > 0) {
                                Log.d("CanBusManager", "Gear reading unstable, was pending $pendingGear ($pendingGearCount times), now $gear")
                            }
                            pendingGear = gear
                            pendingGearCount = 1
                        }
                    } else {
                        // Current reading matches the displayed gear - clear any pending
                        if (pendingGear != null) {
                            Log.d("CanBusManager", "Gear stable at ${_currentGear.value}, clearing pending $pendingGear")
                            pendingGear = null
                            pendingGearCount = 0
                        }
                    }
                    
                    // Update timestamp
                    _lastUpdateTime.value = System.currentTimeMillis()

                    // Increment update counter and log less frequently
                    messageUpdateCount++
                    if (messageUpdateCount % 100 == 0) {  // Log every 100th update
                        Log.d("CanBusManager", "Gen 1 CAN 0x150 update #$messageUpdateCount - Gear: ${_currentGear.value}")
                    }
                }
            } 
            // Handle Gen 2 vehicles
            else if (vehicleGeneration == 2 && canId == 0x6E1) {  // Gen 2 Gear message
                // Frames whose DLC is below 6 are ignored without touching the debounce state or
                // the timestamp.
                val dataLength = message[5].toInt() and 0x0F
                
                // Only parse if we have full data (6 bytes minimum)
                if (dataLength >= 6) {

                    // Extract data bytes (starting at index 6)
                    val data = ByteArray(8)
                    val bytesToCopy = minOf(dataLength, 8)
                    for (i in 0 until bytesToCopy) {
                        data[i] = message[6 + i]
                    }

                    // Fill remaining bytes with zeros if needed
                    for (i in dataLength until 8) {
                        data[i] = 0
                    }

                    // Parse gear from bytes[5]
                    val gearHex = data.take(dataLength).joinToString("") { String.format("%02X", it) }
                    val gear = if (gearHex.length >= 12) {
                        // Characters 10..11 are data byte 5, the sixth byte. For example, data 00
                        // 00 00 00 00 24 gives "24", which maps to "D". Both 0x0B and 0x0C map to
                        // "P".
                        when (gearHex.substring(10, 12).uppercase()) {
                            "0B" -> "P"
                            "14" -> "R"
                            "1C" -> "N"
                            "0C" -> "P"
                            "24" -> "D"
                            else -> "--"
                        }
                    } else "--"

                    // Implement debouncing for gear changes - require 2 consecutive same readings
                    if (gear != _currentGear.value) {
                        if (gear == pendingGear) {
                            // Same as pending gear - increment counter
                            pendingGearCount++
                            
                            if (pendingGearCount >= GEAR_DEBOUNCE_COUNT) {
                                // We have enough consecutive readings - apply the gear change
                                Log.i("CanBusManager", "Gen 2 Gear change confirmed after $pendingGearCount readings: ${_currentGear.value} -> $gear (hex: $gearHex)")
                                _currentGear.value = gear
                                
                                // Trigger callback for gear changes (with deduplication)
                                if (gear != lastGear && gear != "--") {
                                    gearChangeCallback?.invoke(gear)
                                    lastGear = gear
                                }
                                
                                // Reset pending state
                                pendingGear = null
                                pendingGearCount = 0
                            }
                        } else {
                            // Different gear than what we're waiting for - start new pending
                            if (pendingGear != null && pendingGearCount > 0) {
                                Log.d("CanBusManager", "Gen 2 Gear reading unstable, was pending $pendingGear ($pendingGearCount times), now $gear")
                            }
                            pendingGear = gear
                            pendingGearCount = 1
                        }
                    } else {
                        // Current reading matches the displayed gear - clear any pending
                        if (pendingGear != null) {
                            Log.d("CanBusManager", "Gen 2 Gear stable at ${_currentGear.value}, clearing pending $pendingGear")
                            pendingGear = null
                            pendingGearCount = 0
                        }
                    }
                    
                    // Update timestamp
                    _lastUpdateTime.value = System.currentTimeMillis()

                    // Increment update counter and log less frequently
                    messageUpdateCount++
                    if (messageUpdateCount % 100 == 0) {  // Log every 100th update
                        Log.d("CanBusManager", "Gen 2 CAN 0x6E1 update #$messageUpdateCount - Gear: ${_currentGear.value}")
                    }
                }
            }
        }
    }

    /**
     * This closes whichever path is active, reopens it and reruns full initialization. If the
     * native reopen fails, the switch to file I/O lasts for the rest of this instance.
     */
    @Synchronized
    private fun attemptReconnection(): Boolean {
        // Once stop() has run, the chip is not reopened.
        if (!isInitialized) return false
        try {
            Log.i("CanBusManager", "Attempting to reconnect to MCP2515...")

            // Close current connection
            try {
                if (useNativeSPI) {
                    SPIInterface.closeDevice()
                } else {
                    spiFile?.close()
                }
            } catch (e: Exception) {
                Log.w("CanBusManager", "Error closing device during reconnection", e)
            }
            
            // Short delay before reconnecting
            Thread.sleep(100)

            // Re-open device
            if (useNativeSPI) {
                if (!SPIInterface.openDevice("/dev/spidev0.0")) {
                    Log.e("CanBusManager", "Failed to reopen native SPI device")
                    useNativeSPI = false  // Fall back to file I/O
                }
            }
            
            if (!useNativeSPI) {
                try {
                    spiFile = RandomAccessFile("/dev/spidev0.0", "rw")
                } catch (e: Exception) {
                    Log.e("CanBusManager", "Failed to reopen SPI file", e)
                    return false
                }
            }

            // Try to reinitialize
            return initializeMcp2515()
        } catch (e: Exception) {
            Log.e("CanBusManager", "Reconnection attempt failed", e)
            return false
        }
    }

    /**
     * Clearing isInitialized ends the monitoring loop after its current pass. Only the device of
     * the active path is closed.
     */
    @Synchronized
    fun stop() {
        Log.i("CanBusManager", "Stopping CAN bus manager")
        isInitialized = false

        // Close SPI device
        try {
            if (useNativeSPI) {
                SPIInterface.closeDevice()
            } else {
                spiFile?.close()
            }
        } catch (e: Exception) {
            Log.e("CanBusManager", "Error closing SPI device", e)
        }

        _isConnected.value = false
    }
}
