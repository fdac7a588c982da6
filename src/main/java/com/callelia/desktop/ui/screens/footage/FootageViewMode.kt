/*
 * Names the four layouts in which footage can be displayed.
 */
package com.callelia.desktop.ui.screens.footage

enum class FootageViewMode {
    THUMBNAIL_DETAILS,
    GRID,
    LIST,
    STRAVA_CALENDAR
}
