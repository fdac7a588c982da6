package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.error
import com.callelia.desktop.generated.resources.no_internet_connection
import com.callelia.desktop.generated.resources.no_internet_connection_strava
import com.callelia.desktop.managers.StravaReader
import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.settings.ActivityDataSource
import com.callelia.desktop.models.settings.MapStyle
import com.callelia.desktop.models.settings.MapZoom
import com.callelia.desktop.models.settings.MetricsDashboard
import com.callelia.desktop.models.settings.VideoOverlaySettings
import com.callelia.desktop.models.settings.VideoTramlineSettings
import com.callelia.desktop.models.strava.StravaActivity
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.network.NoInternetConnection
import com.callelia.desktop.network.repository.InvalidStravaToken
import com.callelia.desktop.ui.screens.share.ShareVideoViewModelListener
import com.callelia.desktop.utils.compose.DialogError
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource

/**
 * ViewModel for the video creation screen.
 */
class CreateVideoViewModel : ShareVideoViewModelListener {

    private val _isNeedShowFitFileDialog = MutableStateFlow(false)

    private val _dialogError = MutableStateFlow<DialogError?>(null)
    private val _noActivityFoundDialog = MutableStateFlow<StringResource?>(null)
    private val _stravaSessionExpiredDialog = MutableStateFlow(false)
    private val _stravaActivityFoundDialog = MutableStateFlow<ActivityData?>(null)
    private val _activityDataSourceState = MutableStateFlow(ActivityDataSourceState())
    /**
     * List of all available video files.
     */
    internal val _videos = MutableStateFlow<List<Video>>(emptyList())

    /**
     * The currently selected video.
     */
    private var video: Video? = null

    private val _tramlineSettings = MutableStateFlow(VideoTramlineSettings())

    private val _overlaySettings = MutableStateFlow<VideoOverlaySettings>(
        VideoOverlaySettings()
    )

    private val _showStravaActivities = MutableStateFlow(false)
    val showStravaActivities: StateFlow<Boolean> = _showStravaActivities.asStateFlow()
    private val _activities = MutableStateFlow<List<StravaActivity>>(emptyList())
    private val _isActivitiesLoading = MutableStateFlow(false)
    internal val _manuallySelectedStravaActivity = MutableStateFlow<ActivityData?>(null)
    internal val _loadingStravaListActivityId =
        MutableStateFlow<Long?>(
            null
        )

    private val _stravaActivitiesDateRange =
        MutableStateFlow<Pair<LocalDate?, LocalDate?>>(null to null)

    val activityViewModel = ActivityViewModel()
    val mapViewModel = MapViewModel()
    /**
     * `SupervisorJob` keeps one failed launch from cancelling the other jobs in this scope. All
     * work starts on the main dispatcher.
     */
    private val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _currentVideoTimeStamp = MutableStateFlow(0)


    // === Public API ===

    /**
     * Updates the Strava activity date range and reloads the list.
     */
    fun didSelectActivitiesDates(from: LocalDate?, to: LocalDate?) {
        // The range must be stored before the reload, because `loadActivitiesList` reads it from
        // this flow.
        _stravaActivitiesDateRange.value = Pair(from, to)
        viewModelScope.launch {
            loadActivitiesList()
        }
    }

    fun selectManuallyStravaActivity(activity: StravaActivity) {
        // The row's loading id is set before launching, so it is marked while the activity loads.
        _loadingStravaListActivityId.value = activity.id
        viewModelScope.launch {
            loadSelectedStravaActivity(activity, 0)
        }
    }

    /**
     * Returns the Strava activity ID currently associated with the videos.
     */
    fun selectedStravaActivity(): Long? {
        // A manually chosen activity takes precedence; otherwise the first video whose activity
        // data comes from Strava supplies the id.
        return if (_manuallySelectedStravaActivity.value == null) {
            val stravaVideo =
                _videos.value.find { it.activityData?.source == ActivityDataSource.STRAVA }
            stravaVideo?.activityData?.stravaActivityId
        } else {
            _manuallySelectedStravaActivity.value?.stravaActivityId
        }
    }

    /**
     * Toggles the Strava activity list as the active data source.
     */
    fun showStravaActivities(show: Boolean) {
        _showStravaActivities.value = show
    }

