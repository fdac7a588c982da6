package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.settings.ECameraModel
import com.callelia.desktop.models.settings.MetricsDashboard
import com.callelia.desktop.models.settings.TramlineWidth
import com.callelia.desktop.models.settings.VideoOverlaySettings
import com.callelia.desktop.models.settings.VideoTramlineSettings
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.share.ShareVideoViewModelListener
import com.callelia.desktop.ui.screens.video_player.component.ComponentPlayerRenderer
import com.callelia.desktop.ui.screens.video_player.vlcj.VlcComponentPlayerController
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource

class CreateVideoViewModel : ShareVideoViewModelListener {
    val controller = ComponentPlayerRenderer()

    private val _playerImage = MutableStateFlow<File?>(null)
    private val _toastError = MutableStateFlow<StringResource?>(null)

    private val _videos = MutableStateFlow<List<Video>>(emptyList())
    private val videos: StateFlow<List<Video>> = _videos.asStateFlow()

    private var video: Video? = null
    private val _tramlineSettings = MutableStateFlow(VideoTramlineSettings())
    private val _overlaySettings = MutableStateFlow(VideoOverlaySettings())

    private val activityViewModel = ActivityViewModel()

    private val _advancedSync = MutableStateFlow(false)
    private var advancedSyncViewModel: AdvancedSyncViewModel? = null

    private val viewModelScope = CoroutineScope(Dispatchers.IO)


    fun updateCameraModel(model: ECameraModel) {
        _tramlineSettings.value = _tramlineSettings.value.copy(
            cameraModel = model
        )

        saveSettings()
    }

    fun updateTramlineWidth(width: TramlineWidth) {
        _tramlineSettings.value = _tramlineSettings.value.copy(
            tramlineWidth = width
        )

        saveSettings()
    }

    fun updateHandlebarWidth(width: Double) {
        val unitSystem = SettingsManager.unitSystem.value
        // A copy is changed and then assigned, so the flow gets a new instance rather than a
        // mutated current one.
        val newSettings = _tramlineSettings.value.copy()
        newSettings.updateHandlebarWidth(width, unitSystem)
        _tramlineSettings.value = newSettings

        saveSettings()
    }

    fun updateCameraHeight(height: Double) {
        val unitSystem = SettingsManager.unitSystem.value
        val newSettings = _tramlineSettings.value.copy()
        newSettings.updateCameraHeight(height, unitSystem)
        _tramlineSettings.value = newSettings

        saveSettings()
    }

    fun updateCenterOffset(offset: Double) {
        val unitSystem = SettingsManager.unitSystem.value
        val newSettings = _tramlineSettings.value.copy()
        newSettings.updateCenterOffset(offset, unitSystem)
        _tramlineSettings.value = newSettings

        saveSettings()
    }

    fun showToast(res: StringResource) {
        _toastError.value = res
    }

    fun showAdvancedSync() {
        val controller = controller
        // On VLC the player is hidden and its snapshot is published before the video check, so
        // this happens even when no video is set.
        if (controller is VlcComponentPlayerController) controller.hide { image -> _playerImage.value = image }

        val video = video ?: return
        controller.player.pause()

        controller.enableDoubleClick = false
        controller.enableKeyboardClick = false
        controller.removeKeyListener()

        advancedSyncViewModel = AdvancedSyncViewModel(
            videos = videos.value,
            video = video,
            activityId = activityViewModel.activity?.stravaActivityId ?: 0L,
            startRideColor = _overlaySettings.value.rideColor,
            endRideColor = _overlaySettings.value.pathColor,
            isRotated = controller.player.state.value.isRotate,
        )
        // The sync view starts from the combined offset, e.g. activityOffset 5 plus
        // adjustActivityOffset 2 gives 7.
        advancedSyncViewModel?.load(
            activityOffset = _overlaySettings.value.activityOffset + _overlaySettings.value.adjustActivityOffset,
            videoOffset = _overlaySettings.value.videoOffset,
        )

        _advancedSync.value = true
    }

    fun closeAdvancedSync(mapOffset: Int?, videoOffset: Int?) {
        val controller = controller
        if (controller is VlcComponentPlayerController) {
            _playerImage.value = null
            controller.show()
        }

        _advancedSync.value = false
        advancedSyncViewModel = null

        // If either offset is null, both stored offsets are left untouched. Otherwise they are
        // written only when one of them changed.
        if (mapOffset != null && videoOffset != null) {
            val mapOffsetOld = _overlaySettings.value.activityOffset
            val videoOffsetOld = _overlaySettings.value.videoOffset
            if (mapOffsetOld != mapOffset || videoOffsetOld != videoOffset) {
                updateAdvancedSync(mapOffset, videoOffset)
            }
        }

        //Re-check if user edit in advanced sync
        if (!_tramlineSettings.value.isGPSAvailable) {
            _tramlineSettings.value = _tramlineSettings.value.copy(
                hasActivities = activityViewModel.hasActivities()
            )
        }
        checkAvailableMetrics()

        // Re-enable player input after a short delay
        viewModelScope.launch {
            // Player input stays disabled for at least 100 ms after the sync view closes. The
            // flags are set from the IO dispatcher, not the calling thread.
            delay(100)
            this@CreateVideoViewModel.controller.enableDoubleClick = true
            this@CreateVideoViewModel.controller.enableKeyboardClick = true
            this@CreateVideoViewModel.controller.resumeKeyListener()
        }
    }

    /**
     * When activities exist, this drops dashboard metrics that lack data, but always keeps SPEED.
     * A focus graph without data falls back to SPEED. With no activities, both are left unchanged.
     */
    private fun checkAvailableMetrics() {
        val newMetricsDashboard = _overlaySettings.value.metricsDashboard.toMutableList()
        var focusGraph = _overlaySettings.value.focusGraph

        if (activityViewModel.hasActivities()) {
            val iterator = newMetricsDashboard.iterator()
            while (iterator.hasNext()) {
                val type = iterator.next()
                if (!activityViewModel.hasMetricDashboardData(type) && type != MetricsDashboard.SPEED) {
                    iterator.remove()
                }
            }

            if (!activityViewModel.hasMetricDashboardData(focusGraph)) {
                focusGraph = MetricsDashboard.SPEED
            }
        }

        _overlaySettings.value = _overlaySettings.value.copy(
            metricsDashboard = newMetricsDashboard,
            focusGraph = focusGraph,
            epochSecond = LocalDateTime.now().toEpochSecond(ZoneOffset.UTC),
        )
    }

    suspend fun findActivesAndMergeVideos() {
        // With exactly one video, the merge check runs before the activity lookup; otherwise it
        // runs after it.
        val merge = _videos.value.size == 1
        if (merge) checkNeedMerge()
        findAssociatedActivity(true)
        if (!merge) checkNeedMerge()
    }

}
