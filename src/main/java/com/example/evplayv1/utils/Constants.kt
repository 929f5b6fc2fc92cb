package com.example.evplayv1.utils

object Constants {
    const val BASE_URL = "https://updates.example/"  // Change this to your actual domain
    const val UPDATES_DIR = "updates"
    const val APP_UPDATES_PATH = "/admin/app_updates/"
    /**
     * Both timeouts are in milliseconds, so 30000 is 30 seconds.
     */
    const val CONNECTION_TIMEOUT = 30000 // milliseconds
    const val READ_TIMEOUT = 30000     // milliseconds
    // The update server's admin account comes from the unit's settings, never from the app itself.
    val UPDATE_USER: String = System.getProperty("evplay.update.user", "")
    val UPDATE_PASSWORD: String = System.getProperty("evplay.update.password", "")
}
