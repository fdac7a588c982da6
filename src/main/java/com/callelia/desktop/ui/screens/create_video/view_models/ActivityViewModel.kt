/*
 * Holds the activity matched to the editor's clips and answers, for a second into the clips, which
 * activity sample applies. findAssociatedActivity must run first: it stores the clips and the
 * first clip's start, attaches the match to the model and to every clip, and sets the sync offset.
 * Position, metric and route queries all go through timeAt and indexAt and return null or empty
 * until then. timeAt adds to the first clip's start the requested second, the sync offset and,
 * after applyFitActivity, the shift that puts the file's start on the clip's.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.managers.StravaReader
import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.GeoPoint
import com.callelia.desktop.models.GraduatedData
import com.callelia.desktop.models.settings.ActivityDataSource
import com.callelia.desktop.models.settings.MetricsDashboard
import com.callelia.desktop.models.video.Video
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The activity matched to the editor's clips, and where it is at each second of them.
 *
 * A second of the clips is the first clip's start plus that second, shifted by the sync offset;
 * the activity sample at that time gives the position and the metrics. An activity matches when
 * its time overlaps one of the clips.
 */
class ActivityViewModel {
    /**
     * Written only through attach, which also copies it into every clip.
     */
    var activity: ActivityData? = null
        private set

    /** The route drawn on the map, as the editor last set it. */
    private var routePoints: List<GeoPoint> = emptyList()

    /**
     * Start of the first clip; every clip second is counted from here, and without it every query
     * returns null or empty.
     */
    private var videoStart: LocalDateTime? = null
    /**
     * Sync offset in seconds, changed only by findAssociatedIndexes with shouldUpdate true.
     */
    private var offsetSeconds = 0L

    /** Seconds added when a file is applied without a time match, so its start meets the clip's. */
    private var appliedShiftSeconds = 0L
    /**
     * Kept even when the file does not overlap the clips, so applyFitActivity can still attach it.
     */
    private var lastSelectedFitActivity: ActivityData? = null
    private var videos: List<Video> = emptyList()

    /**
     * Both go through the same offsets as every other query, so they move when the sync offset or
     * the applied shift changes.
     */
    val startPoint: GeoPoint?
        get() = getPosition(0)

    val startTimestamp: LocalDateTime?
        get() = timeAt(0)

    fun hasActivities(): Boolean = activity != null

    /**
     * Finds the activity of [videos] from [dataSource]: for FIT, the file at [gpxFitFilePath] (FIT
     * or GPX) when it overlaps them; for Strava, the activity the user picked by hand for them, or
     * else the ride [StravaReader.getActivity] finds for the first clip that has one (it throws
     * [com.callelia.desktop.network.NoInternetConnection] and
     * [com.callelia.desktop.network.repository.InvalidStravaToken]). Returns the offset the match
     * found (0: none, the current offsets stay).
     */
    suspend fun findAssociatedActivity(
        videos: List<Video>,
        totalOffset: Int,
        dataSource: ActivityDataSource,
        gpxFitFilePath: String,
    ): Int {
        // Clips and start are stored before the lookup, and the applied shift is cleared, so a new
        // search never inherits one from an earlier applyFitActivity.
        this.videos = videos
        videoStart = videos.firstOrNull()?.localDateTimeLikelyCreation
        appliedShiftSeconds = 0
        val found = when (dataSource) {
            ActivityDataSource.FIT -> {
                // The file is read on the IO dispatcher; a file with no positioned points yields
                // null.
                val data = withContext(Dispatchers.IO) { ActivityFileReader.read(File(gpxFitFilePath)) }
                lastSelectedFitActivity = data
                // Only an activity whose span overlaps at least one clip is attached; one that
                // does not stays reachable through getLastSelectedFitActivityData.
                data?.takeIf { overlapsAny(it, videos) }
            }
            // A Strava activity the user picked by hand on any clip wins over a lookup; the lookup
            // asks StravaReader clip by clip and stops at the first non-null result.
            ActivityDataSource.STRAVA -> videos.firstNotNullOfOrNull { it.activityData?.takeIf { data -> data.source == ActivityDataSource.STRAVA && data.isManualSelected } }
                ?: videos.firstNotNullOfOrNull { StravaReader.getActivity(it) }
            ActivityDataSource.NONE -> null
        }
        // attach runs even when nothing was found, which clears the previous activity from the
        // model and from every clip.
        attach(found)
        findAssociatedIndexes(totalOffset, shouldUpdate = true)
        return 0
    }

    /** Uses [offset] seconds from now on, when [shouldUpdate]. */
    fun findAssociatedIndexes(offset: Int, shouldUpdate: Boolean) {
        // With shouldUpdate false the call leaves the offset as it was.
        if (shouldUpdate) offsetSeconds = offset.toLong()
    }

