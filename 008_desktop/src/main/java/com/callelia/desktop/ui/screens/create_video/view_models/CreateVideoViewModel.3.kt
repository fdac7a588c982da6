package com.callelia.desktop.ui.screens.create_video.view_models

import com.alphicc.brick.Component
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.confirm_export_message
import com.callelia.desktop.generated.resources.confirm_export_title
import com.callelia.desktop.generated.resources.no_internet_connection
import com.callelia.desktop.generated.resources.no_internet_connection_export
import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticScreen
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.settings.ActivityDataSource
import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.settings.VideoOverlaySettings
import com.callelia.desktop.models.settings.VideoTramlineSettings
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.network.NetworkManager
import com.callelia.desktop.router
import com.callelia.desktop.ui.controls.ConfirmDialog
import com.callelia.desktop.ui.screens.create_video.ExportProgressScreen
import com.callelia.desktop.ui.screens.share.ShareVideoViewModelListener
import com.callelia.desktop.ui.screens.video_player.component.ComponentPlayerRenderer
import com.callelia.desktop.ui.screens.video_player.jfx.JfxComponentController
import com.callelia.desktop.ui.screens.video_player.vlcj.VlcComponentPlayerController
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.compose.FFMpegOperationResult
import com.callelia.desktop.utils.compose.FFMpegVideoExporter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource

class CreateVideoViewModel : ShareVideoViewModelListener {

    // region Properties
    val controller: ComponentPlayerRenderer

    private val _toastError = MutableStateFlow<StringResource?>(null)

    private val _activityDataSourceState = MutableStateFlow(ActivityDataSourceState())
    private val _showAskExportAlert = MutableStateFlow<ConfirmDialog?>(null)
    private val _showAskOverwriteAlert = MutableStateFlow<ConfirmDialog?>(null)

    internal val _videos: MutableStateFlow<List<Video>>

    private val videos: StateFlow<List<Video>>

    private val _ffMpegVideoExporter: MutableStateFlow<FFMpegVideoExporter>

    var videoFilePath: String

    var video: Video? = null

    var exportedVideoFilePath = ""

    val exportSettings: VideoExportSettings

    private val _tramlineSettings = MutableStateFlow(VideoTramlineSettings())

    internal val _overlaySettings: MutableStateFlow<VideoOverlaySettings>

    // Strava activity selected manually
    internal val _manuallySelectedStravaActivity = MutableStateFlow<ActivityData?>(null)

    val activityViewModel: ActivityViewModel

    private val viewModelScope: CoroutineScope
    // endregion

    companion object

    // region Public methods
    fun startExportVideo() {
        // Clears any pending overwrite prompt before the export decision is made.
        _showAskOverwriteAlert.value = null
        // With activities present, only a missing connection combined with a map overlay needs
        // confirming; a data source chosen without any activities also asks first.
        if (activityViewModel.hasActivities()) {
            viewModelScope.launch {
                val hasInternet = NetworkManager.checkInternetConnection()
                // The map overlay needs an internet connection
                if (!hasInternet && _overlaySettings.value.showMap) {
                    _showAskExportAlert.value = ConfirmDialog(
                        Res.string.no_internet_connection,
                        Res.string.no_internet_connection_export
                    )
                } else {
                    exportVideos()
                }
            }
        } else if (_overlaySettings.value.dataSource != ActivityDataSource.NONE) {
            _showAskExportAlert.value = ConfirmDialog(
                Res.string.confirm_export_title,
                Res.string.confirm_export_message
            )
        } else {
            exportVideos()
        }
    }

    fun onVideoDeleteClicked(video: Video) {
        // Update _videos
        _videos.value = _videos.value.filter { it.uuid != video.uuid }
        // reset activities if no videos
        if (_videos.value.isEmpty()) {
            _manuallySelectedStravaActivity.value = null
            // Keeps the first positional field and sets the next three to 0, so no activity values
            // carry over once every clip is gone.
            _overlaySettings.value = _overlaySettings.value.copy(_overlaySettings.value.component1(), 0, 0, 0)
            _activityDataSourceState.value =
                _activityDataSourceState.value.copy(ActivityDataSourceStateOption.NONE, null)
        }
        checkNeedMerge()
    }

    fun cancelExport() {
        // The cancel event is only tracked while the export job is still running.
        if (!_ffMpegVideoExporter.value.isJobFinished()) {
            AnalyticsManager.trackEvent(AnalyticEvent.VIDEO_EXPORT_CANCEL)
        }
        AnalyticsManager.trackScreenView(AnalyticScreen.CREATE_VIDEO.type)
        router.backChild()
        // Passing false only stops the exporter and leaves the loaded clips and file path as they
        // are.
        onCancelVideoOperation(false)
    }

