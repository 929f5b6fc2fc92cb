package com.example.evplayv1

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Handle standard Boot and QuickBoot actions
        if (intent.action == android.content.Intent.ACTION_BOOT_COMPLETED ||
            intent.action == "android.intent.action.QUICKBOOT_POWERON") {
            
            // Only run setup if not already done (checking if we have permissions)
            if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != 
                android.content.pm.PackageManager.PERMISSION_GRANTED) {
                
                android.util.Log.w("BootBroadcastReceiver", "Missing permissions on boot - run first_boot_setup.sh")
                
                try {
                    // The service starts once the setup script has finished.
                    Runtime.getRuntime().exec("su -c sh /data/local/tmp/first_boot_setup.sh").waitFor()
                    android.util.Log.d("BootBroadcastReceiver", "Executed first boot setup script")
                } catch (e: Exception) {
                    android.util.Log.e("BootBroadcastReceiver", "Failed to run setup script", e)
                }
            }

            val serviceIntent = Intent(context, GPIOService::class.java)
            // Use startForegroundService for Android 8.0+
            context.startForegroundService(serviceIntent)
            android.util.Log.d("BootBroadcastReceiver", "GPIOService Started after Boot")
        }
    }
}
