/*
 * Wraps a vlcj media player behind the VideoPlayerController interface and publishes playback and
 * trimming state as StateFlows that the UI reads. Construction picks one of two rendering paths
 * from Constants.VLC_DISPLAY_MODE: FRAME draws through a callback surface into
 * RenderCallbackAdapter, and any other mode embeds a platform player component. stateListener
 * turns vlcj events into state updates and pauses playback outside the preview trimming range. A
 * committed trim restarts the media with start-time and run-time options, so startTime is the
 * offset between the player's absolute time and the timestamp shown in state. Most calls rely on
 * the path and duration that load records.
 */
package com.callelia.desktop.ui.screens.video_player.vlcj

import com.callelia.desktop.Constants
import com.callelia.desktop.VLCDisplayMode
import com.callelia.desktop.WindowManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.video_player.controller.VideoPlayerController
import com.callelia.desktop.ui.screens.video_player.state.VideoPlayerState
import com.callelia.desktop.ui.screens.video_player.state.VideoPlayerTrimmingState
import com.callelia.desktop.utils.extensions.catch_
import com.callelia.desktop.utils.extensions.isMacOs
import com.callelia.desktop.utils.extensions.isWindows
import com.callelia.desktop.utils.extensions.millisecondsToVlcSeconds
import com.callelia.desktop.utils.extensions.openFolder
import com.callelia.desktop.utils.extensions.toFFMpegTimeStamp
import java.awt.Component
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.base.State
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.CallbackVideoSurface
import uk.co.caprica.vlcj.player.embedded.videosurface.VideoSurfaceAdapters

class VlcVideoPlayerController() : VideoPlayerController {

    /**
     * Assigned in both init branches; outside FRAME mode the player belongs to component, which
     * releases it in dispose.
     */
    var player: MediaPlayer
    /**
     * Only initialised outside FRAME mode, so reading it in FRAME mode throws
     * UninitializedPropertyAccessException; dispose reads it only in the non-FRAME branch.
     */
    lateinit var component: Component

    private val _state = MutableStateFlow(VideoPlayerState())
    override val state: StateFlow<VideoPlayerState> = _state.asStateFlow()

    private val _trimmingState = MutableStateFlow(VideoPlayerTrimmingState())
    override val trimmingState: StateFlow<VideoPlayerTrimmingState> = _trimmingState.asStateFlow()

    private val _unsupportedVideoState = MutableStateFlow(false)
    override val unsupportedVideoState: StateFlow<Boolean> = _unsupportedVideoState.asStateFlow()

    /**
     * Last loaded path. load compares against it to skip reloading the same file, and snapshots
     * and trim restarts reopen this file.
     */
    private var videoFilePath: String = ""
    /**
     * Absolute start in ms of the committed trim; player time equals state timestamp plus
     * startTime. After trimming(5000, 12000), a player time of 7000 shows as timestamp 2000.
     */
    private var startTime = 0L
    private var endTime = 0L
    /**
     * Cleared whenever new media is started and set by mediaPlayerReady; while false, seekTo stops
     * and restarts the player before setting its time.
     */
    private var isPlayerReady = false

