package com.callelia.desktop.ui.screens.footage

import com.alphicc.brick.Component
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.getRouter
import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.IncidentsReviewStore
import com.callelia.desktop.managers.PhotosManagerListener
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.managers.VideosManagerListener
import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.GeoPoint
import com.callelia.desktop.models.photo.Photo
import com.callelia.desktop.models.strava.StravaActivity
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.photos.PhotosViewerScreen
import com.callelia.desktop.ui.screens.photos.PhotosViewerViewModel
import com.callelia.desktop.ui.screens.video_player.VideoPlayerScreen
import com.callelia.desktop.ui.screens.video_player.VideoPlayerViewModel
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.math.abs

class FootageViewModel : VideosManagerListener, PhotosManagerListener {

    private lateinit var router: TreeRouter
    
    internal lateinit var _footageState: MutableStateFlow<FootageState>
    internal lateinit var originalVideos: MutableList<Video>
    internal val mediaListLock = Any()
    private lateinit var viewModelScope: CoroutineScope
    private lateinit var _lastOpenedVideoPath: MutableStateFlow<String?>
    private var lastOpenedFadeJob: Job? = null

    private var stravaCalendarActivityLoadRequestId: Long = 0

    /**
     * Route points recorded during the video, padded by one point on each side.
     * Falls back to the point nearest the video start (and the one after it).
     */
    private fun routeForVideoInterval(
        activityData: ActivityData,
        videoStart: LocalDateTime,
        videoEnd: LocalDateTime
    ): List<GeoPoint> {
        val activityTimes = activityData.time
        val activityPoints = activityData.location
        // Time and location lists may differ in length, so only indices present in both are read.
        val pointCount = minOf(activityTimes.size, activityPoints.size)
        if (pointCount == 0) return emptyList()

        // The time window is inclusive at both ends, so points stamped exactly at the video start
        // or end count as inside.
        val selectedIndices = (0 until pointCount)
            .filter { index ->
                val time = activityTimes[index]
                time in videoStart..videoEnd
            }
            .toMutableSet()

        // Adds one point before the first in-window point so the route reaches the video start. At
        // index 0 it re-adds 0, which the set ignores.
        selectedIndices.minOrNull()?.let { firstInside ->
            selectedIndices.add((firstInside - 1).coerceAtLeast(0))
        }
        selectedIndices.maxOrNull()?.let { lastInside ->
            selectedIndices.add((lastInside + 1).coerceAtMost(pointCount - 1))
        }

        // No timestamp falls inside the video. Use the point nearest the start plus the next one.
        // If the nearest is the last point, only that single point is returned.
        if (selectedIndices.isEmpty()) {
            val nearestIndex = (0 until pointCount).minByOrNull { index ->
                abs(Duration.between(activityTimes[index], videoStart).seconds)
            } ?: return emptyList()
            selectedIndices.add(nearestIndex)
            selectedIndices.add((nearestIndex + 1).coerceAtMost(pointCount - 1))
        }

        // Padding indices were appended after the filtered ones, so sorting restores chronological
        // order.
        return selectedIndices.sorted().map { index -> activityPoints[index] }
    }

    /** Whether a finished load still belongs to the latest request and the currently selected activity. */
    private fun isCurrentStravaActivityLoad(requestId: Long, activity: StravaActivity): Boolean {
        // Drops a result if a newer load has started or the user has since selected a different
        // activity.
        return requestId == stravaCalendarActivityLoadRequestId &&
            _footageState.value.stravaCalendar.selectedActivity?.id == activity.id
    }

    /** The last three months, plus the selected month when it lies outside that window. */
    private fun buildStravaCalendarSyncRanges(
        today: LocalDate,
        selectedMonth: YearMonth
    ): List<Pair<LocalDate, LocalDate>> {
        val recentFrom = today.minusMonths(3)
        val ranges = mutableListOf(recentFrom to today)
        val selectedFrom = selectedMonth.atDay(1)
        val selectedTo = minOf(selectedMonth.atEndOfMonth(), today)
        // A selected month starting before the recent window gets its own range, even if part of
        // it overlaps the window.
        val selectedOutsideRecentWindow = selectedFrom < recentFrom || selectedTo > today
        // A month entirely after today has its start beyond its capped end, so no range is added.
        if (selectedFrom <= selectedTo && selectedOutsideRecentWindow) {
            ranges.add(selectedFrom to selectedTo)
        }
        return ranges
    }

    /**
     * isActivityLoading is cleared only when activityLoading is true. Otherwise its current value
     * is kept.
     */
    private fun updateStravaCalendarError(message: String?, activityLoading: Boolean = false) {
        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(
                isLoading = false,
                error = message,
                isActivityLoading = if (activityLoading) false else _footageState.value.stravaCalendar.isActivityLoading
            )
        )
    }

    private fun StravaActivity.isRideActivity(): Boolean {
        val value = sportType ?: type ?: return false
        // sportType takes precedence over type. Any value ending in "Ride" matches except
        // "VirtualRide".
        return value.endsWith("Ride") && value != "VirtualRide"
    }

    private fun StravaActivity.startLocalDateOrNull(): LocalDate? {
        // Keeps the leading ISO date part. A malformed value throws rather than returning null.
        return startDateLocal?.take(10)?.let { LocalDate.parse(it) }
    }

    internal fun StravaActivity.startLocalDateTimeOrNull(): LocalDateTime? {
        val localDate = startDateLocal ?: return null
        // Strips a trailing "Z" so the local date-time parser accepts it. Only a missing field
        // yields null.
        return LocalDateTime.parse(localDate.removeSuffix("Z"))
    }

    // Strava calendar functions

    fun setStravaCalendarHelperMetricEnabled(enabled: Boolean) {
        val current = _footageState.value.stravaCalendar
        val available = current.selectedActivityData?.availableHelperMetrics() ?: emptyList()
        // Disabling keeps the current metric so re-enabling can restore it. Enabling falls back to
        // the first available metric, or null when none is offered.
        val selected = if (!enabled) {
            current.selectedHelperMetric
        } else {
            current.selectedHelperMetric
                ?.takeIf { it in available }
                ?: available.firstOrNull()
        }
        _footageState.value = _footageState.value.copy(
            stravaCalendar = current.copy(
                helperMetricEnabled = enabled,
                selectedHelperMetric = selected
            )
        )
        SettingsManager.updateStravaCalendarHelperMetricEnabled(enabled)
        // The metric is persisted only when it actually changed.
        if (selected != current.selectedHelperMetric) {
            SettingsManager.updateStravaCalendarHelperMetric(selected)
        }
        AnalyticsManager.trackEvent(
            AnalyticEvent.STRAVA_CALENDAR_HELPER_METRIC_TOGGLED,
            hashMapOf("enabled" to enabled.toString())
        )
    }

    fun setStravaCalendarHelperMetric(metric: HelperMetric) {
        val current = _footageState.value.stravaCalendar
        _footageState.value = _footageState.value.copy(
            stravaCalendar = current.copy(selectedHelperMetric = metric)
        )
        SettingsManager.updateStravaCalendarHelperMetric(metric)
        AnalyticsManager.trackEvent(
            AnalyticEvent.STRAVA_CALENDAR_HELPER_METRIC_CHANGED,
            hashMapOf("metric" to metric.name)
        )
    }

}
