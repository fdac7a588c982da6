package com.callelia.desktop.ui.screens.create_video.view_models

import com.alphicc.brick.Component
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.Constants
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.edit_video_replace_message
import com.callelia.desktop.generated.resources.edit_video_replace_title
import com.callelia.desktop.generated.resources.export_settings
import com.callelia.desktop.generated.resources.export_video
import com.callelia.desktop.generated.resources.ic_export_settings
import com.callelia.desktop.generated.resources.ic_export_video
import com.callelia.desktop.generated.resources.ic_import_video
import com.callelia.desktop.generated.resources.ic_metrics_overlay
import com.callelia.desktop.generated.resources.ic_tramline_overlay
import com.callelia.desktop.generated.resources.import_video
import com.callelia.desktop.generated.resources.metrics_overlay
import com.callelia.desktop.generated.resources.tramline_overlay
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.models.settings.ActivityDataSource
import com.callelia.desktop.models.share.ShareOption
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.router as mainRouter
import com.callelia.desktop.ui.controls.ConfirmDialog
import com.callelia.desktop.ui.screens.share.ShareVideoViewModel
import com.callelia.desktop.ui.screens.share.ShareVideoViewModelListener
import com.callelia.desktop.ui.screens.video_player.VideoPlayerViewModel
import com.callelia.desktop.ui.screens.video_player.component.ComponentPlayerRenderer
import com.callelia.desktop.ui.screens.video_player.vlcj.VlcComponentPlayerController
import com.callelia.desktop.utils.compose.FFMpegVideoExporter
import com.callelia.desktop.utils.win.HEVC

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource

