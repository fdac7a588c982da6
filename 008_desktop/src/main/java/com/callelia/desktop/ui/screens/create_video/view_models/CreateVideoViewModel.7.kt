package com.callelia.desktop.ui.screens.create_video.view_models

import androidx.compose.ui.graphics.Color
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.finding_associated_activity
import com.callelia.desktop.generated.resources.no_fit_activity_alert
import com.callelia.desktop.generated.resources.no_internet_connection
import com.callelia.desktop.generated.resources.no_internet_connection_strava
import com.callelia.desktop.generated.resources.no_strava_activity_alert
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.settings.ActivityDataSource
import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.settings.VideoOverlaySettings
import com.callelia.desktop.models.settings.VideoTramlineSettings
import com.callelia.desktop.models.share.ShareOption
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.network.NoInternetConnection
import com.callelia.desktop.network.repository.InvalidStravaToken
import com.callelia.desktop.router
import com.callelia.desktop.ui.controls.ConfirmDialog
import com.callelia.desktop.ui.screens.share.ShareVideoViewModelListener
import com.callelia.desktop.utils.compose.DialogError
import com.callelia.desktop.utils.compose.FFMpegVideoExporter
import com.callelia.desktop.utils.extensions.toColorInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.jetbrains.compose.resources.StringResource

class CreateVideoViewModel: ShareVideoViewModelListener {

    companion object {
        private const val SETTINGS_KEY = "video_settings_v3.json"
        private const val TRAMLINE_SETTINGS_KEY = "tramline_settings_v5.json"
        private const val OVERLAY_SETTINGS_KEY = "overlay_settings_v2.json"
    }

    private val _dialogError = MutableStateFlow<DialogError?>(null)
    private val _noActivityFoundDialog = MutableStateFlow<StringResource?>(null)
    private val _stravaSessionExpiredDialog = MutableStateFlow(false)
    private val _stravaActivityFoundDialog = MutableStateFlow<ActivityData?>(null)
    private val _activityDataSourceState = MutableStateFlow(ActivityDataSourceState())
    private val _toastLoading = MutableStateFlow<StringResource?>(null)
    private val _showAskAddVideoAlert = MutableStateFlow<ConfirmDialog?>(null)

    private var waitingEditVideo: Video? = null
    private val _videos = MutableStateFlow<List<Video>>(emptyList())
    private val videos = _videos.asStateFlow()
    private val ffMpegVideoExporter: StateFlow<FFMpegVideoExporter> = MutableStateFlow(FFMpegVideoExporter())
    private var video: Video? = null
    private val exportSettings = VideoExportSettings()
    private val _tramlineSettings = MutableStateFlow(VideoTramlineSettings())
    private val _overlaySettings = MutableStateFlow(VideoOverlaySettings())
    private val _manuallySelectedStravaActivity = MutableStateFlow<ActivityData?>(null)
    private val activityViewModel = ActivityViewModel()
    private val mapViewModel = MapViewModel()
    private val viewModelScope =  CoroutineScope(Dispatchers.IO)
    private val _currentVideoTimeStamp = MutableStateFlow(0)

