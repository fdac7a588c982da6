package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.managers.PhotosManagerListener
import com.callelia.desktop.managers.VideosManagerListener
import com.callelia.desktop.models.strava.StravaActivity
import com.callelia.desktop.network.NoInternetConnection
import com.callelia.desktop.network.repository.InvalidStravaToken
import com.callelia.desktop.utils.FileUtils
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FootageViewModel : VideosManagerListener, PhotosManagerListener {
    private val _footageState = MutableStateFlow(FootageState())
    /**
     * Coroutines start on Main, where state is updated; blocking work moves to IO through
     * withContext.
     */
    private val viewModelScope = CoroutineScope(Job() + Dispatchers.Main)
    private var stravaCalendarActivityLoadJob: Job? = null
    private var stravaCalendarActivityLoadRequestId = 0L
    private val stravaCalendarMonthCache = mutableMapOf<YearMonth, List<StravaActivity>>()
    private val stravaCalendarActivityCache = mutableListOf<StravaActivity>()
    private var stravaCalendarSyncJob: Job? = null
    /** True after [loadStravaCalendarDiskCacheIfNeeded] finished loading the on-disk cache. */
    private var stravaCalendarDiskLoaded = false

    companion object

    /** Loads the disk cache unless it is already loaded. Returns true when this call performed the load. */
    private suspend fun loadStravaCalendarDiskCacheIfNeeded(): Boolean {
        if (stravaCalendarDiskLoaded) return false
        val disk = withContext(Dispatchers.IO) { loadStravaCalendarDiskCache() }
        // Cleared first so a reload never duplicates activities.
        stravaCalendarActivityCache.clear()
        // Keep only ride activities from the disk cache.
        stravaCalendarActivityCache += disk.filter { isRideActivity(it) }
        rebuildStravaCalendarMonthCache()
        // Set only after the month cache is rebuilt, so a failed load is retried on the next call.
        stravaCalendarDiskLoaded = true
        return true
    }

    private fun clearStravaCalendarCache() {
        // Stop any running sync before the caches are emptied.
        stravaCalendarSyncJob?.cancel()
        stravaCalendarMonthCache.clear()
        stravaCalendarActivityCache.clear()
        // Reset so the next load reads the disk cache again.
        stravaCalendarDiskLoaded = false
        DataBaseManager.deleteFile("strava_calendar_activities.json")
        // Also clear from legacy location for migrated cache
        runCatching {
            val legacyFile = File(FileUtils.tempFolder, "strava_calendar_activities.json")
            if (legacyFile.exists()) legacyFile.delete()
        }
    }

    private fun migrateLegacyStravaCalendarCacheLocation() {
        // Migration is best effort: any IO error is swallowed, and the returns inside exit the
        // whole function.
        runCatching {
            val legacyFile = File(FileUtils.tempFolder, "strava_calendar_activities.json")
            if (!legacyFile.exists()) return
            val targetFile = FileUtils.getTempFile("strava_calendar_activities.json")
            // Same path means there is nothing to move.
            if (legacyFile.absolutePath == targetFile.absolutePath) return
            // An existing file at the new location wins; the legacy copy is just removed.
            if (targetFile.exists()) {
                legacyFile.delete()
                return
            }
            Files.createDirectories(targetFile.toPath().parent)
            // When the rename fails, for example across file systems, fall back to copying and
            // then deleting the legacy file.
            if (!legacyFile.renameTo(targetFile)) {
                legacyFile.copyTo(targetFile, overwrite = false)
                legacyFile.delete()
            }
        }
    }

    private fun applyStravaCalendarMonthActivities(
        month: YearMonth,
        activities: List<StravaActivity>,
    ) {
        val previousSelectedActivity = _footageState.value.stravaCalendar.selectedActivity
        // With no previous selection, auto-select the most recent ride that
        // overlaps device video footage.
        val automaticActivityCandidate = if (previousSelectedActivity == null) {
            mostRecentActivityOverlappingDeviceVideo(activities)
        } else null
        val automaticActivity = automaticActivityCandidate
        // Order of preference: the current date if it is in this month, then the start date of the
        // auto-selected ride, then a fallback.
        val defaultDate = _footageState.value.stravaCalendar.selectedDate
            ?.takeIf { YearMonth.from(it) == month }
            ?: automaticActivity?.let(::startLocalDateOrNull)
            ?: when {
                month == YearMonth.now() -> LocalDate.now()
                // Past months use their last day (February 2023 gives Feb 28), the current month
                // uses today, future months use day 1.
                month.isBefore(YearMonth.now()) -> month.atEndOfMonth()
                else -> month.atDay(1)
            }

        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(
                isLoadingMonth = false,
                allActivities = activities,
                matchedVideoCountByActivityId = computeMatchedVideoCountByActivity(activities),
                selectedDate = defaultDate,
                selectedActivity = automaticActivity ?: previousSelectedActivity,
                isLoadingActivity = automaticActivity != null,
            ),
        )

        // Only fetch the ride if the user is still viewing the month these activities belong to.
        if (automaticActivity != null && _footageState.value.stravaCalendar.selectedMonth == month) {
            selectStravaCalendarActivity(automaticActivity)
        }
    }

    fun selectStravaCalendarDate(date: LocalDate) {
        val previousDate = _footageState.value.stravaCalendar.selectedDate
        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(
                selectedDate = date,
            ),
        )
        // Analytics are sent only when the date actually changes.
        if (previousDate != date) {
            AnalyticsManager.trackEvent(
                analyticEvent = AnalyticEvent.STRAVA_CALENDAR_DATE_SELECTED,
                data = hashMapOf("date" to date.toString()),
            )
        }
    }

    fun selectStravaCalendarActivity(activity: StravaActivity) {
        AnalyticsManager.trackEvent(
            analyticEvent = AnalyticEvent.STRAVA_CALENDAR_ACTIVITY_SELECTED,
            data = hashMapOf(
                "activityId" to activity.id.toString(),
                "activityType" to (activity.type ?: ""),
            ),
        )
        // Only one activity load runs at a time; the previous one is cancelled before the state is
        // reset.
        stravaCalendarActivityLoadJob?.cancel()
        // Each selection takes a new request id; a load only applies its results while
        // isCurrentStravaActivityLoad accepts its id and activity, so a slower earlier load cannot
        // overwrite a newer selection.
        val requestId = ++stravaCalendarActivityLoadRequestId
        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(
                selectedActivity = activity,
                selectedDate = startLocalDateOrNull(activity),
                isLoadingActivity = true,
                activityError = null,
                activityData = null,
                matchedSegments = emptyList(),
                selectedSegmentIndex = -1,
            ),
        )

        stravaCalendarActivityLoadJob = viewModelScope.launch {
            try {
                val loadedActivityData = withContext(Dispatchers.IO) {
                    loadActivityData(activity)
                }
                // Checked again after the IO load, because the selection may have changed while it
                // ran.
                if (!isCurrentStravaActivityLoad(requestId, activity)) return@launch
                val segments = loadedActivityData
                    ?.let(::buildStravaCalendarSegments)
                    .orEmpty()
                // Reconcile the selected helper metric with the metrics this
                // activity actually has.
                val available = loadedActivityData?.let(::availableHelperMetrics).orEmpty()
                val priorSelection = _footageState.value.stravaCalendar.selectedHelperMetric
                // Keep the previous metric if this activity has it, otherwise use the first
                // available one, or null when there are none.
                val reconciledSelection = priorSelection
                    ?.takeIf { it in available }
                    ?: available.firstOrNull()
                _footageState.value = _footageState.value.copy(
                    stravaCalendar = _footageState.value.stravaCalendar.copy(
                        activityData = loadedActivityData,
                        matchedSegments = segments,
                        selectedSegmentIndex = if (segments.isNotEmpty()) 0 else -1,
                        isLoadingActivity = false,
                        activityError = if (loadedActivityData == null) {
                            "This Strava ride does not include map data."
                        } else {
                            null
                        },
                        selectedHelperMetric = reconciledSelection,
                    ),
                )
            } catch (cancellation: CancellationException) {
                // Rethrown so the generic Exception branch below does not turn a cancelled load
                // into an error message.
                throw cancellation
            } catch (invalidToken: InvalidStravaToken) {
                if (isCurrentStravaActivityLoad(requestId, activity)) {
                    handleStravaTokenInvalid(_footageState.value.stravaCalendar.selectedMonth)
                }
            } catch (noInternet: NoInternetConnection) {
                if (isCurrentStravaActivityLoad(requestId, activity)) {
                    updateStravaCalendarError("No internet connection. Please connect to the internet and try again.", activityLoading = true)
                }
            } catch (exception: Exception) {
                if (isCurrentStravaActivityLoad(requestId, activity)) {
                    updateStravaCalendarError(exception.message ?: "Unable to load Strava activity.", activityLoading = true)
                }
            }
        }
    }

    /**
     * Force a re-download of the currently-selected activity's data.
     */
    fun retrySelectedStravaCalendarActivity() {
        val activity = _footageState.value.stravaCalendar.selectedActivity ?: return
        // Delete the cached activity files so the activity is fetched again.
        DataBaseManager.deleteFile("detail_activity_strava_${activity.id}.json")
        DataBaseManager.deleteFile("detail_activity_info_${activity.id}.json")
        selectStravaCalendarActivity(activity)
    }

    fun selectStravaCalendarSegment(index: Int) {
        val segmentCount = _footageState.value.stravaCalendar.matchedSegments.size
        // With no segments no index is valid, so the selection stays as it is.
        if (segmentCount == 0) return
        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(
                selectedSegmentIndex = index.coerceIn(0, segmentCount - 1),
            ),
        )
    }

}
