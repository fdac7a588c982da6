/*
 * Holds one activity's samples, with each metric in its own list. calculateWeight replaces each
 * metric list with a copy whose grades come from that list's lowest and highest value. It must run
 * after the lists are filled. Any list assigned later keeps the grades it was given.
 */
package com.callelia.desktop.models

import com.callelia.desktop.models.settings.ActivityDataSource
import java.time.LocalDateTime

/**
 * An activity's samples, one per recorded point: the route ([location]), the metrics, the times
 * (wall-clock, as the videos' times are compared) and the seconds from the start ([duration]).
 */
data class ActivityData(
    val summary: ActivitySummary,
    val location: List<GeoPoint>,
    var velocity: List<GraduatedData>,
    var altitude: List<GraduatedData>,
    var gradient: List<GraduatedData>,
    var cadence: List<GraduatedData>,
    var heartRate: List<GraduatedData>,
    var watts: List<GraduatedData>,
    var distance: List<GraduatedData>,
    val time: List<LocalDateTime>,
    val duration: List<Long>,
    val source: ActivityDataSource,
    val stravaActivityId: Long,
    val isTimezoneMatching: Boolean,
) {
    /** Picked by the user from a list rather than matched by time. */
    var isManualSelected: Boolean = false

    /** Aligned with the video by hand in the advanced sync. */
    var isAdvancedSync: Boolean = false

    /** Sets each metric sample's grade: its place between the series' lowest and highest value, 0 to 4. */
    fun calculateWeight() {
        // Each series is graded on its own range, so a grade only compares a sample with the other
        // samples of the same metric.
        velocity = graded(velocity)
        altitude = graded(altitude)
        gradient = graded(gradient)
        cadence = graded(cadence)
        heartRate = graded(heartRate)
        watts = graded(watts)
        distance = graded(distance)
    }

    private fun graded(series: List<GraduatedData>): List<GraduatedData> {
        // An empty series has no minimum and is returned unchanged. Past this line the list is not
        // empty, so maxOf cannot throw.
        val min = series.minOfOrNull { it.value } ?: return series
        val span = series.maxOf { it.value } - min
        // A flat series (span 0) grades every sample 0 and avoids dividing by zero. With the
        // values 10, 20 and 30, min is 10 and span is 20, so the grades are 0, 2 and 4. toInt
        // truncates, so 25 gives 3 and only the maximum reaches 4.
        return series.map { it.copy(grade = if (span <= 0.0) 0 else ((it.value - min) / span * 4).toInt()) }
    }
}
