package com.example.evplayv1

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.example.evplayv1.service.TouchService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/**
 * Plays the Android host's part for the app under Robolectric: grants the permissions a person
 * allows (overlays and installing apps too), creates each service the app starts or binds, and hands started intents to it.
 */
class ServiceHost(private val app: Application) {
    val services = mutableMapOf<Class<*>, Service>()

    init {
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*requested.orEmpty())
        ShadowSettings.setCanDrawOverlays(true) // the overlay permission, allowed in Settings
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true) // "Install unknown apps", allowed in Settings
        // GPIOService binds TouchService with BIND_AUTO_CREATE: the host creates it and answers the bind.
        val touch = service(TouchService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TouchService::class.java), touch.onBind(Intent(app, TouchService::class.java))
        )
    }

    /** A fix from the head unit's GPS receiver, through the location manager. */
    fun gpsFix(latitude: Double, longitude: Double, metresPerSecond: Float) =
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            speed = metresPerSecond
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })

    fun <T : Service> service(cls: Class<T>): T =
        cls.cast(services.getOrPut(cls) { Robolectric.buildService(cls).create().get() })

    /** Delivers every intent the app started or stopped since the last call. */
    fun pump() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            service(cls).onStartCommand(intent, 0, services.size)
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services.remove(Class.forName(intent.component!!.className))?.onDestroy()
        }
    }
}