    private val stateListener = object : MediaPlayerEventAdapter() {
        override fun mediaPlayerReady(mediaPlayer: MediaPlayer?) {
            println("mediaPlayerReady: $mediaPlayer")
            isPlayerReady = true
            // Reapplies the volume held in state to the newly ready player.
            setVolume(_state.value.volume)
        }

        override fun playing(mediaPlayer: MediaPlayer) {
            println("playing: $mediaPlayer")
            _state.update { it.copy(isPlaying = true) }
        }

        override fun paused(mediaPlayer: MediaPlayer) {
            println("paused: $mediaPlayer")
            _state.update { it.copy(isPlaying = false) }
        }

        override fun stopped(mediaPlayer: MediaPlayer) {
            println("stopped: $mediaPlayer")
            _state.update { it.copy(isPlaying = false) }
        }

        override fun finished(mediaPlayer: MediaPlayer) {
            println("finished: $mediaPlayer")
            // Jumps the timestamp to the end, so play's remaining-time check restarts from the
            // beginning.
            _state.update { it.copy(isPlaying = false, timestamp = _state.value.duration) }
        }

        override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) {
            // newTime is absolute player time; subtracting startTime gives the position inside the
            // committed trim.
            val timestamp = newTime - startTime
            _state.update { it.copy(timestamp = timestamp) }

            // Keep playback inside the preview trimming range
            if (_trimmingState.value.isTrimmingVideo) {
                // Preview bounds are compared with absolute time; startTrimmingVideo zeroes
                // startTime, so both scales match while trimming.
                if (newTime < _trimmingState.value.previewTrimmingStart) {
                    mediaPlayer.controls().pause()
                } else if (newTime >= _trimmingState.value.previewTrimmingEnd) {
                    mediaPlayer.controls().pause()
                }
            }
            println("timeChanged: $timestamp")
        }

    }

    /**
     * Only initialised in FRAME mode; load and rotateVideo touch it only in that mode.
     */
    lateinit var adapter: RenderCallbackAdapter
    private lateinit var videoSurface: CallbackVideoSurface
    private lateinit var mediaPlayerFactory: MediaPlayerFactory


    /**
     * Wall-clock time of the last seek sent to the player, used to throttle seekTo.
     */
    private var lastSeekTime = 0L

    init {
        if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
            adapter = RenderCallbackAdapter()
            // The adapter serves as both the buffer-format callback and the render callback for
            // the surface.
            videoSurface = CallbackVideoSurface(adapter,adapter, true, VideoSurfaceAdapters.getVideoSurfaceAdapter())
            mediaPlayerFactory = MediaPlayerFactory()
            player = mediaPlayerFactory.mediaPlayers().newEmbeddedMediaPlayer().apply {
                videoSurface().set(videoSurface)
                events()?.apply {
                    addMediaPlayerEventListener(stateListener)
                }
            }
        } else {
            component = initializeMediaPlayerComponent()
            player = mediaPlayer(component).apply {
                events()?.apply {
                    addMediaPlayerEventListener(stateListener)
                }
            }
        }
    }

    private fun initializeMediaPlayerComponent(): Component {
        // Every non-macOS platform gets the Windows component.
        return if (isMacOs()) MacMediaPlayerComponent()
        else WindowsMediaPlayerComponent()
    }

    private fun mediaPlayer(component: Component): EmbeddedMediaPlayer = when (component) {
        is MacMediaPlayerComponent -> component.mediaPlayer()
        is WindowsMediaPlayerComponent -> component.mediaPlayer()
        else -> throw IllegalStateException("mediaPlayer() can only be called on vlcj player components")
    }

    override fun load(video: Video, onLoadComplete: () -> Unit) {
        println("load: ${video.filePath}")
        // Reloading the same path is skipped, yet videoFilePath is still reassigned below.
        if (video.filePath != videoFilePath) {
            if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME){
                // Clears the adapter's stored aspect value before new media arrives.
                adapter.setAspectCloseEnough(null)
            }
            isPlayerReady = false
            // null when media() returns null. Only a true result fires onLoadComplete and updates
            // state, so a failed start leaves the old duration in place.
            val started = player.media()?.startPaused(video.filePath)
            if (started == true) {
                onLoadComplete()
                // Duration comes from the video's metadata, not from the player, and the preview
                // range resets to cover the whole clip.
                _state.update { it.copy(isBuffering = false, duration = video.metadata.durationInMillis) }
                _trimmingState.update { it.copy(
                    previewTrimmingStart = 0L,
                    previewTrimmingEnd = video.metadata.durationInMillis
                ) }
            }
        }
        videoFilePath = video.filePath
    }

    override fun play() {
        catch_ {
            val state = _state.value
            val trimmingState = _trimmingState.value
            // Despite the names, both values are in milliseconds.
            val leftSeconds = state.duration - state.timestamp
            val leftSecondsTrimming = trimmingState.previewTrimmingEnd - state.timestamp
            val isTrimming = trimmingState.isTrimmingVideo

            when {
                // With previewTrimmingEnd 10000 and timestamp 9700, 300 ≤ 500, so playback jumps
                // back to the preview start.
                isTrimming && leftSecondsTrimming <= 500L -> {
                    _state.update { it.copy(timestamp = trimmingState.previewTrimmingStart) }
                    player.controls().setTime(trimmingState.previewTrimmingStart)
                    restartPlayback(true)
                }
                // Because && binds before ||, this reads (!isTrimming && stopped) || leftSeconds
                // <= 500, so within 500 ms of the clip's end playback restarts from startTime even
                // while trimming.
                !isTrimming && player.status().state() == State.STOPPED || leftSeconds <= 500L -> {
                    _state.update { it.copy(timestamp = 0L) }
                    // startTime is the absolute start of the committed trim, which maps to
                    // timestamp 0.
                    player.controls().setTime(startTime)
                    restartPlayback(false)
                }
                else -> player.controls()?.play()
            }
        }
    }

    private fun restartPlayback(isTrimming: Boolean) {
        if (!isTrimming) {
            // Sends play 100 ms later and again 50 ms after that on the Main dispatcher, from a
            // new scope on each call.
            CoroutineScope(Dispatchers.Main).launch {
                delay(100)
                player.controls().play()
                delay(50)
                player.controls().play()
            }
        } else {
            player.controls()?.play()
        }
    }

    override fun pause() {
        // setPause(true) always pauses, whereas controls().pause() toggles.
        catch_ { player.controls().setPause(true)  }
    }

    override fun stop() {
        catch_ { player.controls().stop() }
    }

    override fun dispose() {
        catch_ {
            player.apply {
                // Playback is stopped and the listener removed before release, so no events reach
                // state after this point.
                controls().stop()
                events().removeMediaPlayerEventListener(stateListener)
                // FRAME mode releases the player and then its factory; the other modes release their
                // component, which releases the player it holds and its own factory.
                if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
                    release()
                    mediaPlayerFactory.release()
                } else when (val owner = component) {
                    is MacMediaPlayerComponent -> owner.release()
                    is WindowsMediaPlayerComponent -> owner.release()
                }
            }
        }
    }

    override fun seekTo(timestamp: Long, force: Boolean) {
        catch_ {

            // Preview bounds take precedence over the 0..duration clamp. While trimming with
            // previewTrimmingStart 2000, a request for 500 becomes 2000.
            var targetTime = timestamp
            if (_trimmingState.value.isTrimmingVideo && targetTime <= _trimmingState.value.previewTrimmingStart) {
                targetTime = _trimmingState.value.previewTrimmingStart
            } else if (_trimmingState.value.isTrimmingVideo && targetTime >= _trimmingState.value.previewTrimmingEnd) {
                targetTime = _trimmingState.value.previewTrimmingEnd
            } else if (targetTime <= 0) {
                targetTime = 0L
            } else if (targetTime > _state.value.duration) {
                targetTime = _state.value.duration
            }

            // State moves on every call, so the UI follows a drag even when the player seek is
            // throttled.
            _state.update { it.copy(timestamp = targetTime) }

            // Only seek the player once every 150 ms unless forced
            val now = System.currentTimeMillis()
            // Calls at 0, 100 and 160 ms send only the first and third to the player unless force
            // is set.
            if (now - lastSeekTime >= 150 || force) {
                lastSeekTime = now

                if (!isPlayerReady) {
                    player.controls().stop()
                    player.controls().start()
                }

                // Adds startTime back to turn the clip-relative target into absolute player time.
                player.controls()?.setTime(targetTime + startTime)
            }
        }
    }

    override fun setVolume(value: Float) {
        catch_ {
            // Maps 0..1 to 0..100 and clamps: 0.42 gives 42, 1.5 gives 100.
            player.audio().setVolume((value * 100).toInt().coerceIn(0..100))
            _state.update { it.copy(volume = value) }
        }
    }

    override fun setPlaybackSpeed(value: Double) {
        player.controls().setRate(value.toFloat())
    }

    override fun toggleSound() {
        // vlcj's mute() toggles mute; the state flow is not changed here.
        catch_ { player.audio().mute() }
    }

    override fun rewind(offset: Long) {
        // offset is in seconds: offset -10 at timestamp 4000 gives -6000, clamped to 0.
        var targetTime = state.value.timestamp + ( offset * 1000L)

        if (targetTime < 0) {
            targetTime = 0L
        } else if (targetTime > _state.value.duration) {
            targetTime = _state.value.duration
        }

        seekTo(targetTime, true)
    }

    override fun nextFrame(frame: Int) {
        // A fixed 30 fps is assumed whatever the video's rate, so one frame moves 33 ms (33.33
        // truncated).
        val fps = 30.0
        val frameDurationInSeconds = 1.0 / fps

        val currentTime = state.value.timestamp
        var targetTime = currentTime + ((frame * frameDurationInSeconds) * 1000L).toLong()

        if (targetTime < 0) {
            targetTime = 0L
        } else if (targetTime > _state.value.duration) {
            targetTime = _state.value.duration
        }

        seekTo(targetTime, true)
    }

    override fun takeSnapshot() {
        // Absolute time, so the file name reflects the position in the full source file.
        val currentTime = _state.value.timestamp + startTime
        toFFMpegTimeStamp(currentTime)
        // Colons and dots are replaced with underscores so the timestamp can sit in a file name.
        val currentTimeFormatted = toFFMpegTimeStamp(currentTime).replace(":", "_").replace(".", "_")
        val videoName = File(videoFilePath).nameWithoutExtension
        val imageName = "${videoName}_$currentTimeFormatted.jpg"
        val picturesFolder = SettingsManager.settings.exportLocation
        val picturesPath = if (isWindows()) "$picturesFolder\\$imageName"
        else "$picturesFolder/$imageName"
        player.controls()
        _state.update { it.copy(isSnapshotting = true) }
        // Saving runs on the IO dispatcher; isSnapshotting clears once save returns, then the
        // export folder opens.
        CoroutineScope(Dispatchers.IO).launch {
            player.snapshots().save(File(picturesPath))
            _state.update { it.copy(isSnapshotting = false) }
            openFolder(picturesPath)
        }
    }

    override fun toggleFullScreen() {
        val isFullScreen = !_state.value.isFullScreen
        _state.update { it.copy(isFullScreen = isFullScreen) }
        // Switching full screen also leaves trimming preview mode.
        _trimmingState.update { it.copy(isTrimmingVideo = false) }
        WindowManager.toggleFullScreen(isFullScreen)
    }

    /**
     * Clears timing and trim values in state; the trimming flow and videoFilePath are left as they
     * are.
     */
    override fun reset() {
        startTime = 0L
        endTime = 0L
        isPlayerReady = false
        _state.update { it.copy(
            timestamp = 0L,
            duration = 0L,
            trimmingStart = 0L,
            trimmingEnd = 0L,
        ) }
    }

    override fun confirmTrimmingVideo() {
        // Commits the current preview range as the trim.
        trimming(_trimmingState.value.previewTrimmingStart, _trimmingState.value.previewTrimmingEnd)
    }

    override fun startTrimmingVideo() {
        // An end of 0 means no preview range was set, so the whole duration is used.
        if (_trimmingState.value.previewTrimmingEnd == 0L)
            _trimmingState.update { it.copy(
                previewTrimmingEnd = _state.value.duration
            ) }

        isPlayerReady = false
        // Reopens the file at the committed trim start with no run-time, then zeroes startTime so
        // timestamps during the preview are absolute.
        val fromSeconds: String = millisecondsToVlcSeconds(startTime)
        player.media().start(videoFilePath, ":start-paused", ":start-time=${fromSeconds}")
        startTime = 0L
        endTime = 0L
        _trimmingState.update { it.copy(isTrimmingVideo = true) }
        _state.update { it.copy(
            timestamp = state.value.trimmingStart,
            duration = player.status().length()) }
    }

    override fun stopTrimmingVideo() {
        // With no committed trim it just pauses and leaves preview mode; otherwise it restores the
        // committed trim.
        if (state.value.trimmingStart <= 0L && state.value.trimmingEnd <= 0L) {
            pause()
            _trimmingState.update { it.copy(isTrimmingVideo = false) }
        } else {
            trimming(state.value.trimmingStart, state.value.trimmingEnd)
        }
    }

    override fun trimming(from: Long, to: Long) {
        isPlayerReady = false
        // from 5000 and to 12000 give duration 7000; both values are converted with
        // millisecondsToVlcSeconds for the media options.
        val duration = to - from
        startTime = from
        endTime = to
        player.controls().setTime(from)
        val fromSeconds: String =  millisecondsToVlcSeconds(from)
        val durationSeconds: String =  millisecondsToVlcSeconds(duration)
        // Restarting with start-time and run-time limits playback to the trim, and timestamps then
        // count from 0 within it.
        player.media().start(videoFilePath,
            ":start-paused",
            ":start-time=${fromSeconds}",
            ":run-time=${durationSeconds}"
        )
        _trimmingState.update { it.copy(isTrimmingVideo = false) }
        _state.update {
            it.copy(
                timestamp = 0L,
                duration = duration,
                trimmingStart = from,
                trimmingEnd = to
            ) }
    }

    override fun updatePreviewTrimming(from: Long, to: Long) {
        _trimmingState.update {
            it.copy(
                previewTrimmingStart = from,
                previewTrimmingEnd = to
            ) }
    }

    override fun rotateVideo() {
        if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
            // Only the frame adapter draws the rotation; the state flag below toggles in every
            // mode.
            adapter.setRotate(!adapter.isRotate)
        }
        _state.update { it.copy(isRotate = !it.isRotate) }
    }
}
