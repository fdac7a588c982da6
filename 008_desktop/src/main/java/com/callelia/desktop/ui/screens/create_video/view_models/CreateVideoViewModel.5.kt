package com.callelia.desktop.ui.screens.create_video.view_models

import androidx.compose.ui.graphics.Color
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.settings.ActivityDataSource
import com.callelia.desktop.models.settings.VideoOverlaySettings
import com.callelia.desktop.models.settings.VideoTramlineSettings
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.share.ShareVideoViewModelListener
import com.callelia.desktop.ui.screens.video_player.component.ComponentPlayerRenderer
import com.callelia.desktop.utils.extensions.toColorInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneOffset

class CreateVideoViewModel : ShareVideoViewModelListener {

    companion object {
        private const val FIT_CACHE_DIRECTORY = "fit_directory"
    }

    private val controller: ComponentPlayerRenderer = ComponentPlayerRenderer()

    private val _isNeedShowFitFileDialog = MutableStateFlow(false)

    private val _stravaActivityFoundDialog = MutableStateFlow<ActivityData?>(null)

    private val _highLightAdvancedSync = MutableStateFlow(false)

    private val _activityDataSourceState = MutableStateFlow(ActivityDataSourceState())
    private var oldActivityDataSourceState = ActivityDataSourceState()

    internal val _videos = MutableStateFlow<List<Video>>(emptyList())

    private val _tramlineSettings = MutableStateFlow(VideoTramlineSettings())

    internal val _overlaySettings = MutableStateFlow(VideoOverlaySettings())
    private val overlaySettings = _overlaySettings.asStateFlow()

    private lateinit var showStravaActivities: StateFlow<Boolean>
    private val _currentVideoTimeStamp = MutableStateFlow(0)
    private var signInTimeoutJob: Job? = null
    val activityViewModel: ActivityViewModel = ActivityViewModel()
    private var showDataSource: Boolean = false
    val mapViewModel: MapViewModel = MapViewModel()

    private lateinit var viewModelScope: CoroutineScope

    fun onConfirmStravaActivityFoundDialog() {
        _stravaActivityFoundDialog.value = null
        showDataSource = true
        showStravaActivities(false)
        onMenuOptionClicked(MenuOption.METRICS_OVERLAY)
        // The highlight is set 200 ms later, after the menu switch and showAdvancedSync have
        // already run.
        viewModelScope.launch {
            delay(200)
            _highLightAdvancedSync.value = true

        }
        showAdvancedSync()
    }

    fun closeHighLightAdvancedSync() {
        _highLightAdvancedSync.value = false
    }

    fun updateDataSource(source: ActivityDataSource) {
        updateOverlaySettings(source)
        viewModelScope.launch {
            when (source) {
                ActivityDataSource.STRAVA -> handleStravaSignIn()
                ActivityDataSource.FIT -> handleFitFileDialog()
                else -> findActivity(source)
            }
        }
        saveSettings()
    }

    private fun updateOverlaySettings(value: ActivityDataSource) {
        _overlaySettings.value = _overlaySettings.value.copy(dataSource = value)
        // Choosing any data source abandons a pending Strava sign-in timeout, so an old timer
        // cannot reset a newer choice to NONE.
        signInTimeoutJob?.cancel()
        signInTimeoutJob = null
        saveSettings()
    }

