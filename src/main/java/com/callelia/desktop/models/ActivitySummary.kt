package com.callelia.desktop.models

import java.time.Duration
import java.time.LocalDateTime
import java.util.Date

/** What an activity is: when, how long, where it starts and ends, its name and place. */
data class ActivitySummary(
    val startTime: LocalDateTime,
    val endTime: LocalDateTime,
    val elapsedTime: Duration,
    val firstGeoPoint: GeoPoint,
    val lastGeoPoint: GeoPoint,
    val name: String?,
    val city: String?,
    val formattedTime: String,
    val formattedDate: Date?,
) {
    /** The start's day as the editor shows it, for example "1 Jun 2024". */
    val dateFormatted: String
        get() = startTime.format(java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy", java.util.Locale.ENGLISH))
}