    /**
     * Fetches the list of cycling activities from Strava within a specific date range.
     *
     * The range is taken from the current `_stravaActivitiesDateRange`. When no
     * start date is set, or the start date is today while videos are present,
     * the start date falls back to the first video's creation date (or today
     * when there are no videos).
     */
    suspend fun loadActivitiesList() {
        // `to` is read once here; the call below passes this captured value, while every fallback
        // branch stores null as the second element.
        val from = _stravaActivitiesDateRange.value.first
        val to = _stravaActivitiesDateRange.value.second
        // With no start date, the range starts on the first video's creation date, or today when
        // there are no videos.
        if (from == null) {
            if (_videos.value.isEmpty()) {
                _stravaActivitiesDateRange.value = Pair(LocalDate.now(), null)
            } else {
                _stravaActivitiesDateRange.value =
                    Pair(_videos.value.first().localDateTimeLikelyCreation.toLocalDate(), null)
            }
        } else if (_videos.value.isNotEmpty() && from == LocalDate.now()) {
            _stravaActivitiesDateRange.value =
                Pair(_videos.value.first().localDateTimeLikelyCreation.toLocalDate(), null)
        }

        try {
            _isActivitiesLoading.value = true
            // This reads `first` again because the fallback above may have just replaced the start
            // date.
            _activities.value =
                StravaReader.getStravaActivities(_stravaActivitiesDateRange.value.first, to)
            _isActivitiesLoading.value = false
        } catch (_: NoInternetConnection) {
            _isActivitiesLoading.value = false
            showStravaActivities(false)
            _dialogError.value =
                DialogError(text = Res.string.no_internet_connection, subTitle = Res.string.no_internet_connection_strava)
        } catch (_: InvalidStravaToken) {
            _isActivitiesLoading.value = false
            showStravaActivities(false)
            _stravaSessionExpiredDialog.value = true
        } catch (e: Exception) {
            _isActivitiesLoading.value = false
            showStravaActivities(false)
            _dialogError.value = DialogError(text = Res.string.error, message = e.message)
        }
    }

    fun showGraphToggle() {
        _overlaySettings.value = _overlaySettings.value.copy(
            showFocusGraph = !_overlaySettings.value.showFocusGraph
        )
        saveSettings()
    }

    fun showMapToggle() {
        _overlaySettings.value = _overlaySettings.value.copy(showMap = !_overlaySettings.value.showMap)

        viewModelScope.launch {
            // `showMap` is read after the toggle, so coordinates are fetched only when the map has
            // just been turned on, at the current video timestamp.
            if (_overlaySettings.value.showMap) {
                val position = activityViewModel.getPosition(_currentVideoTimeStamp.value)
                mapViewModel.updateCoordinatesAsync(position)
            }
        }

        saveSettings()
    }

    fun showGpsPositionToggle() {
        _overlaySettings.value = _overlaySettings.value.copy(
            showGPSLabels = !_overlaySettings.value.showGPSLabels
        )
        val hasActivities = activityViewModel.hasActivities()
        // This depends on the label flag just toggled, so it must run after the overlay update.
        // The tramline shows the GPS position only when activities exist and labels are on.
        _tramlineSettings.value = _tramlineSettings.value.copy(
            showGPSPosition = hasActivities && _overlaySettings.value.showGPSLabels
        )
        saveSettings()
    }

    fun showDashboardToggle() {
        _overlaySettings.value =
            _overlaySettings.value.copy(showDashboard = !_overlaySettings.value.showDashboard)
        saveSettings()
    }

    fun updateMetricsDashboard(newDashboards: List<MetricsDashboard>) {
        _overlaySettings.value =
            _overlaySettings.value.copy(dashboards = newDashboards)
        saveSettings()
    }

    fun updateFocusGraph(focusGraph: String) {
        // `first` throws `NoSuchElementException` when no entry's title equals the given string.
        _overlaySettings.value = _overlaySettings.value.copy(focusGraphMetric = MetricsDashboard.entries.first { it.title == focusGraph })
        saveSettings()
    }

    fun updateMapStyle(style: String) {
        _overlaySettings.value =
            _overlaySettings.value.copy(mapStyle = MapStyle.entries.first { it.title == style })
        saveSettings()
    }

    fun updateMapZoom(zoom: String) {
        _overlaySettings.value =
            _overlaySettings.value.copy(mapZoom = MapZoom.entries.first { it.title == zoom })
        // The map zoom is updated after the copy, so it receives the newly chosen zoom.
        mapViewModel.updateZoomLevel(_overlaySettings.value.mapZoom)
        saveSettings()
    }

    fun dismissFitFileDialog() {
        _isNeedShowFitFileDialog.value = false
    }

    fun onDismissErrorDialog() {
        _dialogError.value = null
    }

    fun onDismissNoActivityFoundDialog() {
        _noActivityFoundDialog.value = null
    }

    /** Called when the user confirms the no-activity-found dialog. */
    fun onConfirmNoActivityFoundDialog() {
        _noActivityFoundDialog.value = null
        // The metrics overlay menu is opened before the source-specific handling below.
        onMenuOptionClicked(MenuOption.METRICS_OVERLAY)
        // A Strava source reopens the activity list. Otherwise the last selected FIT activity, if
        // any, is marked found under the stored GPX/FIT file name and applied.
        if (_overlaySettings.value.dataSource == ActivityDataSource.STRAVA) {
            showStravaActivities(true)
        } else if (activityViewModel.getLastSelectedFitActivityData() != null) {
            _activityDataSourceState.value = _activityDataSourceState.value.copy(
                state = ActivityDataSourceStateOption.FOUND,
                info = ActivityDataSourceStateInfo(
                    null,
                    null,
                    null,
                    null,
                    name = _overlaySettings.value.gpxFitFileName(),
                )
            )
            activityViewModel.applyFitActivity()
            showAdvancedSync()
        }
    }

    fun onDismissStravaActivityFoundDialog() {
        _stravaActivityFoundDialog.value = null
    }

}
