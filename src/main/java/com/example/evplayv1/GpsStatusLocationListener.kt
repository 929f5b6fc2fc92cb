/*
 * Turns Android LocationListener callbacks into two lambdas: every location fix goes to
 * onLocationUpdate, while a provider being enabled or disabled reaches onGpsStatusUpdate as true
 * or false.
 */
package com.example.evplayv1

import android.location.Location
import android.location.LocationListener

class GpsStatusLocationListener(
    private val onLocationUpdate: (Location) -> Unit,
    private val onGpsStatusUpdate: (Boolean) -> Unit
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        onLocationUpdate(location)
    }
    
    override fun onProviderEnabled(provider: String) {
        onGpsStatusUpdate(true)
    }
    
    override fun onProviderDisabled(provider: String) {
        onGpsStatusUpdate(false)
    }
}
