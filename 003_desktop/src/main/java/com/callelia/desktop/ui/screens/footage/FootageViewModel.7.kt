package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.PhotosManagerListener
import com.callelia.desktop.managers.VideosManagerListener
import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.strava.StravaActivity
import com.callelia.desktop.models.video.Video
import java.time.LocalDateTime
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FootageViewModel : VideosManagerListener, PhotosManagerListener {

    private val _footageState = MutableStateFlow(FootageState())

    private var originalVideos = listOf<Video>()

    private val viewModelScope = CoroutineScope(Dispatchers.Default)

    private val _isStravaLoggedIn = MutableStateFlow(false)
    val isStravaLoggedIn: StateFlow<Boolean> = _isStravaLoggedIn.asStateFlow()
    private var stravaCalendarMonthLoadJob: Job? = null
    private var stravaCalendarActivityLoadJob: Job? = null
    private val stravaCalendarMonthCache = mutableMapOf<YearMonth, List<StravaActivity>>()
    private val stravaCalendarActivityCache = mutableListOf<StravaActivity>()

    fun selectNextStravaCalendarSegment() {
        val current = _footageState.value.stravaCalendar
        if (current.matchedSegments.isEmpty()) return
        // Clamped, so stepping past the last segment stays on it. From the reset index -1 this
        // selects segment 0.
        selectStravaCalendarSegment((current.selectedSegmentIndex + 1).coerceAtMost(current.matchedSegments.lastIndex))
    }

    fun selectPreviousStravaCalendarSegment() {
        val current = _footageState.value.stravaCalendar
        if (current.matchedSegments.isEmpty()) return
        // Clamped at 0, so from -1 or 0 this selects the first segment.
        selectStravaCalendarSegment((current.selectedSegmentIndex - 1).coerceAtLeast(0))
    }

    fun playSelectedStravaCalendarSegment() {
        val current = _footageState.value.stravaCalendar
        val selectedSegment = current.selectedSegment ?: return
        AnalyticsManager.trackEvent(
            AnalyticEvent.STRAVA_CALENDAR_SEGMENT_PLAY,
            hashMapOf(
                "segmentIndex" to current.selectedSegmentIndex.toString(),
                "totalSegments" to current.matchedSegments.size.toString()
            )
        )
        val queue = current.matchedSegments.map { segment -> segment.video }

        openVideo(
            video = selectedSegment.video,
            videos = queue.ifEmpty { _footageState.value.videos }
        )
    }

    fun ensureStravaCalendarMonthSelected() {
        val monthToSelect = determineInitialStravaCalendarMonth()

        val current = _footageState.value.stravaCalendar
        // Leaves the month alone while an activity is selected or a month load is running, so an
        // explicit choice or pending result is not overridden.
        if (current.selectedMonth == monthToSelect) return
        if (current.selectedActivity != null) return
        if (current.isMonthLoading) return

        _footageState.value = _footageState.value.copy(
            stravaCalendar = current.copy(selectedMonth = monthToSelect)
        )
    }

    fun signInWithStrava() {
        viewModelScope.launch {
            val didLogin = AuthManager.launchSignInWithStrava()
            _isStravaLoggedIn.value = AuthManager.isStravaLoggedIn()

            // The cache is cleared only after a confirmed login, so a cancelled sign-in keeps
            // existing data.
            if (!didLogin || !_isStravaLoggedIn.value) return@launch

            clearStravaCalendarCache()
            syncStravaCalendarRecent()
        }
    }

    private fun handleStravaTokenInvalid(month: YearMonth) {
        // Pending loads are cancelled before the caches and calendar state are cleared.
        stravaCalendarMonthLoadJob?.cancel()
        stravaCalendarActivityLoadJob?.cancel()
        clearStravaCalendarCache()
        _isStravaLoggedIn.value = false

        // Launched separately, so the state reset below does not wait for it.
        viewModelScope.launch {
            AuthManager.handleInvalidTokenCoroutine()
        }

        val current = _footageState.value.stravaCalendar
        _footageState.value = _footageState.value.copy(
            stravaCalendar = current.copy(
                selectedMonth = month,
                isMonthLoading = false,
                monthError = null,
                activities = emptyList(),
                activityMatches = emptyMap(),
                selectedActivity = null,
                selectedActivityData = null,
                isActivityLoading = false,
                matchedSegments = emptyList(),
                selectedSegmentIndex = -1
            )
        )
    }

    private fun deviceVideosOverlappingActivity(activity: StravaActivity): Int {
        // An activity without a usable start time never counts as overlapping.
        val activityStart = startLocalDateTimeOrNull(activity) ?: return 0
        // A missing elapsed time makes the activity a single instant, which still matches any
        // video spanning its start.
        val activityEnd = activityStart.plusSeconds(activity.elapsedTime?.toLong() ?: 0)

        val overlappingDeviceFiles = originalVideos.count { video ->
            val videoStart = video.localDateTimeLikelyCreation
            // Duration is truncated to whole seconds, so 4500 ms becomes 4 s and a clip under one
            // second has zero length.
            val videoEnd = videoStart.plusSeconds(video.metadata.durationInMillis / 1000)
            // Closed-interval overlap test: intervals that only touch still match. A video from
            // 10:00:00 to 10:05:00 overlaps an activity starting at 10:05:00.
            videoStart <= activityEnd && activityStart <= videoEnd
        }

        return overlappingDeviceFiles
    }

    private fun activityOverlapsAnyDeviceVideo(activity: StravaActivity): Boolean {
        return deviceVideosOverlappingActivity(activity) > 0
    }

    private fun mostRecentActivityOverlappingDeviceVideo(activities: List<StravaActivity>): StravaActivity? {
        return activities
            .sortedByDescending { activity -> startLocalDateTimeOrNull(activity) ?: LocalDateTime.MIN }
            .firstOrNull { activity -> activityOverlapsAnyDeviceVideo(activity) }
    }

    private fun computeMatchedVideoCountByActivity(activities: List<StravaActivity>): Map<Long, Int> {
        return activities
            .associate { activity -> activity.id to deviceVideosOverlappingActivity(activity) }
            .filterValues { matchedVideoCount -> matchedVideoCount > 0 }
    }

    /**
     * Fallback order: current month, previous month, newest cached activity, newest device video,
     * then the current month.
     */
    private fun determineInitialStravaCalendarMonth(): YearMonth {
        val currentMonth = YearMonth.now()
        val currentMonthActivities = stravaCalendarMonthCache[currentMonth].orEmpty()
        if (currentMonthActivities.isNotEmpty()) {
            return currentMonth
        }

        val previousMonth = currentMonth.minusMonths(1)
        val previousMonthActivities = stravaCalendarMonthCache[previousMonth].orEmpty()
        if (previousMonthActivities.isNotEmpty()) {
            return previousMonth
        }

        val newestStravaDate = stravaCalendarActivityCache
            .maxByOrNull { activity -> startLocalDateTimeOrNull(activity) ?: LocalDateTime.MIN }
            ?.let { startLocalDateOrNull(it) }
        if (newestStravaDate != null) {
            return YearMonth.from(newestStravaDate)
        }

        val newestVideoLocalDate = originalVideos
            .maxByOrNull { video -> video.localDateTimeLikelyCreation }
            ?.localDateTimeLikelyCreation
            ?.toLocalDate()
        if (newestVideoLocalDate != null) {
            return YearMonth.from(newestVideoLocalDate)
        }

        return currentMonth
    }



    private fun buildStravaCalendarSegments(activityData: ActivityData): List<StravaCalendarVideoSegment> {
        val activityStart = activityData.summary.start
        val activityEnd = activityData.summary.end

        return originalVideos
            .map { video ->
                val videoStart = video.localDateTimeLikelyCreation
                val videoEnd = videoStart.plusSeconds(video.metadata.durationInMillis / 1000)
                Triple(video, videoStart, videoEnd)
            }
            .filter { (_, videoStart, videoEnd) ->
                videoStart <= activityEnd && activityStart <= videoEnd
            }
            .sortedBy { (_, videoStart, _) -> videoStart }
            .map { (video, videoStart, videoEnd) ->
                StravaCalendarVideoSegment(
                    video = video,
                    startTime = videoStart,
                    endTime = videoEnd,
                    route = routeForVideoInterval(activityData, videoStart, videoEnd)
                )
            }
    }

}
