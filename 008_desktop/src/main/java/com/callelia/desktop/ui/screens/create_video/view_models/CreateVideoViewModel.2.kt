package com.callelia.desktop.ui.screens.create_video.view_models

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.overwrite_alert_message
import com.callelia.desktop.generated.resources.overwrite_alert_title
import com.callelia.desktop.generated.resources.replace
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.controls.ConfirmDialog
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.ui.screens.share.ShareVideoViewModelListener
import com.callelia.desktop.ui.screens.video_player.component.ComponentPlayerRenderer
import com.callelia.desktop.ui.screens.video_player.state.VideoPlayerState
import com.callelia.desktop.utils.extensions.milliSecondsToUIV2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CreateVideoViewModel: ShareVideoViewModelListener {
    private val router: TreeRouter
    private val controller: ComponentPlayerRenderer
    private val _selectedMenuOption = MutableStateFlow<MenuOption?>(null)
    private val _isFileChooseDialogVisible = MutableStateFlow(false)
    private val _isFileSaveDialogVisible = MutableStateFlow(false)
    private val _showAskExportAlert = MutableStateFlow<ConfirmDialog?>(null)
    private val _showAskOverwriteAlert = MutableStateFlow<ConfirmDialog?>(null)
    internal val _videos = MutableStateFlow<List<Video>>(emptyList())
    val videos = _videos.asStateFlow()


    private var exportedVideoFilePath: String = ""

    private val exportSettings: VideoExportSettings
    private val _showCalleliaBumper: MutableStateFlow<Boolean>
    val mapViewModel: MapViewModel
    private val viewModelScope: CoroutineScope

    private val _currentVideoTimeStamp = MutableStateFlow(0)
    val currentVideoTimeStamp: StateFlow<Int>
        get() = _currentVideoTimeStamp

    private fun observeUnsupportedVideo() {
        viewModelScope.launch {
            controller.player.unsupportedVideoState.collect { event ->
                onUnsupportedVideoEvent(event = event)
            }
        }
    }

    private fun observeStravaAuth() {
        viewModelScope.launch {
            SettingsManager.stravaSessionUpdate.collect { e ->
                if (e) {
                    mapViewModel.onReloadStravaSessionUpdate()
                }
            }
        }
    }

    private fun observeUnitSystem() {
        viewModelScope.launch {
            SettingsManager.unitSystem.collect { unit ->
                _selectedUnitSystem.value = unit
            }
        }
    }

    private fun observeVideoControllerState() {
        viewModelScope.launch {
            controller.player.state.collect { state ->
                if (exporterState.value.exporting || trimmingState.value.isTrimmingVideo) {
                    return@collect
                }
                // A currentIndex of -1, or a non-player state, means no clip is active. Only then
                // can the bumper show, and only if it is enabled, videos exist and bumper data is
                // set.
                if (((state as? VideoPlayerState)?.currentIndex ?: -1) == -1) {
                    _showCalleliaBumper.value = exportSettings.calleliaBumper &&
                            videos.value.isNotEmpty() &&
                            exportSettings.calleliaBumperData != null
                } else {
                    _showCalleliaBumper.value = false
                }

                _currentVideoTimeStamp.value = (state as? VideoPlayerState)?.currentPosition?.toInt() ?: 0

                if ((state as? VideoPlayerState)?.playbackMode == PlaybackMode.MAP) {
                    _currentLocation.value = (state as? VideoPlayerState)?.currentLocation
                }

                // Tracking is started only when playing and the map reports it is not tracking. A
                // different map state type leaves it untouched.
                if ((state as? VideoPlayerState)?.isPlaying ?: false &&
                    (mapViewModel.uiState.value as? VideoMapDisplay)?.isTracking == false
                ) {
                    mapViewModel.startTracking()
                }
            }
        }
    }

    private fun observeEditVideo() {
        viewModelScope.launch {
            Screens.editVideo.collect { api ->
                if (api == StravaAPIValue.None.name)
                    return@collect
                uiState.value.currentVideo?.let { video ->
                    prepareVideoForRide(video = video, api = api)
                }
                // Resetting to None lets a later request for the same API value be emitted again,
                // because a StateFlow drops an assignment equal to its current value.
                Screens.editVideo.value = StravaAPIValue.None.name
            }
        }
    }

    fun totalVideosDuration(): Long {
        // Starts from 0L, so an empty list gives 0.
        return videos.value.fold(0L) { total, next ->
            total + next.metadata.durationInMillis
        }
    }

    fun updateStartTrimmingVideo(value: Long) {
        val videosTotalDuration = this.videos.value.fold(0L) { result, video ->
            result + video.metadata.durationInMillis
        }

        val currentStart = (controller.player.trimmingState.value).previewTrimmingStart
        val currentEnd = (controller.player.trimmingState.value).previewTrimmingEnd
        // Start may be 0 but must be below the summed duration of all videos. An empty list makes
        // that 0, so every start is rejected.
        if (value >= 0 && value < videosTotalDuration) {
            if (value >= currentEnd) {
                controller.player.updatePreviewTrimming(currentStart, currentEnd)
                // Reject before seeking. Re-sending the unchanged preview values first lets bound
                // controls return to the last valid start, and the message is then thrown to the
                // caller.
                throw Exception("Start value must be less than end value (${milliSecondsToUIV2(currentEnd)})")
            } else if(currentEnd - value < 10000) {
                controller.player.updatePreviewTrimming(currentStart, currentEnd)
                throw Exception("The minimum duration between start and end must be at least 10 seconds")
            }
        } else {
            controller.player.updatePreviewTrimming(currentStart, currentEnd)
            throw Exception("Start value must be within 0 and video duration (${milliSecondsToUIV2(videosTotalDuration)})")
        }

        controller.player.seekTo(value, true)
        controller.player.updatePreviewTrimming(value, currentEnd)
    }

    fun updateEndTrimmingVideo(value: Long) {
        val videosTotalDuration = this.videos.value.fold(0L) { result, video ->
            result + video.metadata.durationInMillis
        }
        val currentStart = (controller.player.trimmingState.value).previewTrimmingStart
        val currentEnd = (controller.player.trimmingState.value).previewTrimmingEnd
        // End may equal the total duration but not 0, which mirrors the start check's bounds.
        if (value > 0 && value <= videosTotalDuration) {
            if (value <= currentStart) {
                controller.player.updatePreviewTrimming(currentStart, currentEnd)
                throw Exception("End value must be greater than start value (${milliSecondsToUIV2(currentStart)})")
            } else if(value - currentStart < 10000)  {
                controller.player.updatePreviewTrimming(currentStart, currentEnd)
                throw Exception("The minimum duration between start and end must be at least 10 seconds")
            }
        } else {
            controller.player.updatePreviewTrimming(currentStart, currentEnd)
            throw Exception("End value must be within 0 and video duration (${milliSecondsToUIV2(videosTotalDuration)})")
        }
        controller.player.seekTo(value, true)
        controller.player.updatePreviewTrimming(currentStart, value)
    }

    fun updateVideoTrimmingValues(start: Long, end: Long) {
        controller.player.updatePreviewTrimming(start, end)
    }

    fun cancelTrimmingVideo() {
        // Restores the preview to the last applied trim held in the player state. The cast throws
        // if that state is not a VideoPlayerState.
        val currentEnd = (controller.player.state.value as VideoPlayerState).trimmingEnd
        val currentStart = (controller.player.state.value as VideoPlayerState).trimmingStart

        controller.player.updatePreviewTrimming(currentStart, currentEnd)

        controller.player.stopTrimmingVideo()
    }

    fun applyTrimmingVideo() {
        val currentStart = (controller.player.trimmingState.value).previewTrimmingStart
        val currentEnd = (controller.player.trimmingState.value).previewTrimmingEnd
        controller.player.trimming(currentStart, currentEnd)
    }

    fun onConfirmExport() {
        _showAskExportAlert.value = null
        exportVideos()
    }

    fun onCancelExport() {
        _showAskExportAlert.value = null
        _showAskOverwriteAlert.value = null
    }

    fun calleliaBumperToggle() {
        exportSettings.calleliaBumper = !exportSettings.calleliaBumper
        _showCalleliaBumper.value = exportSettings.calleliaBumper
        // The toggled value is persisted as well as shown.
        saveSettings()
    }

    fun onVideosReordered(list: List<Video>) {
        // Lists are compared by their ordered ids, so a reorder counts as a change but passing an
        // equal list does nothing.
        val videoIDs = list.map { it.id }.joinToString(";")
        val videosIds = _videos.value.map { it.id }.joinToString(";")
        if (videoIDs != videosIds) {
            // An open trim preview is cancelled before the list changes.
            if (controller.player.trimmingState.value.isTrimmingVideo) {
                cancelTrimmingVideo()
            }
            _videos.value = list
            checkNeedMerge()
        }
    }

    fun removeCalleliaBumper() {
        exportSettings.calleliaBumper = false
        _showCalleliaBumper.value = false
        saveSettings()
    }

    fun onDestroy() {
    }

    fun onMenuOptionClicked(option: MenuOption?) {
        when (option) {
            // Export opens the save dialog only when there are videos, and it leaves the selected
            // menu option unchanged.
            MenuOption.EXPORT_VIDEO -> if (videos.value.isNotEmpty()) {
                controller.player.pause()
                _isFileSaveDialogVisible.value = true
            }
            MenuOption.IMPORT -> {
                controller.player.pause()
                _isFileChooseDialogVisible.value = true
            }
            else -> _selectedMenuOption.value = option
        }
    }

    fun onBackClicked() {
        router.backChild()
    }

    fun openChooseVideoFile() {
        controller.player.pause()
        _isFileChooseDialogVisible.value = true
    }

     fun didDragAndDropVideos(files: List<String>) {
         if (controller.player.trimmingState.value.isTrimmingVideo) {
             cancelTrimmingVideo()
         }
        viewModelScope.launch {
            importDroppedVideos(files, this@CreateVideoViewModel)
        }
    }

     fun onChooseVideoFiles(files: List<String>) {
        if (files.isNotEmpty()) {
            viewModelScope.launch {
                importChosenVideos(files, this@CreateVideoViewModel)
            }
        }
        // The chooser closes even when no files were picked.
        _isFileChooseDialogVisible.value = false
    }

    fun onSaveVideoFile(filePath: String, overwrite: Boolean) {
        _isFileSaveDialogVisible.value = false
        // Paths of 5 characters or fewer are ignored, and the save dialog stays closed.
        if (filePath.length > 5) {
            // The path is kept before asking, because confirming the overwrite does not pass it
            // again.
            exportedVideoFilePath = filePath
            if (overwrite) {
                _showAskOverwriteAlert.value = ConfirmDialog(
                    Res.string.overwrite_alert_title,
                    Res.string.overwrite_alert_message,
                    Res.string.replace,
                )
            } else {
                startExportVideo()
            }
        }
    }
}
