/*
 * Drives one video player screen: it builds a VLC-backed player controller, loads the current
 * video with an optional start position before its incident mark, and exposes StateFlows that the
 * UI observes for dialogs, copy progress and UpRide export. A conflated channel read by a
 * Main-dispatcher coroutine turns rapid scrub positions into throttled seeks. Device disconnect
 * events and missing files blank the player and show an unplugged dialog, while load raises and
 * onDestroy lowers the device mount's I/O priority. Navigation and deletion reassign the current
 * video and reload it through playNewVideo, and sharing opens a screen on the app router.
 * onDestroy must be called to cancel the coroutine scope and dispose the player.
 */
package com.callelia.desktop.ui.screens.video_player

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.DeviceIOManager
import com.callelia.desktop.managers.IOPriority
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.share.ShareOption
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.router as mainRouter
import com.callelia.desktop.ui.screens.Screen
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.ui.screens.footage.FootageType
import com.callelia.desktop.ui.screens.share.ShareVideoViewModel
import com.callelia.desktop.ui.screens.share.ShareVideoViewModelListener
import com.callelia.desktop.ui.screens.video_player.component.ComponentPlayerRenderer
import com.callelia.desktop.ui.screens.video_player.vlcj.VlcComponentPlayerController
import com.callelia.desktop.ui.screens.video_player.vlcj.VlcVideoPlayerController
import com.callelia.desktop.utils.DevicePathMatcher
import com.callelia.desktop.ui.screens.devices.list.DevicesViewModel
import com.callelia.desktop.models.device.Device
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.MemoryProfiler
import com.callelia.desktop.utils.compose.CopyFileState
import com.callelia.desktop.utils.compose.trimOnlyExport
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

const val S_TO_MS_LONG = 1_000L
/**
 * Fifteen seconds in milliseconds; load subtracts it from the incident mark so playback opens
 * before the incident.
 */
const val START_TIME = 15 * S_TO_MS_LONG
const val LEN_OF_ARRAY = 50L
const val INCIDENT_SEEK_DELAY_MS = 50L
const val SECONDS = 60
const val SHORT_DELAY_MS = 25L
const val LONG_DELAY_MS = 500L
const val PERCENTAGE_VAL = 100.0

// Scrub lag thresholds and drain durations
private const val SCRUB_LAG_MID_MS = 500L
private const val SCRUB_LAG_HIGH_MS = 1200L
/**
 * Drain waits are the timeout, in ms, that the scrub consumer allows for a newer position before
 * it ends a burst of coalesced seeks.
 */
private const val SCRUB_DRAIN_MS_MIN = 150L
private const val SCRUB_DRAIN_MS_MID = 200L
private const val SCRUB_DRAIN_MS_MAX = 350L