    /**
     * This only prompts for sign-in when no Strava session exists. While the prompt is open the
     * state stays LOADING.
     */
    private suspend fun handleStravaSignIn() {
        val authed = AuthManager.isStravaLoggedIn()
        if (authed) {
            findActivity(dataSource = ActivityDataSource.STRAVA)
        } else {
            _activityDataSourceState.value =
                _activityDataSourceState.value.copy(ActivityDataSourceStateOption.LOADING, null)
            try {
                // The timeout is armed before the sign-in call suspends. If it fires after 60
                // seconds, the source falls back to NONE. Any later updateOverlaySettings call
                // cancels it, so a result that arrives first disarms it.
                signInTimeoutJob = viewModelScope.launch {
                    delay(60_000) // 60 seconds
                    // This cancels the very job that is running. The state reset on the next line
                    // still runs because nothing between the two suspends.
                    updateOverlaySettings(value = ActivityDataSource.NONE)
                    _activityDataSourceState.value =
                        _activityDataSourceState.value.copy(ActivityDataSourceStateOption.NONE, null)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            val result = AuthManager.launchSignInWithStrava()
            if (result) {
                updateOverlaySettings(value = ActivityDataSource.STRAVA)
                findActivity(dataSource = ActivityDataSource.STRAVA)
            } else {
                _activityDataSourceState.value =
                    _activityDataSourceState.value.copy(ActivityDataSourceStateOption.NONE, null)
                updateOverlaySettings(value = ActivityDataSource.NONE)
            }
        }
    }

    private fun handleFitFileDialog() {
        controller.player.pause()
        // This snapshot lets cancelChooseGpxFitFile restore the previous state when the picker is
        // dismissed.
        oldActivityDataSourceState = _activityDataSourceState.value.copy()
        _activityDataSourceState.value =
            _activityDataSourceState.value.copy(ActivityDataSourceStateOption.LOADING, null)
        _isNeedShowFitFileDialog.value = true
    }


    private suspend fun findActivity(dataSource: ActivityDataSource) {
        // Strava always forces the lookup. FIT forces it only once a file path is stored, and any
        // other source does not.
        val force = (dataSource == ActivityDataSource.FIT && _overlaySettings.value.gpxFitFilePath.length > 0) ||
                dataSource == ActivityDataSource.STRAVA
        findAssociatedActivity(force)
    }


    fun updateAdjustActivityOffset(value: Int) {
        // The map and video offsets are kept, and only the manual adjustment is replaced.
        updateActivityOffset(
            mapOffset = _overlaySettings.value.activityOffset,
            videoOffset = _overlaySettings.value.videoOffset,
            adjustOffset = value
        )
    }

    private fun updateAdvancedSync(mapOffset: Int, videoOffset: Int) {
        // Advanced sync always clears the manual adjustment to 0.
        updateActivityOffset(mapOffset, videoOffset, 0)
    }

    private fun updateActivityOffset(mapOffset: Int, videoOffset: Int, adjustOffset: Int) {
        // The offsets must be stored first, because totalOffset and findAssociatedIndexes below
        // read them from the settings.
        _overlaySettings.value = _overlaySettings.value.copy(
            activityOffset = mapOffset,
            videoOffset = videoOffset,
            adjustOffset = adjustOffset,
        )

        _videos.value.forEach { it.activityData?.setAdvancedSync(true) }


        activityViewModel.findAssociatedIndexes(_overlaySettings.value.totalOffset, shouldUpdate = true)

        _overlaySettings.value =
            _overlaySettings.value.copy(
                syncTimestamp = LocalDateTime.now().toEpochSecond(ZoneOffset.UTC)
            )

        // This only updates info that already exists. A null activityDataSourceStateInfo stays
        // null.
        _activityDataSourceState.value = _activityDataSourceState.value.copy(
            activityDataSourceStateInfo = _activityDataSourceState.value.activityDataSourceStateInfo?.copy(
                totalOffset = overlaySettings.value.totalOffset,
                dateOffset = activityViewModel.getDateOffset(_overlaySettings.value.totalOffset),
            )
        )

        viewModelScope.launch {
            val coordinates = activityViewModel.getPosition(_currentVideoTimeStamp.value)
            mapViewModel.updateCoordinatesAsync(coordinates)
            updateMap()
        }


    }

    fun changeRideColor(value: String) {
        _overlaySettings.value = _overlaySettings.value.copy(rideColor = value)
        mapViewModel.updateMarkerColor(newColorHex = value)
        saveSettings()
    }

    fun changePathColor(value: String) {
        _overlaySettings.value = _overlaySettings.value.copy(pathColor = value)
        if (_videos.value.isNotEmpty()) {
            // The route is drawn from the first video's activity, or from an empty list when that
            // video has no activity data.
            val coordinates = _videos.value.first().activityData?.location ?: emptyList()
            mapViewModel.setRoute(coordinates, Color(value.toColorInt()))
        }
        saveSettings()
    }

    fun cancelChooseGpxFitFile() {

        // The source is reset to NONE when no file was ever chosen or no activity is loaded.
        // Otherwise an existing FIT selection gets back the state it had before the dialog opened.
        val isEmpty = _overlaySettings.value.gpxFitFilePath.isEmpty() || !activityViewModel.hasActivities()
        if (isEmpty) {
            updateOverlaySettings(value = ActivityDataSource.NONE)
        } else if (_overlaySettings.value.gpxFitFilePath.length > 0 && _overlaySettings.value.dataSource == ActivityDataSource.FIT) {
            _activityDataSourceState.value = oldActivityDataSourceState
        }
    }

    fun chooseGpxFitFile(filePath: String) {
        // An empty path, for example from a dismissed picker, changes nothing.
        if (filePath.isEmpty()) return

        _overlaySettings.value = _overlaySettings.value.copy(gpxFitFilePath = filePath)
        if (_overlaySettings.value.dataSource != ActivityDataSource.FIT) {
            _overlaySettings.value = _overlaySettings.value.copy(dataSource = ActivityDataSource.FIT)
        }


        val dir = File(filePath)
        // File.parent is null for a bare file name with no directory part.
        val parent = dir.parent
        DataBaseManager.saveToCache(
            FIT_CACHE_DIRECTORY,
            parent,
            String.serializer()
        )

        viewModelScope.launch {
            findAssociatedActivity(true)
        }
    }

    fun showTramlineToggle() {
        _tramlineSettings.value = _tramlineSettings.value.copy(
            showTramline = !_tramlineSettings.value.showTramline
        )
        saveSettings()
    }

    fun showTramlineLabelsToggle() {
        _tramlineSettings.value = _tramlineSettings.value.copy(
            showTramlineLabels = !_tramlineSettings.value.showTramlineLabels
        )
        saveSettings()
    }
}
