package com.example.evplayv1

/**
 * Brightness Manager for EVP Player
 * 
 * Maps PWM brightness values (0-255 scale) to LMIC chip levels
 */
object BrightnessManager {
    
    /**
     * Map PWM brightness (0-255) to specific LMIC chip levels
     * 
     * @param level PWM brightness value (0-255)
     * @return LMIC chip brightness level (16-96)
     */
    fun mapBrightness(level: Int): Int {
        return when (level) {
            in 0..30 -> 16      // Darkness range - PWM 0-30
            in 31..60 -> 54     // Low brightness - PWM 31-60
            in 61..100 -> 59    // Low-mid brightness - PWM 61-100
            in 101..155 -> 64   // Mid brightness - PWM 101-155
            in 156..255 -> 96   // High brightness - PWM 156-255
            else -> 35          // Out-of-range values - set to 35
        }
    }
}
