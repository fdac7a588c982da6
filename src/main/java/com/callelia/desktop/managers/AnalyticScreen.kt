/*
 * Names of screens for screen-view reports; type is the text passed to trackScreenView and logged
 * as the screen parameter.
 */
package com.callelia.desktop.managers

/** Screens reported with AnalyticsManager.trackScreenView; the tab entries share the names of Screen. */
enum class AnalyticScreen(val type: String) {
    DEVICES("Devices"),
    CREATE_VIDEO("Create video"),
    SAVED_VIDEOS("Saved videos"),
    SETTINGS("Settings"),
    EXPORT_PROGRESS("Export progress"),
    STRAVA_CALENDAR_MAP("Strava calendar map"),
}
