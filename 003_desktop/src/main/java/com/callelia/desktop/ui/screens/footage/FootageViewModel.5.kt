package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.managers.PhotosManagerListener
import com.callelia.desktop.managers.VideosManagerListener
import com.callelia.desktop.models.strava.StravaActivity
import com.callelia.desktop.network.NoInternetConnection
import com.callelia.desktop.network.repository.InvalidStravaToken
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer

class FootageViewModel : VideosManagerListener, PhotosManagerListener {

    private val _footageState = MutableStateFlow(FootageState())

    /**
     * SupervisorJob keeps one failed sync from cancelling the scope; cache changes stay on Main,
     * and only fetch and save run on IO.
     */
    private val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Derived from stravaCalendarActivityCache and rebuilt after every change to it; never edit it
     * directly.
     */
    private val stravaCalendarMonthCache = mutableMapOf<YearMonth, List<StravaActivity>>()

    private val stravaCalendarActivityCache = mutableListOf<StravaActivity>()

    private var stravaCalendarSyncJob: Job? = null

    // Strava state
    private val _isStravaLoggedIn = MutableStateFlow(false)
    val isStravaLoggedIn: StateFlow<Boolean> = _isStravaLoggedIn.asStateFlow()

    fun syncStravaCalendarRecent() {
        if (!AuthManager.isStravaLoggedIn()) {
            handleStravaTokenInvalid(_footageState.value.stravaCalendar.selectedMonth)
            return
        }
        _isStravaLoggedIn.value = true
        // Cancel existing sync
        stravaCalendarSyncJob?.cancel()
        stravaCalendarSyncJob = viewModelScope.launch {
            // Show the cached month right away when the disk cache was just loaded
            if (loadStravaCalendarDiskCacheIfNeeded()) {
                val currentMonth = _footageState.value.stravaCalendar.selectedMonth
                stravaCalendarMonthCache[currentMonth]?.let { acts ->
                    applyStravaCalendarMonthActivities(currentMonth, acts)
                }
            }
            val today = LocalDate.now()
            // The month is read once, so the fetch, pruning and displayed month all use it even if
            // the selection changes mid-sync.
            val selectedMonth = _footageState.value.stravaCalendar.selectedMonth
            var requestedRanges = buildStravaCalendarSyncRanges(today, selectedMonth)
            try {
                val activities = withContext(Dispatchers.IO) { fetchStravaActivities(requestedRanges) }
                val filtered = activities.filter { it.isRideActivity() }
                mergeIntoStravaCalendarCache(filtered)
                // Prune old
                pruneOldStravaCalendarActivities(selectedMonth)
                persistStravaCalendarCache()
                // Apply current month
                val sortedCurrentMonth = stravaCalendarMonthCache[selectedMonth] ?: emptyList()
                applyStravaCalendarMonthActivities(selectedMonth, sortedCurrentMonth)
            } catch (e: CancellationException) {
                throw e
            } catch (_: InvalidStravaToken) {
                handleStravaTokenInvalid(_footageState.value.stravaCalendar.selectedMonth)
            } catch (_: NoInternetConnection) {
                // silent
            } catch (e: Exception) {
                AppFileLogger.log("Strava calendar sync failed: $e")
                // The error is shown only when nothing is cached, so an older calendar stays
                // visible when a refresh fails.
                if (stravaCalendarActivityCache.isEmpty()) {
                    updateStravaCalendarError(e.message ?: "Unable to refresh Strava activities.")
                }
            }
        }
    }

    // Incoming activities replace cached ones with the same id.
    private fun mergeIntoStravaCalendarCache(incoming: List<StravaActivity>) {
        val merged = stravaCalendarActivityCache.associateBy { it.id }.toMutableMap()
        incoming.forEach { merged[it.id] = it }
        stravaCalendarActivityCache.clear()
        stravaCalendarActivityCache.addAll(merged.values)
        rebuildStravaCalendarMonthCache()
    }

    // Keeps activities of the last six months, plus those in the selected month; undated ones are dropped.
    private fun pruneOldStravaCalendarActivities(selectedMonth: YearMonth?) {
        val cutoffDate = LocalDate.now().minusMonths(6)
        val pruned = stravaCalendarActivityCache.filter { activity ->
            val start = activity.startLocalDateOrNull() ?: return@filter false
            // Dropped only when it starts before the cutoff and lies outside the selected month: a
            // seven-month-old ride stays while its month is selected.
            !(start.isBefore(cutoffDate) && (selectedMonth == null || YearMonth.from(start) != selectedMonth))
        }
        if (pruned.size != stravaCalendarActivityCache.size) {
            stravaCalendarActivityCache.clear()
            stravaCalendarActivityCache.addAll(pruned)
            rebuildStravaCalendarMonthCache()
        }
    }

    private fun rebuildStravaCalendarMonthCache() {
        stravaCalendarMonthCache.clear()
        stravaCalendarActivityCache
            .groupBy { activity -> activity.startLocalDateOrNull()?.let { YearMonth.from(it) } }
            .forEach { (month, activities) ->
                if (month != null) {
                    // Activities without a start time sort first in their month.
                    stravaCalendarMonthCache[month] = activities.sortedBy { it.startLocalDateTimeOrNull() ?: LocalDateTime.MIN }
                }
            }
    }

    private suspend fun persistStravaCalendarCache() {
        withContext(Dispatchers.IO) {
            DataBaseManager.saveToCache(
                "strava_calendar_activities.json",
                stravaCalendarActivityCache.toList(),
                ListSerializer(StravaActivity.serializer())
            )
        }
    }

    private fun loadStravaCalendarDiskCache(): List<StravaActivity> {
        val loaded = DataBaseManager.loadFromCache(
            "strava_calendar_activities.json",
            ListSerializer(StravaActivity.serializer())
        )
        // A missing cache loads as empty.
        return loaded ?: emptyList()
    }

    companion object
}
