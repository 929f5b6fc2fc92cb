/*
 * Names each settings detail screen; `SettingsDetailContent` maps every value to an icon and
 * title.
 */
package com.example.evplayv1.settings

enum class SettingsDetailType {
    EMAIL,
    VEHICLE,
    ANALYTICS,
    DISPLAY_AUTO_BRIGHTNESS,
    DISPLAY_NIGHT_MODE,
    VOICE_CONTROL_MOUSE_MOVE,
    TOUCHSCREEN,
    SEND_LOGS,
    AUTO_SWITCH
}