class CreateVideoViewModel(
    private val router: TreeRouter,
    private val controller: ComponentPlayerRenderer,
    private val activityViewModel: ActivityViewModel,
    private val mapViewModel: MapViewModel,
    private val ffMpegVideoExporter: StateFlow<FFMpegVideoExporter>,
) : ShareVideoViewModelListener {
    private val viewModelScope: CoroutineScope = MainScope()

    private var video: Video? = null

    companion object

    // videos being edited
    private val _videos = MutableStateFlow<List<Video>>(emptyList())

    private val _showAskAddVideoAlert = MutableStateFlow<ConfirmDialog?>(null)

    // current time of the video, in seconds
    private val _currentVideoTimeStamp = MutableStateFlow(0)

    private val _playerImage = MutableStateFlow<File?>(null)

    private var waitingEditVideo: Video? = null

    private val _isVideUnsupported = MutableStateFlow(false)

    private val _stravaSessionExpiredDialog = MutableStateFlow(false)

    /**
     * Timestamp is in milliseconds and integer division drops the remainder, so 2999 gives second
     * 2 and 3000 gives second 3. The map only moves when the whole second changes, at most once
     * per second of playback.
     */
    private fun updateCurrentSecond(timestamp: Long) {
        val currentSecond = (timestamp / 1000).toInt()
        if (currentVideoTimeStamp.value != currentSecond) {
            _currentVideoTimeStamp.value = currentSecond
            println("currentVideoTimeStamp: $currentSecond")
            mapViewModel.updateCoordinates(
                activityViewModel.getPosition(currentSecond)
            )
        }
    }

    /**
     * Closes the dialog first. The list is then replaced by the single pending video, and the
     * activity lookup and merge check run again. Nothing else happens if no video is pending.
     */
    fun onReplaceVideo() {
        _showAskAddVideoAlert.value = null
        viewModelScope.launch {
            waitingEditVideo?.also { video -> // video waiting for the replace confirmation
                _videos.value = listOf(video)

                findAssociatedActivity(heedShowToast = true)
                checkNeedMerge()
            }
        }
    }

    fun onCancelAddVideo() {
        _showAskAddVideoAlert.value = null
    }

    /**
     * Any active trim is cancelled first. A video whose filePath is already in the list is
     * ignored.
     */
    fun startEditVideo(video: Video) {
        if (controller.player.trimmingState.value.isTrimmingVideo) {
            cancelTrimmingVideo()
        }
        val isVideoAlreadyAdded = _videos.value.any { it.filePath == video.filePath }
        if (!isVideoAlreadyAdded) {
            viewModelScope.launch {
                // When a video is already loaded it is not replaced right away. The new one waits
                // in waitingEditVideo until onReplaceVideo or onCancelAddVideo answers the dialog.
                if (_videos.value.isNotEmpty()) {
                    // Short pause before asking to replace the current video
                    delay(500)
                    waitingEditVideo = video
                    _showAskAddVideoAlert.value = ConfirmDialog(
                        titleKey = Res.string.edit_video_replace_title,
                        messageKey = Res.string.edit_video_replace_message
                    )
                } else {

                    _videos.value = listOf(video)

                    if (Constants.USE_VLC) {
                        // Short pause before merging when VLC is used
                        delay(500)
                    }
                    findActivesAndMergeVideos()
                }
            }
        }
    }

    /**
     * The VLC player is hidden while the video screen is on top and shown again when that screen
     * is removed. Other controller types are left alone.
     */
    private fun openVideo(video: Video) {
        (controller as? VlcComponentPlayerController)?.hide()
        val videoScreen = Component(
            name = "Video",
            factory = { _, data ->
                when (val args = data.rawData) {
                    is VideoPlayerViewModel.VideoScreenParams -> {
                        VideoPlayerViewModel(
                            router = args.router,
                            video = args.video
                        )
                    }

                    else -> {
                        // The factory accepts only VideoScreenParams, which matches what addChild
                        // below passes.
                        throw IllegalArgumentException("Argument type incorrect")
                    }
                }
            }, onRemove = { data ->
                (controller as? VlcComponentPlayerController)?.show()
                when (val rawData = data.rawData) {
                    is VideoPlayerViewModel -> {
                        rawData.onDestroy()
                    }

                    else -> {
                        throw IllegalArgumentException("Argument type incorrect")
                    }
                }
            },
            transitionAnimation = {
                FadeTransition()
            }
        )
        router.addChild(
            component = videoScreen,
            params = VideoPlayerViewModel.VideoScreenParams(
                router = router,
                video = video
            )
        )
    }

    private fun preDownloadMap() {
    }

    /**
     * Both codec answers clear the flag and go back. Only the confirm path also starts the install
     * script.
     */
    fun onConfirmDownloadCodec() {
        _isVideUnsupported.value = false
        onBackClicked()
        HEVC.runInstallHEVCScript(300)
    }

    fun onCancelDownloadCodec() {
        _isVideUnsupported.value = false
        onBackClicked()
    }

    /**
     * Does nothing until the exporter holds a result video. The current top screen of the main
     * router is popped before the share screen is pushed.
     */
    private fun continueShareVideo(option: ShareOption) {
        ffMpegVideoExporter.value.resultVideo?.copy()?.let {
            mainRouter.backChild()
            shareVideo(it, option)
        }
    }

    /**
     * Double-click and keyboard input on the player stay off while the share screen is open.
     * sharedScreenClosed turns them back on when this view model is notified.
     */
    private fun shareVideo(video: Video, option: ShareOption) {
        controller.enableDoubleClick = false
        controller.enableKeyboardClick = false
        val shareScreen = Component(
            name = "ShareVideo",
            factory = { _, data ->
                val args = data.rawData
                when (args) {
                    is TreeRouter -> {
                        // This view model is passed as the listener, so it receives
                        // sharedScreenClosed.
                        ShareVideoViewModel(args, video, option, this)
                    }

                    else -> {
                        throw IllegalArgumentException("Argument type incorrect")
                    }
                }
            }, onRemove = { data ->
                when (val rawData = data.rawData) {
                    is ShareVideoViewModel -> {
                        rawData.onDestroy()
                    }

                    else -> {
                        throw IllegalArgumentException("Argument type incorrect")
                    }
                }
            },
            transitionAnimation = { SlideTransition() }
        )
        // The router itself is the params, which is why the factory only accepts a TreeRouter.
        mainRouter.addChild(
            component = shareScreen,
            params = mainRouter
        )
    }

    /**
     * Logs out of Strava, then starts sign-in again inside the same coroutine.
     */
    fun onConfirmStravaReAuth() {
        _stravaSessionExpiredDialog.value = false
        viewModelScope.launch {
            AuthManager.logoutStrava()
            handleStravaSignIn()
        }
    }

    fun onCancelStravaReAuth() {
        _stravaSessionExpiredDialog.value = false
        // Declining re-auth logs out with false and also switches the overlay data source to NONE.
        viewModelScope.launch {
            AuthManager.logoutStrava(false)
            updateOverlaySettings(ActivityDataSource.NONE)
        }
    }

    override fun sharedScreenClosed() {
        controller.enableDoubleClick = true
        controller.enableKeyboardClick = true
    }

    enum class MenuOption {
        IMPORT,
        METRICS_OVERLAY,
        TRAMLINE_OVERLAY,
        EXPORT_SETTINGS,
        EXPORT_VIDEO;

        /**
         * Each menu option maps to its label string and its icon.
         */
        val resource: Pair<StringResource, DrawableResource>
            get() = when (this) {
                IMPORT -> Pair(Res.string.import_video, Res.drawable.ic_import_video)
                METRICS_OVERLAY -> Pair(Res.string.metrics_overlay, Res.drawable.ic_metrics_overlay)
                TRAMLINE_OVERLAY -> Pair(Res.string.tramline_overlay, Res.drawable.ic_tramline_overlay)
                EXPORT_SETTINGS -> Pair(Res.string.export_settings, Res.drawable.ic_export_settings)
                EXPORT_VIDEO -> Pair(Res.string.export_video, Res.drawable.ic_export_video)
            }
    }
}
