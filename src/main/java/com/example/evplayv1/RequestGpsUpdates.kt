package com.example.evplayv1

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.LocationManager
import android.util.Log

import androidx.core.app.ActivityCompat

/**
 * The runtime permission check below guards the call, so the lint warning is suppressed.
 */
@SuppressLint("MissingPermission")
internal fun GPIOService.requestGpsUpdates() {
    // Any failure, including a null locationListener, leaves GPS disconnected instead of crashing
    // the service.
    try {
        // Check if we have location permissions
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            
            // Request GPS updates every 1 second with no minimum distance
            // This gives us fresh speed data when GPS hardware provides it
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000L,  // 1 second - for fresh data
                0f,     // 0 meters - get all updates
                locationListener!!
            )

            
            Log.i("GPIOService", "GPS location updates requested")
            // GPS will be marked as connected when we receive the first update
            
        } else {
            Log.e("GPIOService", "Missing GPS permission")
            // No updates will arrive, so nothing else would set this.
            isGpsConnected = false
        }
        
    } catch (e: Exception) {
        Log.e("GPIOService", "Error requesting location updates", e)
        isGpsConnected = false
    }
}
