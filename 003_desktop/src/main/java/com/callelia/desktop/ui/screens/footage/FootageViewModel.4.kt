package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.AnalyticsProfile
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.IncidentsReviewStore
import com.callelia.desktop.managers.PhotosManagerListener
import com.callelia.desktop.managers.VideosManagerListener
import com.callelia.desktop.models.strava.StravaActivity
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.network.NoInternetConnection
import com.callelia.desktop.network.repository.InvalidStravaToken
import java.io.File
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FootageViewModel : VideosManagerListener, PhotosManagerListener {
    private val viewModelScope = CoroutineScope(Dispatchers.Main)

    private val _footageState = MutableStateFlow(FootageState())
    private var originalVideos = listOf<Video>()

    private val mediaListLock = Any()
    private val reviewedFilePaths = mutableSetOf<String>()
    companion object
    private var stravaCalendarMonthLoadJob: Job? = null
    private val stravaCalendarMonthCache = mutableMapOf<YearMonth, List<StravaActivity>>()
    private val _isStravaLoggedIn = MutableStateFlow(AuthManager.isStravaLoggedIn())

    // ===== Strava =====

    /** True when the user has an active Strava OAuth session. */
    val isStravaLoggedIn: StateFlow<Boolean> = _isStravaLoggedIn.asStateFlow()

    /**
     * Loads activities for [month] into the calendar state, serving from the
     * in-memory cache when available.
     */
    fun loadStravaCalendarMonth(month: YearMonth) {
        val currentMonth = _footageState.value.stravaCalendar.selectedMonth
        // Only month changes are tracked; reloading the same month sends no event.
        if (currentMonth != month) {
            AnalyticsManager.trackEvent(
                AnalyticEvent.STRAVA_CALENDAR_MONTH_CHANGED,
                hashMapOf("month" to month.toString())
            )
        }
        // Cancel any in-flight load so only the most recently requested month can finish on this
        // scope.
        stravaCalendarMonthLoadJob?.cancel()

        // Re-check auth state directly rather than relying on the _isStravaLoggedIn flag.
        if (!AuthManager.isStravaLoggedIn()) {
            handleStravaTokenInvalid(month)
            return
        }
        // Auth was just confirmed, so keep the exposed flag in step with it.
        _isStravaLoggedIn.value = true

        // A cache hit skips the network and clears any loading or error state.
        val cached = stravaCalendarMonthCache[month]
        if (cached != null) {
            _footageState.value = _footageState.value.copy(
                stravaCalendar = _footageState.value.stravaCalendar.copy(
                    selectedMonth = month,
                    isLoading = false,
                    errorMessage = null
                )
            )
            applyStravaCalendarMonthActivities(month, cached)
            return
        }

        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(
                selectedMonth = month,
                isLoading = true,
                errorMessage = null
            )
        )

        stravaCalendarMonthLoadJob = viewModelScope.launch {
            try {
                // The fetch runs off the Main dispatcher that viewModelScope uses.
                val activities = withContext(Dispatchers.IO) {
                    fetchStravaActivities(month)
                }
                // Only ride activities are kept, oldest start date first.
                val rides = activities
                    .filter { isRideActivity(it) }
                    .sortedBy { it.startDate }
                mergeIntoStravaCalendarCache(rides)
                persistStravaCalendarCache()

                // Ignore the result if the user has moved to another month meanwhile
                if (_footageState.value.stravaCalendar.selectedMonth != month) return@launch
                // Read back from the cache so the merged month is shown; a month with no rides
                // shows an empty list.
                applyStravaCalendarMonthActivities(month, stravaCalendarMonthCache[month] ?: emptyList())
            } catch (e: CancellationException) {
                // CancellationException must propagate, or the generic Exception handler below
                // would show a cancelled (superseded) month load as an error.
                throw e
            } catch (e: InvalidStravaToken) {
                // Errors are surfaced only for the month still on screen; a late failure for an
                // abandoned month is dropped.
                if (_footageState.value.stravaCalendar.selectedMonth == month) {
                    handleStravaTokenInvalid(month)
                }
            } catch (e: NoInternetConnection) {
                if (_footageState.value.stravaCalendar.selectedMonth == month) {
                    updateStravaCalendarError("No internet connection. Please connect to the internet and try again.")
                }
            } catch (e: Exception) {
                if (_footageState.value.stravaCalendar.selectedMonth == month) {
                    updateStravaCalendarError(e.message ?: "Unable to load Strava activities.")
                }
            }
        }
    }

    private suspend fun primeStravaCalendar() {
        // Load the disk cache, show the selected month from it, then sync recent activities
        val freshlyLoadedFromDisk = loadStravaCalendarDiskCacheIfNeeded()
        ensureStravaCalendarMonthSelected()
        // Cached activities are applied only after a fresh disk load; the recent sync runs either
        // way.
        if (freshlyLoadedFromDisk) {
            val activeMonth = _footageState.value.stravaCalendar.selectedMonth
            stravaCalendarMonthCache[activeMonth]?.let { activities ->
                applyStravaCalendarMonthActivities(activeMonth, activities)
            }
        }
        syncStravaCalendarRecent()
    }
}
