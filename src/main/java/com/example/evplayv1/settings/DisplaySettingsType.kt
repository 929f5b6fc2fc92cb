/*
 * Two display settings choices, automatic brightness and night mode.
 */
package com.example.evplayv1.settings

enum class DisplaySettingsType {
    AUTO_BRIGHTNESS,
    NIGHT_MODE
}
