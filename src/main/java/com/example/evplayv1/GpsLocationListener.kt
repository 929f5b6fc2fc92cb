/*
 * Feeds GPS fixes and provider on/off events into the shared GPIOService state: speed in mph, time
 * of last fix, current location and the connection flag. After each change it calls
 * updateVideoLockoutState, so lockout follows speed and connectivity. Each fix is also passed to
 * checkLocationAutoSwitch.
 */
package com.example.evplayv1

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.util.Log

internal class GpsLocationListener(private val service: GPIOService) : LocationListener {

    override fun onLocationChanged(location: Location) {
        // Get speed from location (in m/s, convert to mph)
        val speedMps = location.speed.toDouble()
        // Converts m/s to mph, e.g. 10 m/s becomes 22.37 mph.
        service.gpsSpeed = speedMps * 2.23694
        service.lastGpsDataTime = System.currentTimeMillis()  // Update timestamp
        service.currentLocation = location
        
        // The first fix after a disconnect marks GPS as connected, and lockout is updated again
        // below.
        if (!service.isGpsConnected) {
            Log.i("GPIOService", "GPS module connected via LocationManager")
            service.isGpsConnected = true
            service.updateVideoLockoutState()
        }
        
        Log.d("GPIOService", "GPS speed: ${String.format("%.1f", service.gpsSpeed)} mph (accuracy: ${location.accuracy}m)")
        service.updateVideoLockoutState()  // Update video lockout based on new speed
        
        // Check for location-based auto-switching
        service.checkLocationAutoSwitch(location)
    }
    
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }
    
    override fun onProviderEnabled(provider: String) {
        Log.i("GPIOService", "GPS provider enabled")
        service.isGpsConnected = true
        service.updateVideoLockoutState()
    }
    
    override fun onProviderDisabled(provider: String) {
        Log.i("GPIOService", "GPS provider disabled")
        service.isGpsConnected = false
        // Speed is zeroed so a stale reading does not remain while the provider is off.
        service.gpsSpeed = 0.0
        service.updateVideoLockoutState()
    }
}