    /** The offset as a signed time, for example "+00:01:05"; null for none. */
    fun getDateOffset(offset: Int): String? {
        if (offset == 0) return null
        val seconds = kotlin.math.abs(offset)
        // Hours, minutes and seconds of the absolute value with the sign in front: -3725 gives
        // "-01:02:05". Hours are not capped at 24, so 90000 gives "+25:00:00".
        return "%s%02d:%02d:%02d".format(if (offset > 0) "+" else "-", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /** Where the activity is at [second] of the clips; null outside the activity. */
    fun getPosition(second: Int): GeoPoint? = indexAt(second)?.let { activity?.location?.getOrNull(it) }

    /** The first position at or after [startSecond] of the clips. */
    fun getFirstPositionFrom(startSecond: Int): GeoPoint? {
        // An in-range position wins; for a second before the activity's start the first location
        // at or after that time is taken instead, and after the end both lookups give null.
        getPosition(startSecond)?.let { return it }
        val from = timeAt(startSecond) ?: return null
        return activity?.location?.firstOrNull { !it.time.isBefore(from) }
    }

    fun getRoute(): List<GeoPoint> = routePoints

    /** The route between two seconds of the clips. */
    fun getRoute(startSec: Int, endSec: Int): List<GeoPoint> {
        // Either end before a clip start is known yields an empty route; the filter keeps points
        // whose times lie between the two ends inclusive, taken from the route the editor set
        // rather than from the activity.
        val from = timeAt(startSec) ?: return emptyList()
        val to = timeAt(endSec) ?: return emptyList()
        return routePoints.filter { !it.time.isBefore(from) && !it.time.isAfter(to) }
    }

    fun setRoute(points: List<GeoPoint>) {
        routePoints = points
    }

    /** The activity has values for [metric]. */
    fun hasMetricDashboardData(metric: MetricsDashboard): Boolean =
        activity?.let { series(it, metric).any { sample -> sample.value != 0.0 } } ?: false

    /** [metric] at [second] of the clips; null outside the activity. */
    fun getMetric(metric: MetricsDashboard, second: Int): Double? {
        val data = activity ?: return null
        return indexAt(second)?.let { series(data, metric).getOrNull(it)?.value }
    }

    /** The activity of the last FIT or GPX file read, whether or not it matched the clips. */
    fun getLastSelectedFitActivityData(): ActivityData? = lastSelectedFitActivity

    /** Uses the last file read for the clips although its time does not match: its start meets theirs. */
    fun applyFitActivity() {
        // Nothing happens without an earlier file read; the activity is attached even when no clip
        // start is known, but the shift then stays 0.
        val data = lastSelectedFitActivity ?: return
        attach(data)
        val start = videoStart ?: return
        // The shift is the gap from the first clip's start to the activity's start: a clip at
        // 10:00:00 and an activity at 10:05:30 give 330, so with no sync offset second 0 of the
        // clips lands on the activity's first sample.
        appliedShiftSeconds = Duration.between(start, data.summary.startTime).seconds
    }

    private fun attach(data: ActivityData?) {
        activity = data
        videos.forEach { it.activityData = data }
    }

    private fun timeAt(second: Int): LocalDateTime? =
        videoStart?.plusSeconds(second + offsetSeconds + appliedShiftSeconds)

    /** The last sample at or before the time of [second]; null before the activity starts or after it ends. */
    private fun indexAt(second: Int): Int? {
        val data = activity ?: return null
        val time = timeAt(second) ?: return null
        if (data.time.isEmpty() || time.isBefore(data.time.first()) || time.isAfter(data.time.last())) return null
        // data.time is sorted, so binarySearch returns an exact index or -(insertion point) - 1,
        // and -found - 2 is the sample just before the time. For times [10:00:00, 10:00:05] and
        // 10:00:03, found is -2 and the index is 0; the range check above keeps it from reaching
        // -1.
        val found = data.time.binarySearch(time)
        return if (found >= 0) found else -found - 2
    }

    private fun overlapsAny(data: ActivityData, videos: List<Video>): Boolean = videos.any { video ->
        val start = video.localDateTimeLikelyCreation
        // A clip's end is its start plus its whole seconds, the millisecond remainder dropped; the
        // test is an inclusive interval overlap, so touching ends count as matching.
        val end = start.plusSeconds(video.metadata.durationInMillis / 1000)
        !data.summary.startTime.isAfter(end) && !start.isAfter(data.summary.endTime)
    }

    /**
     * Used as an expression, the when must cover every MetricsDashboard value, so a new value does
     * not compile until it is mapped here.
     */
    private fun series(data: ActivityData, metric: MetricsDashboard): List<GraduatedData> = when (metric) {
        MetricsDashboard.CADENCE -> data.cadence
        MetricsDashboard.ELEVATION -> data.altitude
        MetricsDashboard.GRADIENT -> data.gradient
        MetricsDashboard.HR -> data.heartRate
        MetricsDashboard.POWER -> data.watts
        MetricsDashboard.SPEED -> data.velocity
    }
}