    /**
     * Picks the activity data source for the loaded videos and publishes the outcome through the
     * state flows. With no videos the state is reset to NONE and nothing else runs, not even the
     * loading toast.
     */
    private suspend fun findAssociatedActivity(heedShowToast: Boolean) {
        if (videos.value.isEmpty()) {
            _activityDataSourceState.value = _activityDataSourceState.value.copy(ActivityDataSourceStateOption.NONE, null)
            return
        }
        // A manually chosen Strava activity overrides the activity data of every video, but only
        // while Strava is the data source.
        if (_manuallySelectedStravaActivity.value != null && _overlaySettings.value.dataSource == ActivityDataSource.STRAVA) {
            _videos.value.forEach { it.activityData = _manuallySelectedStravaActivity.value }
        }
        if (heedShowToast) {
            _toastLoading.value  = Res.string.finding_associated_activity
        }
        if (_overlaySettings.value.dataSource == ActivityDataSource.NONE) {
            _activityDataSourceState.value = _activityDataSourceState.value.copy(ActivityDataSourceStateOption.NONE, null)
        } else {
            _activityDataSourceState.value = _activityDataSourceState.value.copy(ActivityDataSourceStateOption.LOADING, null)
        }

        // find active
        try {
            // A result of 0 keeps the current offsets. Any other value becomes the new total
            // offset.
            val resultOffset = activityViewModel.findAssociatedActivity(_videos.value, _overlaySettings.value.totalOffset, _overlaySettings.value.dataSource, _overlaySettings.value.gpxFitFilePath)
            // A missing cache file yields an empty map, and a missing Strava id falls back to key
            // 0.
            val savedOffsets = DataBaseManager.loadFromCache("advanced_sync.json", MapSerializer(Long.serializer(), AdvancedSyncViewModel.AdvancedCachedOffset.serializer())) ?: hashMapOf<Long, AdvancedSyncViewModel.AdvancedCachedOffset>()
            val stravaActivityId = activityViewModel.getActivity()?.stravaActivityId ?: 0L
            val savedOffset = savedOffsets[stravaActivityId]
            if (resultOffset != 0) {
                // the found offset replaces the two other offsets, which are reset to 0
                _overlaySettings.value = _overlaySettings.value.copy(totalOffset = resultOffset, localOffset = 0, advanceSyncOffset = 0)
            }
        } catch (e: NoInternetConnection) {
            if (heedShowToast) {
                _toastLoading.value = null
            }
            _dialogError.value = DialogError(title = Res.string.no_internet_connection, message = Res.string.no_internet_connection_strava)
            _activityDataSourceState.value = _activityDataSourceState.value.copy(ActivityDataSourceStateOption.NOT_FOUND, ActivityDataSourceStateInfo(null, null, null, null, gpxFitFileName = _overlaySettings.value.gpxFitFileName()))
            return
        } catch (e: InvalidStravaToken) {
            if (heedShowToast) {
                _toastLoading.value = null
            }
            _stravaSessionExpiredDialog.value = true
        } catch (e: Exception ) {
            e.printStackTrace()
        }

        // save has activities
        val hasActivities = activityViewModel.hasActivities()
        _tramlineSettings.value = _tramlineSettings.value.copy(hasActivities = hasActivities)
        // The not-found dialog and NOT_FOUND state are set only when the toast flag is on.
        if (!hasActivities && _overlaySettings.value.dataSource != ActivityDataSource.NONE && heedShowToast) {
            _noActivityFoundDialog.value = if (_overlaySettings.value.dataSource == ActivityDataSource.STRAVA) Res.string.no_strava_activity_alert else Res.string.no_fit_activity_alert
            _activityDataSourceState.value = _activityDataSourceState.value.copy(ActivityDataSourceStateOption.NOT_FOUND, ActivityDataSourceStateInfo(null, null, null, null, gpxFitFileName =  _overlaySettings.value.gpxFitFileName()))
        }
        else if (hasActivities && _overlaySettings.value.dataSource == ActivityDataSource.STRAVA) {
            val activity = activityViewModel.getActivity()
            _activityDataSourceState.value = _activityDataSourceState.value.copy(
                ActivityDataSourceStateOption.FOUND,
                ActivityDataSourceStateInfo(
                    activity?.summary?.name,
                    activity?.summary?.city,
                    activity?.summary?.dateFormatted,
                    activity?.isManualSelected,
                    _overlaySettings.value.totalOffset,
                    activityViewModel.getDateOffset(_overlaySettings.value.totalOffset),
                    null
                )
            )

            // show strava activity
            if (_videos.value.size == 1) {
                _stravaActivityFoundDialog.value = activity?.copy()
            }
        } else if (hasActivities && _overlaySettings.value.dataSource == ActivityDataSource.FIT) {
            _activityDataSourceState.value = _activityDataSourceState.value.copy(
                ActivityDataSourceStateOption.FOUND,
                ActivityDataSourceStateInfo(null, null, null, null, gpxFitFileName =  _overlaySettings.value.gpxFitFileName())
            )
        }

        checkAvailableMetrics()
        // The map position is taken at the current video timestamp, and only while the map is
        // shown.
        if (_overlaySettings.value.showMap) {
            val location = activityViewModel.getPosition(_currentVideoTimeStamp.value)
            mapViewModel.updateCoordinatesAsync(location)
        }

        // The route is reset on every pass, including failed lookups. In that case it becomes an
        // empty list.
        updateMap()
        preDownloadMap()
    }

    private fun updateMap() {
        mapViewModel.updateZoomLevel(_overlaySettings.value.mapZoom)
        // Only the first video's activity data defines the route for both the activity and map
        // view models.
        activityViewModel.setRoute(_videos.value.firstOrNull()?.activityData?.location ?: listOf())
        mapViewModel.setRoute(_videos.value.firstOrNull()?.activityData?.location ?: listOf(), Color(_overlaySettings.value.pathColor.toColorInt()))
    }

    /**
     * Each settings group is cached under its own versioned key, so changing one key drops only
     * that group's saved values.
     */
    fun saveSettings() {
        DataBaseManager.saveToCache(SETTINGS_KEY, exportSettings, VideoExportSettings.serializer())
        DataBaseManager.saveToCache(TRAMLINE_SETTINGS_KEY, _tramlineSettings.value, VideoTramlineSettings.serializer())
        DataBaseManager.saveToCache(OVERLAY_SETTINGS_KEY, _overlaySettings.value, VideoOverlaySettings.serializer())
    }

    fun watchResultVideo() {
        // Does nothing until the exporter has a result video. Otherwise it leaves the current
        // screen and opens the result.
        ffMpegVideoExporter.value.resultVideo?.copy()?.let {
            router.backChild()
            openVideo(it)
        }
    }

    fun shareResultVideo(option: ShareOption) {
        if (option == ShareOption.YOUTUBE) {
            if (AuthManager.isYoutubeLoggedIn) {
                continueShareVideo(option)
            } else {
                // Sign-in runs in its own scope, not viewModelScope. A failed sign-in ends
                // silently without sharing.
                CoroutineScope(Dispatchers.IO).launch {
                    val isSuccessfulSignIn = AuthManager.launchSignInWithYouTube()
                    if (isSuccessfulSignIn) {
                        continueShareVideo(option)
                    }
                }
            }
        } else if (option == ShareOption.UP_RIDE) {
            continueShareVideo(option)
        }
    }

    fun onAddVideoToVideos() {
        // The confirm alert is dismissed first, even when no video is waiting.
        _showAskAddVideoAlert.value = null
        viewModelScope.launch {
            waitingEditVideo?.let {
                // Appending builds a new list, so the state flow emits before activities are
                // searched and videos merged.
                _videos.value = _videos.value + it
                findActivesAndMergeVideos()
            }
        }
    }
}
