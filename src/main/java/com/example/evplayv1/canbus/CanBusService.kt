/*
 * Grants read and write access to the SPI device node by running chmod in a root shell on the IO
 * dispatcher. The result comes back as a Boolean. It is true only when the shell exits with code
 * zero. A nonzero exit or any thrown exception gives false.
 */
package com.example.evplayv1.canbus

import android.util.Log
import java.io.DataOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CanBusService {
    companion object {
        private const val TAG = "CanBusService"
        private const val SPI_DEVICE = "/dev/spidev0.0"
        
        suspend fun enableSpiAccess(): Boolean {
            return withContext(Dispatchers.IO) {
                try {
                    // Try to change permissions using su if available
                    Log.i(TAG, "Attempting to enable SPI access...")
                    val process = Runtime.getRuntime().exec("su")
                    val os = DataOutputStream(process.outputStream)
                    os.writeBytes("chmod 666 $SPI_DEVICE\n")
                    // The commands go to the shell's standard input rather than as arguments, so
                    // exit ends that session.
                    os.writeBytes("exit\n")
                    os.flush()
                    os.close()
                    
                    // exit with no argument returns the status of chmod, so zero means the
                    // permission change worked.
                    val exitCode = process.waitFor()
                    if (exitCode == 0) {
                        Log.i(TAG, "Successfully enabled SPI access")
                        true
                    } else {
                        Log.e(TAG, "Failed to enable SPI access, exit code: $exitCode")
                        false
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error enabling SPI access", e)
                    false
                }
            }
        }
    }
}
