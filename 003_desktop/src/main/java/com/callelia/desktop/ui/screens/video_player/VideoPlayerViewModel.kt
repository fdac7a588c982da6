/*
 * Drives the video player screen: it holds the current video and its list, and exposes read-only
 * StateFlows for player support, blank output, device unplugging, delete prompts, file copying and
 * UpRide export progress. Construction starts the unsupported-video and device-disconnect
 * observers, a conflated scrub consumer, and memory profiling fed by VLC playback stats, all on a
 * Main-dispatched scope. Sharing pauses playback, turns off double-click and keyboard input on the
 * controller, and pushes a ShareVideo component onto the main router; the listener callback
 * `sharedScreenClosed` turns that input back on. UpRide export trims the current video into a
 * temporary MP4 on the IO dispatcher, reports progress, then opens the share screen for the
 * trimmed file.
 */
package com.callelia.desktop.ui.screens.video_player

import com.alphicc.brick.Component
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.DeviceIOManager
import com.callelia.desktop.managers.IOPriority
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.device.Device
import com.callelia.desktop.models.share.ShareOption
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.router as mainRouter
import com.callelia.desktop.ui.screens.Screen
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.ui.screens.devices.list.DevicesViewModel
import com.callelia.desktop.ui.screens.footage.FootageType
import com.callelia.desktop.ui.screens.share.ShareVideoViewModel
import com.callelia.desktop.ui.screens.share.ShareVideoViewModelListener
import com.callelia.desktop.ui.screens.video_player.component.ComponentPlayerRenderer
import com.callelia.desktop.ui.screens.video_player.vlcj.VlcComponentPlayerController
import com.callelia.desktop.ui.screens.video_player.vlcj.VlcVideoPlayerController
import com.callelia.desktop.utils.DevicePathMatcher
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.MemoryProfiler
import com.callelia.desktop.utils.compose.CopyFileState
import com.callelia.desktop.utils.extensions.openFolder
import com.callelia.desktop.utils.win.HEVC
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The optional callbacks let the caller react to player events without holding a reference to this
 * class; `onVideoChanged` fires from the `video` setter.
 */
