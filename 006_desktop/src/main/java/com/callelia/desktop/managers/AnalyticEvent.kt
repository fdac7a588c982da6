package com.callelia.desktop.managers

/**
 * Entries are passed to AnalyticsManager.trackEvent; DEVICE_CONNECTED, for example, is sent with
 * the parsed device file info as its properties.
 */
enum class AnalyticEvent(val type: String) {
    APP_LAUNCHED("CalleliaPlus launched"),
    SCREEN_VIEW("screen"),
    DEVICE_SETTINGS_CHANGE("Device settings change"),
    DEVICE_SETTINGS_RESET("Device reset settings"),
    VIDEO_IMPORT("Video import"),
    VIDEO_EXPORT_START("Video export start"),
    VIDEO_EXPORT_SUCCESS("Video export success"),
    VIDEO_EXPORT_CANCEL("Video export cancel"),
    VIDEO_EXPORT_FAIL("Video export fail"),
    APP_UPDATE("Auto app update"),
    NO_DEVICE_SPACE("No space on device"),
    CHOOSE_VIDEO_START("Choose video start"),
    CHOOSE_VIDEO_SUCCESS("Choose video success"),
    CHOOSE_VIDEO_SUCCESS_FILES("Choose video success files"),
    IMPORT_VIDEO_SUCCESS("Import video success"),
    IMPORT_VIDEO_FAILED("Import video failed"),
    DEVICE_CONNECTED("Device connected")
}