    // endregion

    // region Private methods
    private fun exportVideos() {
        AnalyticsManager.trackScreenView(AnalyticScreen.EXPORT_PROGRESS.type)
        // On a duplicate key, the later map wins: tramline settings over overlay settings over
        // export settings.
        val params =
            (exportSettings.toHashMap() + _overlaySettings.value.toHashMap() + _tramlineSettings.value.toHashMap())
                .toMutableMap() as HashMap<String, String>
        AnalyticsManager.trackEvent(AnalyticEvent.VIDEO_EXPORT_START, params)
        val exportProgressScreen = Component(
            "ExportProgressScreen",
            { _, _ -> },
            { }
        ) { _, _ ->
            ExportProgressScreen(this@CreateVideoViewModel)
        }
        // The progress screen is pushed before the export starts, so it is already on screen when
        // progress comes in.
        router.addChild(exportProgressScreen, router)
        viewModelScope.launch {
            val trimmingVideoStart = controller.player.state.value.trimmingStart
            // No trimming end means the whole length of all clips
            val trimmingVideoEnd = if (controller.player.state.value.trimmingEnd == 0L) {
                // For example, clips of 30000 ms and 45000 ms give an end of 75000 ms.
                _videos.value.sumOf { it.metadata.durationInMillis }
            } else {
                controller.player.state.value.trimmingEnd
            }
            val needFlip = controller.player.state.value.isRotate
            _ffMpegVideoExporter.value.exportVideo(
                _videos.value,
                trimmingVideoStart,
                trimmingVideoEnd,
                needFlip,
                exportSettings,
                overlaySettings.value,
                tramlineSettings.value,
                activityViewModel,
                exportedVideoFilePath,
                videoFilePath
            )
        }
    }

    private fun checkNeedMerge() {
        // Clears the old trim bounds because the clip list has changed; an end of 0 is read at
        // export time as the full length.
        controller.player.updatePreviewTrimming(0L, 0L)
        if (_videos.value.size > 1) {
            AnalyticsManager.trackEvent(AnalyticEvent.VIDEO_IMPORT)
            val timeStamp = System.currentTimeMillis()
            // The timestamp gives each merge its own file name, and the "concat_" prefix is what
            // marks the file for deletion later.
            val outFile = FileUtils.tempVideoExportFolder.resolve("concat_${timeStamp}_video.mp4")
            // Snapshot the list so that edits to _videos made while the merge runs do not change
            // its input.
            val videos = _videos.value
            viewModelScope.launch {
                val result = ffMpegVideoExporter.value.startMergeVideos(videos, outFile.path)
                if (result == FFMpegOperationResult.SUCCESS) {
                    val resultPath = ffMpegVideoExporter.value.mergeOperationState.outputFile
                    video = Video.getVideoFromFile(File(resultPath))
                    // Must run before videoFilePath is reassigned, because it deletes whatever
                    // file the current path points to.
                    removeOldContactVideo()
                    videoFilePath = resultPath
                    loadVideo(true)
                }
            }
        } else if (_videos.value.isNotEmpty()) {
            removeOldContactVideo()
            AnalyticsManager.trackEvent(AnalyticEvent.VIDEO_IMPORT)
            video = _videos.value.first()
            videoFilePath = _videos.value.first().filePath
            loadVideo(true)
        } else {
            // No clips are left, so the player is cleared.
            removeOldContactVideo()
            videoFilePath = ""
            video = null
            loadVideo(true)
        }
    }

    private fun removeOldContactVideo() {
        // Only merge outputs carry the "concat_" prefix given in checkNeedMerge, so this deletes
        // the temporary merged file and leaves a single imported clip in place.
        if (videoFilePath.contains("concat_")) {
            try {
               File(videoFilePath).delete()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    fun loadVideo(needReset: Boolean = false) {
        if (needReset) {
            controller.player.reset()
        }
        // With no video, the player is only reset and nothing is loaded.
        video?.let {
            when (controller) {
                is JfxComponentController -> {
                    (controller as JfxComponentController).load(it) { }
                }

                is VlcComponentPlayerController -> {
                    (controller as VlcComponentPlayerController).load(it) { }
                }
            }
        }
    }

    fun onCancelVideoOperation(isMerge: Boolean) {
        _ffMpegVideoExporter.value.cancel()
        // A cancelled merge leaves no usable video, so every clip is dropped and the player is
        // cleared.
        if (isMerge) {
            removeOldContactVideo()
            videoFilePath = ""
            video = null
            _videos.value = emptyList()
            loadVideo(true)
        }
    }

   fun closeToast() {
       _toastError.value = null
   }
    // endregion
}
