/*
 * Copies each location fix into two Compose states: whole mph only when the fix has a speed, so
 * the last speed stays otherwise, and always latitude and longitude.
 */
package com.example.evplayv1

import android.location.Location
import android.location.LocationListener

class SpeedPositionLocationListener(
    private val gpsSpeedState: androidx.compose.runtime.MutableState<Int>,
    private val gpsLocationState: androidx.compose.runtime.MutableState<Pair<Double?, Double?>>
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // Update speed only when the fix carries one (m/s converted to mph)
        if (location.hasSpeed()) {
            val speedMps = location.speed
            // 2.237 is mph per m/s; toInt truncates, so 8.9 m/s gives 19.9, stored as 19.
            val speedMph = (speedMps * 2.237).toInt()
            gpsSpeedState.value = speedMph
        }
        
        gpsLocationState.value = Pair(location.latitude, location.longitude)
    }
}
