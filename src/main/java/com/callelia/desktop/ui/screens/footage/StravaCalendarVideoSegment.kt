package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.models.GeoPoint
import com.callelia.desktop.models.video.Video
import java.time.LocalDateTime

/**
 * A five-point route puts the marker at index 2; an empty route gives null.
 */
data class StravaCalendarVideoSegment(
    val video: Video,
    val videoStart: LocalDateTime,
    val videoEnd: LocalDateTime,
    val route: List<GeoPoint>,
) {
    // Midpoint of the route, falling back to its first point
    val markerPoint: GeoPoint?
        get() = route.getOrNull(route.size / 2) ?: route.firstOrNull()
}