class VideoPlayerViewModel(
    private val router: TreeRouter,
    video: Video,
    videos: List<Video>,
    val footageType: FootageType,
    private val onIncidentViewed: ((Video) -> Unit)? = null,
    private val onVideoDeleted: ((Video) -> Unit)? = null,
    private val onVideoChanged: ((Video) -> Unit)? = null,
    private val onPlayerClosed: (() -> Unit)? = null,
    /** If true, the player starts in the trimming menu and does not auto-play. */
    internal val startInTrimmingMenu: Boolean = false
) : ShareVideoViewModelListener {

    /**
     * The setter calls `onVideoChanged` on every assignment after construction, even when the same
     * video is assigned again; the constructor's initial value is stored without calling it.
     */
    var video: Video = video
        private set(value) {
            field = value
            onVideoChanged?.invoke(value)
        }

    /**
     * Only code in this class can replace the list, so callers see it as read-only.
     */
    var videos: List<Video> = videos
        private set

    private val _copyFileState = MutableStateFlow(CopyFileState())
    val copyFileState: StateFlow<CopyFileState> = _copyFileState

    /**
     * The VLC implementation is required because `shareVideo` casts the controller to
     * `VlcComponentPlayerController`, and the memory profiler reads VLC stats from it; another
     * renderer would throw ClassCastException when sharing. The video-info overlay starts from the
     * saved toggle state.
     */
    val controller: ComponentPlayerRenderer = VlcComponentPlayerController().apply {
        state.value.setVideoInfoShow(savedToggleVideoInfoState)
    }

    private val _isVideoUnsupported = MutableStateFlow(false)
    val isVideoUnsupported: StateFlow<Boolean> = _isVideoUnsupported

    private val _isPlayerBlank = MutableStateFlow(false)
    val isPlayerBlank: StateFlow<Boolean> = _isPlayerBlank

    private val _showDeviceUnpluggedDialog = MutableStateFlow(false)
    val showDeviceUnpluggedDialog: StateFlow<Boolean> = _showDeviceUnpluggedDialog

    private val _showDeleteConfirm = MutableStateFlow(false)
    val showDeleteConfirm: StateFlow<Boolean> = _showDeleteConfirm

    private val _deleteErrorMessage = MutableStateFlow<String?>(null)
    val deleteErrorMessage: StateFlow<String?> = _deleteErrorMessage

    /**
     * Coroutines launched here run on the UI thread unless they switch context, and they keep
     * running until this scope is cancelled.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main)

    /**
     * True while this video's device mount has been raised to CRITICAL I/O priority.
     * Lowered again in [onDestroy].
     */
    private var priorityRaised = false

    /**
     * Conflated, so only the newest scrub position waits for the consumer. If 1000, 2000 and 3000
     * are sent before it runs, it sees only 3000, and rapid drags don't queue up stale seeks.
     */
    private val scrubChannel = Channel<Long>(
        capacity = Channel.CONFLATED
    )

    /**
     * This block must stay below `controller`, `viewModelScope` and `scrubChannel`, because
     * property initializers and init blocks run in declaration order.
     */
    init {
        observeUnsupportedVideo()
        observeDeviceDisconnects()
        startScrubChannelConsumer()
        // The profiler lambda returns null whenever the player is not the VLC controller, so it
        // then has no stats to sample.
        MemoryProfiler.start("video-player") {
            (controller.player as? VlcVideoPlayerController)?.playbackStats()
        }
    }

    /**
     * `collect` never finishes on its own, so this collector lives as long as `viewModelScope` and
     * reacts to every disconnect event.
     */
    private fun observeDeviceDisconnects() {
        viewModelScope.launch {
            // Listen to global device disconnection events
            DevicesViewModel.DeviceDisconnectedEvent.events.collect { disconnectedDevice ->
                // Check if this is the device that's currently playing a video
                if (isCurrentVideoFromDevice(disconnectedDevice)) {
                    // This runs on the Main dispatcher because the collector was launched in
                    // `viewModelScope`.
                    stopPlaybackDueToDeviceUnplugged()
                }
            }
        }
    }

    /**
     * Check if the currently playing video is from the disconnected device.
     * Compares normalized mount paths.
     */
    private fun isCurrentVideoFromDevice(disconnectedDevice: Device): Boolean {
        // A video path with no recognizable content root counts as not belonging to any device, so
        // unplugging never stops it. Both mounts go through the same normalization before the
        // equality check.
        val contentRoot = DevicePathMatcher.contentRootFromVideoPath(video.filePath) ?: return false
        val videoMount = DevicePathMatcher.normalizeMount(contentRoot)
        val deviceMount = DevicePathMatcher.normalizeMount(disconnectedDevice.path)
        return videoMount == deviceMount
    }

    // Video Share
    fun shareVideo(option: ShareOption) {
        (controller as VlcComponentPlayerController).pause()
        // Any option other than YOUTUBE or UP_RIDE only pauses playback and opens nothing.
        if (option == ShareOption.YOUTUBE) {
            if (AuthManager.isYoutubeLoggedIn()) {
                showShareVideo(option)
            } else {
                // Sign-in runs in a fresh IO scope outside `viewModelScope`, so it is not
                // cancelled with this view model. On success, `showShareVideo` is called from that
                // IO thread. On failure, the player stays paused and no screen opens.
                CoroutineScope(Dispatchers.IO).launch {
                    val isSuccessfulSignIn = AuthManager.launchSignInWithYouTube()
                    if (isSuccessfulSignIn) {
                        showShareVideo(option)
                    }
                }
            }
        } else if (option == ShareOption.UP_RIDE) {
            showShareVideo(option)
        }
    }

    private fun showShareVideo(option: ShareOption) {
        // Player shortcuts are off while the share overlay is shown, so clicks and keys typed in
        // it don't also control playback; `sharedScreenClosed` restores them.
        controller.setEnableDoubleClick(false)
        controller.setEnableKeyboardClick(false)
        // The block expects a TreeRouter argument and reads `video` when it runs, so it shares
        // whatever video is current at that moment. The lifecycle hook destroys the
        // ShareVideoViewModel. Any other argument type throws IllegalArgumentException.
        val shareVideoScreen = Component(
            name = "ShareVideo",
            block = { _, arg ->
                when (val param = arg.rawData) {
                    is TreeRouter -> {
                        ShareVideoViewModel(
                            router = param,
                            video = video,
                            shareOption = option,
                            viewModelListener = this
                        )
                    }

                    else -> throw IllegalArgumentException("Argument type incorrect")
                }
            },
            lifecycle = { arg ->
                when (val param = arg.rawData) {
                    is ShareVideoViewModel -> param.onDestroy()
                    else -> throw IllegalArgumentException("Argument type incorrect")
                }
            },
            ui = { _, _, _ ->
                ShareVideoScreen()
            }
        )
        // The main router is passed both as the parent and as the argument, which is what makes
        // the `is TreeRouter` branch above match.
        mainRouter.addChild(shareVideoScreen, mainRouter)
        AnalyticsManager.trackEvent(
            event = AnalyticEvent.SHARE_VIDEO,
            hashMapOf("shareOption" to option.name, "shareSource" to "videoPlayer")
        )
    }

    /**
     * Called when the share screen closes; it undoes the input blocking done before the screen
     * opened.
     */
    override fun sharedScreenClosed() {
        controller.setEnableDoubleClick(true)
        controller.setEnableKeyboardClick(true)
    }

    // UpRide export
    data class UpRideExportUiState(
        val showDialog: Boolean = false,
        val progress: Double = 0.0,
        val title: String = "Exporting to UpRide",
        val message: String = "",
        val isError: Boolean = false,
    )

    private val _upRideExportState = MutableStateFlow(UpRideExportUiState())
    val upRideExportState: StateFlow<UpRideExportUiState> = _upRideExportState

    /**
     * Internal so that code outside this class in the module can store the running export process
     * here, which lets `cancelUpRideExport` destroy it.
     */
    internal var upRideExportProcess: Process? = null
    private var upRideExportJob: Job? = null

    /**
     * Each step has its own try, so a failure cancelling the job still lets the process be
     * destroyed. The state is then reset to a hidden dialog with default values.
     */
    fun cancelUpRideExport() {
        try {
            upRideExportJob?.cancel()
            upRideExportJob = null
        } catch (_: Exception) {
        }
        try {
            upRideExportProcess?.destroy()
            upRideExportProcess = null
        } catch (_: Exception) {
        }
        _upRideExportState.value = UpRideExportUiState(showDialog = false)
    }

    /**
     * Any earlier export job is cancelled first, so only one export updates the state at a time.
     */
    fun uploadTrimmedToUpRide(trimmingStartMs: Long, trimmingEndMs: Long) {
        upRideExportJob?.cancel()
        upRideExportJob = viewModelScope.launch {
            try {
                controller.player.pause()

                // Bounds are clamped to the clip. With a 60000 ms duration, start -500 and end
                // 90000 become 0 and 60000. Start 30000 with end 10000 gives end 30000, a
                // zero-length range. A negative duration makes every bound 0.
                val total = controller.player.state.value.duration.coerceAtLeast(0L)
                val start = trimmingStartMs.coerceIn(0L, total)
                val end = trimmingEndMs.coerceIn(start, total)

                // The millisecond timestamp in the name keeps repeated exports from overwriting
                // each other's output.
                val out = FileUtils.tempVideoExportFolder
                    .resolve("upride_trim_${System.currentTimeMillis()}.mp4")

                _upRideExportState.value = UpRideExportUiState(
                    showDialog = true,
                    progress = 0.0,
                    message = "Preparing export…",
                    isError = false,
                )

                // The progress callback runs on the IO dispatcher. Writing the StateFlow from
                // there is allowed, and values are clamped to the range 0.0 to 1.0.
                val exporter = exportTrimOnlyForUpRide(
                    inputVideo = video,
                    outputPath = out.absolutePath,
                    startMs = start,
                    endMs = end,
                ) { p ->
                    _upRideExportState.value = _upRideExportState.value.copy(
                        progress = p.coerceIn(0.0, 1.0),
                        message = "Exporting…",
                        isError = false,
                    )
                }

                // A false result shows the error for 500 ms, then hides the dialog without opening
                // the share screen.
                if (!exporter) {
                    _upRideExportState.value =
                        _upRideExportState.value.copy(message = "Export failed", isError = true)
                    delay(500)
                    _upRideExportState.value = _upRideExportState.value.copy(showDialog = false)
                    return@launch
                }

                _upRideExportState.value =
                    _upRideExportState.value.copy(progress = 1.0, message = "Finalizing…", isError = false)

                // On success, the dialog hides and the share screen opens for the trimmed file,
                // not the original. Unreadable output shows an error for 500 ms and falls through
                // to the hide below.
                val trimmedVideo = Video.getVideoFromFile(out)
                if (trimmedVideo == null) {
                    _upRideExportState.value =
                        _upRideExportState.value.copy(
                            message = "Export failed (output unreadable)",
                            isError = true,
                        )
                    delay(500)
                } else {
                    _upRideExportState.value = _upRideExportState.value.copy(showDialog = false)
                    showShareVideoForVideo(ShareOption.UP_RIDE, trimmedVideo)
                    return@launch
                }

                _upRideExportState.value = _upRideExportState.value.copy(showDialog = false)
            } catch (e: CancellationException) {
                _upRideExportState.value = UpRideExportUiState(showDialog = false)
            } catch (e: IOException) {
                _upRideExportState.value = _upRideExportState.value.copy(
                    message = e.message ?: "Export failed",
                    isError = true,
                )
                delay(500)
                _upRideExportState.value = _upRideExportState.value.copy(showDialog = false)
            }
        }
    }

    /**
     * The blocking trim runs on the IO dispatcher, and its Boolean result is returned to the
     * Main-thread caller.
     */
    private suspend fun exportTrimOnlyForUpRide(
        inputVideo: Video,
        outputPath: String,
        startMs: Long,
        endMs: Long,
        onProgress: (Double) -> Unit,
    ): Boolean = withContext(Dispatchers.IO) {
        trimOnlyExport(
            outputVideoPath = outputPath,
            video = inputVideo,
            startMs = startMs,
            endMs = endMs,
            viewModel = this@VideoPlayerViewModel,
            onProgressReceived = onProgress
        )
    }

    /**
     * Same flow as `showShareVideo`, but it shares the given video, such as a freshly trimmed
     * export, instead of the current one.
     */
    private fun showShareVideoForVideo(option: ShareOption, videoToShare: Video) {
        controller.setEnableDoubleClick(false)
        controller.setEnableKeyboardClick(false)

        val shareVideoScreen = Component(
            name = "ShareVideo",
            block = { _, arg ->
                when (val param = arg.rawData) {
                    is TreeRouter -> {
                        ShareVideoViewModel(
                            router = param,
                            video = videoToShare,
                            shareOption = option,
                            viewModelListener = this
                        )
                    }

                    else -> throw IllegalArgumentException("Argument type incorrect")
                }
            },
            lifecycle = { arg ->
                when (val param = arg.rawData) {
                    is ShareVideoViewModel -> param.onDestroy()
                    else -> throw IllegalArgumentException("Argument type incorrect")
                }
            },
            ui = { _, _, _ ->
                ShareVideoScreen()
            }
        )
        mainRouter.addChild(shareVideoScreen, mainRouter)
        AnalyticsManager.trackEvent(
            event = AnalyticEvent.SHARE_VIDEO,
            hashMapOf("shareOption" to option.name, "shareSource" to "videoPlayer")
        )
    }

    /**
     * Carries the constructor's arguments between screens; it has no `footageType`, so that value
     * must come from elsewhere when the view model is built.
     */
    class VideoScreenParams(
        val router: TreeRouter,
        val video: Video,
        val videos: List<Video>,
        val onIncidentViewed: ((Video) -> Unit)? = null,
        val onVideoDeleted: ((Video) -> Unit)? = null,
        val onVideoChanged: ((Video) -> Unit)? = null,
        val onPlayerClosed: (() -> Unit)? = null,
        /** Start with the trim overlay open. */
        val startInTrimmingMenu: Boolean = false,
    )
}