/**
 * video and videos give the starting item and the ordered list that navigation walks by index; the
 * optional callbacks report incident views, deletions, every change of the current video and
 * closing.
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
     * The initializer assigns the backing field directly, so the constructor value does not fire
     * onVideoChanged; every later assignment, from navigation or delete, does.
     */
    var video: Video = video
        private set(value) {
            field = value
            onVideoChanged?.invoke(value)
        }

    /**
     * Replaced with a filtered copy on delete rather than mutated; index lookups rely on indexOf
     * and therefore on Video equality.
     */
    var videos: List<Video> = videos
        private set

    /**
     * This flow keeps the same CopyFileState instance in this class; copying is driven through its
     * startCopy, cancelCopy and reset methods.
     */
    private val _copyFileState = MutableStateFlow(CopyFileState())
    val copyFileState: StateFlow<CopyFileState> = _copyFileState

    /**
     * Always a VlcComponentPlayerController, which load depends on when it casts back to call that
     * class's load; the video-info toggle is seeded from the saved toggle state at construction.
     */
    val controller: ComponentPlayerRenderer = VlcComponentPlayerController().apply {
        state.value.isVideoInfoShow = savedToggleVideoInfoState
    }

    /**
     * Set only by observeUnsupportedVideo and cleared only by the two codec dialog handlers.
     */
    private val _isVideoUnsupported = MutableStateFlow(false)
    val isVideoUnsupported: StateFlow<Boolean> = _isVideoUnsupported

    /**
     * While true, load returns early, so the player stays blank until playNewVideo clears it.
     */
    private val _isPlayerBlank = MutableStateFlow(false)
    val isPlayerBlank: StateFlow<Boolean> = _isPlayerBlank

    private val _showDeviceUnpluggedDialog = MutableStateFlow(false)
    val showDeviceUnpluggedDialog: StateFlow<Boolean> = _showDeviceUnpluggedDialog

    private val _showDeleteConfirm = MutableStateFlow(false)
    val showDeleteConfirm: StateFlow<Boolean> = _showDeleteConfirm

    private val _deleteErrorMessage = MutableStateFlow<String?>(null)
    val deleteErrorMessage: StateFlow<String?> = _deleteErrorMessage

    /**
     * Main-dispatcher scope that owns the scrub consumer, both observers, the post-load seek and
     * the UpRide export; onDestroy cancels it. The YouTube sign-in in shareVideo runs in its own
     * IO scope outside this one.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main)

    /**
     * True while this video's device mount has been raised to CRITICAL I/O priority.
     * Lowered again in [onDestroy].
     */
    private var priorityRaised = false

    /**
     * Returns null for saved videos or when no content root can be derived from the current file
     * path, so raising and lowering priority are skipped in those cases.
     */
    private fun deviceMountPath(): String? {
        if (footageType == FootageType.SAVED_VIDEOS) return null
        val contentRoot = DevicePathMatcher.contentRootFromVideoPath(video.filePath)
            ?: return null
        return DevicePathMatcher.normalizeMount(contentRoot)
    }

    /**
     * A conflated channel holds at most one unread position and each send replaces it, so trySend
     * does not fail for lack of space.
     */
    private val scrubChannel = Channel<Long>(
        capacity = Channel.CONFLATED
    )

    /**
     * The observers and the scrub consumer start on the Main scope before the profiler; the
     * profiler's sampler yields playback stats only when the controller's player is a
     * VlcVideoPlayerController, otherwise null.
     */
    init {
        observeUnsupportedVideo()
        observeDeviceDisconnects()
        startScrubChannelConsumer()
        MemoryProfiler.start("video-player") {
            (controller.player as? VlcVideoPlayerController)?.playbackStats()
        }
    }

    /**
     * Lowers priority for the mount of whatever video is current at this moment, cancels the scope
     * so the consumer and observers stop, disposes the player and only then reports closing.
     */
    fun onDestroy() {
        MemoryProfiler.stop()
        if (priorityRaised) {
            deviceMountPath()?.let { DeviceIOManager.lowerPriority(it, IOPriority.CRITICAL) }
            priorityRaised = false
        }
        viewModelScope.cancel()  // Cancel ALL coroutines on player close
        controller.player.dispose()
        onPlayerClosed?.invoke()
    }

    private fun startScrubChannelConsumer() {
        viewModelScope.launch {
            // Throttle is lag-adaptive: far seeks stretch the wait between coalesced
            // pulls, close seeks stay snappy.
            var gap = SCRUB_DRAIN_MS_MIN
            while (isActive) {
                // Suspends until a position arrives; the first position of a burst is sought at
                // once with no throttle.
                val target = scrubChannel.receive()
                controller.player.seekTo(target, force = false)
                // Coalesce the pulls that queued meanwhile.
                // Each consumed pull's own lag re-tunes the next wait, so the throttle
                // adapts as seek distance changes mid-stream.
                while (isActive) {
                    // Ends the burst when no newer position arrives within gap ms, because
                    // withTimeoutOrNull yields null on timeout.
                    val next = withTimeoutOrNull(gap) { scrubChannel.receive() } ?: break
                    controller.player.seekTo(next, force = false)
                    // Lag is the distance between the requested position and the timestamp the
                    // player reports right after the seek call; for example next 10000 with
                    // timestamp 9200 gives 800, which selects the 200 ms wait.
                    val lag = abs(next - controller.player.state.value.timestamp)
                    gap = when {
                        lag < SCRUB_LAG_MID_MS -> SCRUB_DRAIN_MS_MIN
                        lag < SCRUB_LAG_HIGH_MS -> SCRUB_DRAIN_MS_MID
                        else -> SCRUB_DRAIN_MS_MAX
                    }
                }
                // Each new burst starts with the shortest wait, whatever the previous burst ended
                // with.
                gap = SCRUB_DRAIN_MS_MIN
            }
        }
    }

    /**
     * Queues a scrub position; the consumer coalesces rapid updates and seeks
     * to the newest one.
     */
    fun seekFromScrub(positionMs: Long) {
        scrubChannel.trySend(positionMs) // conflated: newest position always wins
    }

    /**
     * Copies only true values, so a later false from the player does not clear the flag.
     */
    private fun observeUnsupportedVideo() {
        viewModelScope.launch {
            controller.player.unsupportedVideoState
                .collect { isUnsupported ->
                    if (isUnsupported) {
                        _isVideoUnsupported.value = true
                    }
                }
        }
    }

    /**
     * Every disconnect event is compared with the current video's mount; a match blanks the player
     * and raises the unplugged dialog.
     */
    private fun observeDeviceDisconnects() {
        viewModelScope.launch {
            // Listen to global device disconnection events
            DevicesViewModel.DeviceDisconnectedEvent.events.collect { disconnectedDevice ->
                // Check if this is the device that's currently playing a video
                if (isCurrentVideoFromDevice(disconnectedDevice)) {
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
        // A path that yields no content root never matches, so a disconnect does not stop such a
        // video.
        val contentRoot = DevicePathMatcher.contentRootFromVideoPath(video.filePath) ?: return false
        val videoMount = DevicePathMatcher.normalizeMount(contentRoot)
        val deviceMount = DevicePathMatcher.normalizeMount(disconnectedDevice.path)
        // Both sides pass through the same normalizeMount call before the string comparison.
        return videoMount == deviceMount
    }

    /**
     * Stop video playback immediately when the source device is unplugged.
     */
    private fun stopPlaybackDueToDeviceUnplugged() {
        // A throwing pause is swallowed so the blank flag and dialog below are still set.
        try {
            controller.player.pause()
        } catch (_: Exception) {
            // Ignore
        }
        _isPlayerBlank.value = true
        _showDeviceUnpluggedDialog.value = true
    }

    /**
     * Dismissing the dialog also leaves the player screen through the tree router.
     */
    fun onDismissDeviceUnpluggedDialog() {
        _showDeviceUnpluggedDialog.value = false
        onBackClicked()
    }

    /**
     * Hides the prompt and leaves the player before starting the HEVC install script with a 300 ms
     * delay.
     */
    fun onConfirmDownloadCodec() {
        _isVideoUnsupported.value = false
        onBackClicked()
        HEVC.runInstallHEVCScript(delayMs = 300L)
    }

    fun onCancelDownloadCodec() {
        _isVideoUnsupported.value = false
        onBackClicked()
    }

    /**
     * Raises the mount to CRITICAL priority at most once per view model, even before the blank
     * check, then loads the current video unless the player is blank or the file is missing.
     */
    fun load(isFirstLoad: Boolean) {
        if (!priorityRaised) {
            deviceMountPath()?.let {
                DeviceIOManager.raisePriority(it, IOPriority.CRITICAL)
                priorityRaised = true
            }
        }
        // Don't reload if the player is blank after a device unplug
        if (_isPlayerBlank.value) return

        // Check if video file still exists before attempting to load
        val videoFile = File(video.filePath)
        // A missing file takes the same path as an unplugged device: the player blanks and the
        // dialog shows.
        if (!videoFile.exists()) {
            stopPlaybackDueToDeviceUnplugged()
            return
        }

        // Auto-play needs the autoPlayBack setting to be true; since && binds tighter than ||, it
        // then applies on the first load or when the player was already playing, e.g. navigating
        // while paused after the first load does not auto-play.
        val autoPlayAfter =
            controller.player.state.value.isPlaying && SettingsManager.settings.autoPlayBack == true
                    || SettingsManager.settings.autoPlayBack == true && isFirstLoad

        // Videos with an incident time start shortly before it.
        val shouldScrub = video.metadata.incidentMarkTime != null
        // Start 15s before the incident time.
        val clipWindowStart =
            video.metadata.incidentMarkTime?.let { maxOf(0L, it * S_TO_MS_LONG - START_TIME) } ?: 0L

        val autoPlay = if (startInTrimmingMenu) false else autoPlayAfter

        // Seeks to clipWindowStart, the incident mark taken as seconds, converted to ms, minus 15
        // s and floored at 0: a mark of 40 gives 25000 and a mark of 10 gives 0. Videos without a
        // mark get no seek.
        val onLoaded: () -> Unit = {
            viewModelScope.launch {
                if (shouldScrub) {
                    controller.player.seekTo(clipWindowStart, force = false)
                }
            }
        }

        (controller as VlcComponentPlayerController).load(video, autoPlay, onLoaded)
        // Runs on every load, including navigation, right after load is requested rather than
        // after it completes.
        notifyIncidentViewedIfNeeded()
    }

    /** Notifies that a locked, not yet reviewed video has been viewed. */
    private fun notifyIncidentViewedIfNeeded() {
        // isReviewed is compared with false, so a null value does not fire the callback.
        if (video.isLockedFile && video.metadata.isReviewed == false) {
            onIncidentViewed?.invoke(video)
        }
    }

    /**
     * DEVICE and SAVED_VIDEOS map to the screen to return to; any other footage type passes null.
     */
    fun editVideo() {
        // Preserve the current screen context (DEVICE vs SAVED_VIDEOS).
        val sourceScreen: Screen? = when (footageType) {
            FootageType.DEVICE -> Screen.DEVICES
            FootageType.SAVED_VIDEOS -> Screen.SAVED_VIDEOS
            else -> null
        }
        Screens.editVideo(
            video = video,
            sourceScreen = sourceScreen,
        )
    }

    fun onBackClicked() {
        router.backChild()
    }

    /**
     * Returns -1 when the current video is not in the list; canGoBack and canGoForward both return
     * false then.
     */
    fun getCurrentIndex(): Int {
        return videos.indexOf(video)
    }

    // Copy file
    fun onCopyVideoClicked() {
        AppFileLogger.log("Running copy from video player")
        // Destination is the export location setting joined to the video's name with a forward
        // slash.
        val destination =
            SettingsManager.settings.exportLocation + "/" + video.name
        _copyFileState.value.startCopy(
            video.filePath,
            destination
        )
    }

    fun onCancelVideoCopy() {
        _copyFileState.value.cancelCopy()
    }

    fun onOpenCopiedVideo() {
        // Passes the destination recorded in the copy state to openFolder.
        val destination = _copyFileState.value.state.destination
        openFolder(destination)
    }

    fun onCloseCopiedVideo() {
        _copyFileState.value.reset()
    }

    // Navigation
    fun forwardVideo() {
        // playNewVideo runs even without a next video, in which case the current video is loaded
        // again; backwardVideo does the same at the start of the list.
        if (canGoForward()) {
            video = videos[getCurrentIndex() + 1]
        }
        playNewVideo()
    }

    fun backwardVideo() {
        if (canGoBack()) {
            video = videos[getCurrentIndex() - 1]
        }
        playNewVideo()
    }

    fun canGoBack(): Boolean {
        val currentIndex = getCurrentIndex()
        return currentIndex > 0
    }

    fun canGoForward(): Boolean {
        val currentIndex = getCurrentIndex()
        // lastIndex is size minus 1, so with 3 videos forward is allowed only from indices 0 and
        // 1; an empty list gives the empty range 0..<-1.
        return currentIndex in 0..<videos.lastIndex
    }

    /**
     * Clears both unplugged flags first, because load returns early while the player is blank.
     */
    private fun playNewVideo() {
        // Clear blank state when switching to a new video
        _isPlayerBlank.value = false
        _showDeviceUnpluggedDialog.value = false
        load(false)
    }

    // Delete
    fun onDeleteClicked() {
        // With askToDelete off, the file is deleted without a confirmation dialog.
        if (SettingsManager.settings.askToDelete) {
            _showDeleteConfirm.value = true
        } else {
            performDelete()
        }
    }

    fun onConfirmDelete() {
        _showDeleteConfirm.value = false
        performDelete()
    }

    fun onCancelDelete() {
        _showDeleteConfirm.value = false
    }

    fun onDismissDeleteError() {
        _deleteErrorMessage.value = null
    }

    /**
     * Picks the neighbour before the list shrinks: the next item if one exists, else the previous,
     * else null. Deleting index 2 of 3 moves to index 1; deleting the only video leaves the
     * screen.
     */
    private fun performDelete() {
        val deletedVideo = video
        val deletedPath = deletedVideo.filePath

        // Determine next video to play before removing current from list
        val currentIndex = getCurrentIndex()
        val nextVideo = when {
            currentIndex in 0 until videos.lastIndex -> videos[currentIndex + 1]
            currentIndex > 0 -> videos[currentIndex - 1]
            else -> null
        }

        // Stop playback before deleting
        try {
            controller.player.pause()
        } catch (_: Exception) {
            // Ignore
        }

        // On IOException or SecurityException the message goes to the error dialog and the list
        // update, callback and navigation are skipped, leaving playback paused on the same video.
        try {
            FileUtils.deleteFile(deletedPath)
        } catch (e: IOException) {
            AppFileLogger.log("VideoPlayerViewModel performDelete failed: ${e.message}")
            _deleteErrorMessage.value = e.message
            return
        } catch (e: SecurityException) {
            AppFileLogger.log("VideoPlayerViewModel performDelete security: ${e.message}")
            _deleteErrorMessage.value = e.message
            return
        }

        // Remove from local list and notify callback
        videos = videos.filterNot { it.filePath == deletedPath }
        // The filter before this call drops every entry with the deleted path, not only the
        // current one.
        onVideoDeleted?.invoke(deletedVideo)

        // Navigate to next or back if no videos left
        if (nextVideo != null) {
            // Assigning video fires onVideoChanged before the neighbour loads.
            video = nextVideo
            playNewVideo()
        } else {
            onBackClicked()
        }
    }

    // Video Share
    fun shareVideo(option: ShareOption) {
        // Pauses first; only YOUTUBE and UP_RIDE open a share screen, any other option only
        // pauses.
        controller.player.pause()
        if (option == ShareOption.YOUTUBE) {
            if (AuthManager.isYoutubeLoggedIn()) {
                showShareVideo(option)
            } else {
                // On a successful sign-in the share screen is opened from this IO coroutine; a
                // failed sign-in leaves playback paused with no screen.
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
        showShareVideoForVideo(option, video)
    }

    /**
     * Re-enables the double-click and keyboard input that showShareVideoForVideo disabled while
     * the share screen was open.
     */
    override fun sharedScreenClosed() {
        controller.enableDoubleClick = true
        controller.enableKeyboardClick = true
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
     * Only cleared in this class; cancelUpRideExport destroys whatever process is stored here.
     */
    internal var upRideExportProcess: Process? = null
    private var upRideExportJob: Job? = null

    /**
     * Each step has its own try so a failure cancelling the job still lets the process be
     * destroyed; ends by resetting the dialog to the hidden default.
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
     * Any previous export job is cancelled before the new one is launched on the Main scope.
     */
    fun uploadTrimmedToUpRide(trimmingStartMs: Long, trimmingEndMs: Long) {
        upRideExportJob?.cancel()
        upRideExportJob = viewModelScope.launch {
            try {
                controller.player.pause()

                val total = controller.player.state.value.duration.coerceAtLeast(0L)
                // Clamps the trim to the reported duration: with duration 60000, start -500
                // becomes 0 and end 70000 becomes 60000; an end before start collapses to start,
                // and a negative duration is treated as 0.
                val start = trimmingStartMs.coerceIn(0L, total)
                val end = trimmingEndMs.coerceIn(start, total)

                // A millisecond timestamp in the name keeps each export in its own file in the
                // temp export folder.
                val out = FileUtils.tempVideoExportFolder
                    .resolve("upride_trim_${System.currentTimeMillis()}.mp4")

                _upRideExportState.value = UpRideExportUiState(
                    showDialog = true,
                    progress = 0.0,
                    message = "Preparing export…",
                    isError = false,
                )

                val exported = exportTrimOnlyForUpRide(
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

                // A failed export shows the error for 500 ms and then hides the dialog.
                if (!exported) {
                    _upRideExportState.value =
                        _upRideExportState.value.copy(message = "Export failed", isError = true)
                    delay(500)
                    _upRideExportState.value = _upRideExportState.value.copy(showDialog = false)
                    return@launch
                }

                _upRideExportState.value =
                    _upRideExportState.value.copy(progress = 1.0, message = "Finalizing…", isError = false)

                // The exported file is read back as a Video; only a readable result is handed to
                // the UpRide share screen, otherwise the error shows for 500 ms before the dialog
                // closes.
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
     * Runs trimOnlyExport on the IO dispatcher, passing this view model along, and returns its
     * success flag.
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
     * Disables double-click and keyboard input on the controller until sharedScreenClosed restores
     * them, adds the share screen to the app-level router rather than the tree router given to
     * this class, and records the share with its option and source.
     */
    private fun showShareVideoForVideo(option: ShareOption, videoToShare: Video) {
        controller.enableDoubleClick = false
        controller.enableKeyboardClick = false
        mainRouter.addChild(
            Screens.shareVideoScreen,
            ShareVideoViewModel.ShareVideoScreenParams(
                router = mainRouter,
                video = videoToShare,
                shareOption = option,
                viewModelListener = this
            )
        )
        AnalyticsManager.trackEvent(
            event = AnalyticEvent.SHARE_VIDEO,
            hashMapOf("shareOption" to option.name, "shareSource" to "videoPlayer")
        )
    }

    /**
     * Carries the constructor arguments other than footageType, with the same defaults.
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
