/*
 * Drives a vlcj media player behind the VideoPlayerController interface and publishes playback,
 * trimming and unsupported-video state through StateFlows that the UI observes. Construction
 * chooses between a callback video surface that renders through RenderCallbackAdapter and a
 * platform player component, and it attaches one event listener that copies VLC play, pause, stop,
 * finish and time events into the state. Commands such as play, seek and frame steps first write
 * an optimistic timestamp, then issue VLC calls and launch short Main-dispatcher coroutines that
 * wait, step frames or restore mute. State timestamps are relative to startTime, the offset of the
 * applied trim, so every VLC time is shifted by that value. dispose() sets isReleased, and after
 * that many commands and all time events return early.
 */
package com.callelia.desktop.ui.screens.video_player.vlcj

import com.callelia.desktop.AppFileLogger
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
import java.util.concurrent.atomic.AtomicLong
import java.util.prefs.Preferences

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.base.State
import uk.co.caprica.vlcj.player.component.CallbackMediaPlayerComponent
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.CallbackVideoSurface
import uk.co.caprica.vlcj.player.embedded.videosurface.VideoSurfaceAdapters

class VlcVideoPlayerController : VideoPlayerController {

    /**
     * Assigned in init in both display modes, so it is always initialised once construction
     * finishes.
     */
    lateinit var player: MediaPlayer
    /**
     * Initialised only when the display mode is not FRAME, and read only on that path.
     */
    lateinit var component: Component

    // Backing flows
    private val _state = MutableStateFlow(VideoPlayerState())
    /**
     * The timestamp and duration held here are relative to the applied trim, so they run from 0 to
     * the trim length rather than over the whole file.
     */
    override val state: StateFlow<VideoPlayerState> = _state.asStateFlow()

    private val _trimmingState = MutableStateFlow(VideoPlayerTrimmingState())
    override val trimmingState: StateFlow<VideoPlayerTrimmingState> = _trimmingState.asStateFlow()

    private val _unsupportedVideoState = MutableStateFlow(false)
    override val unsupportedVideoState: StateFlow<Boolean> = _unsupportedVideoState.asStateFlow()

    /**
     * Path of the last load; load() compares against it to skip reloading, and the trimming
     * methods restart the media from it.
     */
    private var videoFilePath = ""
    /**
     * Absolute file position, in ms, where the applied trim begins. It is added to every setTime
     * and subtracted from every VLC time, and it is 0 while no trim is applied and during trimming
     * mode.
     */
    private var startTime = 0L
    private var endTime = 0L
    /**
     * Wall-clock time of the last seekTo that reached VLC, used for its 150 ms throttle.
     */
    private var lastSeekTime = 0L
    /**
     * Set by the mediaPlayerReady event and cleared whenever new media is started; seekTo restarts
     * the player while it is false.
     */
    private var isPlayerReady = false

    // When true, play() near the end of the clip (or after stop) restarts from the clip start.
    var allowClipEdgeRestart = true

    // Set on dispose(); later commands and player events are ignored.
    @Volatile private var isReleased = false

    // Allows a pending post-seek frame decode to run; cleared by commands that supersede it.
    @Volatile private var pendingSeekFrameEnabled = false

    // Incremented on every new step/seek. seekAndDecodeTo captures this value and
    // only publishes its final timestamp if it hasn't changed.
    private val seekGeneration = AtomicLong(0L)
    /**
     * Delayed pause/unmute job from the Windows backward step; each new step cancels and replaces
     * it.
     */
    private var backStepRetryJob: Job? = null
    // The mute reading of the back step whose follow-up job is pending.
    private var backStepWasMuted = false

    // Suppress VLC play/pause state updates while doing internal stepBackward/frame-step
    // operations to avoid UI button flipping.
    @Volatile private var suppressPlayingStateUpdates = false
    
    // Cached FPS, reset on load()
    private var detectedFps: Double? = null

    /**
     * Initialised only in FRAME display mode, so every read is guarded by that mode check.
     */
    lateinit var adapter: RenderCallbackAdapter
    private lateinit var videoSurface: CallbackVideoSurface
    /**
     * Non-null only in FRAME mode; dispose() releases it together with the player.
     */
    private var mediaPlayerFactory: MediaPlayerFactory? = null

    /**
     * Single listener that copies VLC events into _state; it is added in init and removed in
     * dispose().
     */
    private val stateListener = object : MediaPlayerEventAdapter() {
        override fun mediaPlayerReady(mediaPlayer: MediaPlayer) {
            AppFileLogger.logVerbose("mediaPlayerReady")
            isPlayerReady = true
            // Applies the volume held in state to the newly ready media, so the level survives
            // loads and trim restarts.
            setVolume(state.value.volume)
        }

        override fun playing(mediaPlayer: MediaPlayer) {
            AppFileLogger.logVerbose("VLC player playing")
            // Internal play/pause cycles in stepBackwardTo set this flag, so the UI's isPlaying
            // does not flicker during a step. Stop and finish events are not suppressed.
            if (suppressPlayingStateUpdates) return
            _state.update { it.copy(isPlaying = true) }
        }

        override fun paused(mediaPlayer: MediaPlayer) {
            AppFileLogger.logVerbose("VLC player paused")
            if (suppressPlayingStateUpdates) return
            _state.update { it.copy(isPlaying = false) }
        }

        override fun stopped(mediaPlayer: MediaPlayer) {
            AppFileLogger.logVerbose("VLC player stopped")
            _state.update { it.copy(isPlaying = false) }
        }

        override fun finished(mediaPlayer: MediaPlayer) {
            AppFileLogger.logVerbose("VLC player finished")
            // Moves the timestamp to the end, so the next play() sees 0 ms left and restarts from
            // the clip start.
            _state.update { it.copy(isPlaying = false, timestamp = state.value.duration) }
        }

        override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) {
            if (isReleased) return   // ignore events after dispose()
            // Converts absolute VLC time to clip time; for example, a trim starting at 12000 and a
            // VLC time of 15000 give 3000.
            val timestamp = newTime - startTime
            _state.update { it.copy(timestamp = timestamp) }

            if (_trimmingState.value.isTrimmingVideo) {
                // Compares absolute VLC time with the preview bounds. This works because
                // startTrimmingVideo sets startTime to 0, which makes the preview values absolute
                // too.
                if (newTime < _trimmingState.value.previewTrimmingStart) {
                    // Video trimming: start point is reached
                    mediaPlayer.controls().pause()
                } else if (newTime >= _trimmingState.value.previewTrimmingEnd) {
                    // Video trimming: end point is reached
                    mediaPlayer.controls().pause()
                }
            }
        }
    }

    // Constructor
    init {
        // FRAME mode renders through a callback surface owned by this class; the other mode embeds
        // a platform AWT component that owns its own player.
        if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
            adapter = RenderCallbackAdapter()
            videoSurface = CallbackVideoSurface(
                adapter,
                adapter,
                true,
                VideoSurfaceAdapters.getVideoSurfaceAdapter(),
            )

            // Passes libVLC options per platform: on Windows, a hardware decoding option plus
            // options that stop late frames from being dropped or skipped; elsewhere, a
            // videotoolbox hardware decoding option.
            mediaPlayerFactory = if (isWindows()) {
                MediaPlayerFactory(
                    "--avcodec-hw=d3d11va",
                    "--no-drop-late-frames",
                    "--no-skip-frames",
                )
            } else {
                MediaPlayerFactory("--avcodec-hw=videotoolbox")
            }

            // The surface is attached before any media is started, so the first decoded frames
            // reach the adapter.
            player = mediaPlayerFactory!!.mediaPlayers().newEmbeddedMediaPlayer()
                .apply {
                    videoSurface().set(videoSurface)
                    events()?.addMediaPlayerEventListener(stateListener)
                }
        } else {
            component = initializeMediaPlayerComponent()
            player = mediaPlayer(component).apply {
                events()?.addMediaPlayerEventListener(stateListener)
            }
        }
    }
    /**
     * macOS gets the Mac component, and every other OS gets the Windows component.
     */
    private fun initializeMediaPlayerComponent(): Component = when {
        isMacOs() -> MacMediaPlayerComponent()
        else -> WindowsMediaPlayerComponent()
    }
    private fun mediaPlayer(playerComponent: Component): EmbeddedMediaPlayer {
        return when (playerComponent) {
            is MacMediaPlayerComponent -> playerComponent.mediaPlayer()
            is WindowsMediaPlayerComponent -> playerComponent.mediaPlayer()
            else -> error("mediaPlayer() can only be called on vlcj player components")
        }
    }

    /**
     * Outside trimming, play is sent twice on the Main dispatcher, 100 ms and then 50 more ms
     * after the call, so this method returns before playback resumes. In trimming mode, play is
     * sent at once.
     */
    private fun restartPlayback(isTrimming: Boolean) {
        if (isReleased) return
        if (!isTrimming) {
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
    /**
     * Written to the Java user preferences node that getSavedToggleVideoInfoState reads; sync()
     * pushes the value to the backing store immediately.
     */
    private fun saveToggleVideoInfoState(isVideoInfoShow: Boolean) {
        val preferences = Preferences.userRoot().node("VideoPlayerController")
        preferences.putBoolean("isVideoInfoShow", isVideoInfoShow)
        preferences.sync()
    }
    /**
     * Snapshot size with a 16:9 ratio taken from the rendered frame size. For 1920x1200, 1920/16*9
     * = 1080 ≤ 1200, giving 1920x1080. For 2560x1080, 1440 > 1080, so the width becomes 1080/9*16
     * = 1920, giving 1920x1080.
     */
    private fun convertTo16x9(originalWidth: Int, originalHeight: Int): Pair<Int, Int> {
        val targetHeightFromWidth = (originalWidth / 16.0 * 9.0).toInt()
        return if (targetHeightFromWidth <= originalHeight) {
            // Original is wider than 16:9; preserve width, adjust height
            // This may result in cropping top/bottom of the original video
            originalWidth to targetHeightFromWidth
        } else {
            // Original is taller than 16:9; preserve height, adjust width
            // This may result in cropping left/right of the original video
            val targetWidthFromHeight = (originalHeight / 9.0 * 16.0).toInt()
            targetWidthFromHeight to originalHeight
        }
    }

    // Controller interface impl
    override fun load(video: Video, autoPlay: Boolean, onLoadComplete: () -> Unit) {
        // Once the controller is released, the callback is not invoked either.
        if (isReleased) return
        AppFileLogger.logVerbose("VLC load: ${video.filePath}")
        // Reselecting the same file without autoPlay only fires the callback; with autoPlay the
        // file is restarted from 0.
        if (video.filePath == videoFilePath && !autoPlay) {
            onLoadComplete()
            return
        }
        // Clears the previous trim offset and per-file caches, so the new file's times and frame
        // rate are not skewed.
        startTime = 0L
        endTime = 0L
        pendingSeekFrameEnabled = false
        detectedFps = null
        if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
            adapter.isAspectCloseEnough = null
        }
        isPlayerReady = false
        // A null result from media() counts as not started, just like false.
        val isStarted = if (autoPlay) player.media()?.start(video.filePath)
                        else player.media()?.startPaused(video.filePath)
        val isSavedVideo = video.isSavedVideo
        // State and callback are updated only when VLC reports a successful start.
        if (isStarted == true) {
            onLoadComplete()
            _state.update {
                it.copy(
                    video = video,
                    isLoading = false,
                    timestamp = 0L,
                    duration = video.metadata.durationInMillis,
                    isSavedVideo = isSavedVideo,
                    trimmingStart = 0L,
                    trimmingEnd = 0L,
                )
            }

            // The preview range starts out covering the whole file.
            _trimmingState.update {
                it.copy(
                    previewTrimmingStart = 0L,
                    previewTrimmingEnd = video.metadata.durationInMillis,
                )
            }
        }
        // Recorded after the start attempt whatever its result.
        videoFilePath = video.filePath
    }

    override fun play() = catch_ {
        if (isReleased) return@catch_
        // Cancels any pending post-seek frame step, so it cannot nudge the player after playback
        // resumes.
        pendingSeekFrameEnabled = false
        val state = _state.value
        val trimmingState = _trimmingState.value
        // Both differences are in milliseconds. For example, a duration of 60000 and a timestamp
        // of 59700 leave 300, which is ≤ 500 and triggers the restart branch.
        val leftSeconds = state.duration - state.timestamp
        val leftSecondsTrimming = trimmingState.previewTrimmingEnd - state.timestamp
        val isTrimming = trimmingState.isTrimmingVideo
        when {
            // Within 500 ms of the preview end, playback jumps back to the preview start, which is
            // absolute because startTime is 0 in trimming mode.
            isTrimming && leftSecondsTrimming <= 500L -> {
                _state.update { it.copy(timestamp = trimmingState.previewTrimmingStart) }
                player.controls().setTime(trimmingState.previewTrimmingStart)
                restartPlayback(true)
            }

            // When the player is stopped or near the clip end, it restarts at clip time 0, which
            // is VLC time startTime.
            !isTrimming && allowClipEdgeRestart && (player.status().state() == State.STOPPED || leftSeconds <= 500L) -> {
                _state.update { it.copy(timestamp = 0L) }
                player.controls().setTime(startTime)
                restartPlayback(false)
            }

            else -> {
                player.controls()?.play()
            }
        }
    }

    override fun pause() = catch_ {
        if (isReleased) return@catch_
        // setPause(true) always pauses, unlike a toggle, so repeated calls are harmless.
        player.controls().setPause(true)
    }

    override fun stop() = catch_ {
        if (isReleased) return@catch_
        // A pending seek frame step must not run on stopped media.
        pendingSeekFrameEnabled = false
        player.controls().stop()
    }

    // Marks the controller released, detaches the listener and frees the VLC resources.
    override fun dispose() = catch_ {
        // Set first, so listener callbacks and coroutines still in flight see it and bail out.
        isReleased = true
        pendingSeekFrameEnabled = false
        // FRAME mode owns the player and factory, so both are stopped and released here. In the
        // other mode, the listener is removed and the component releases the player it owns.
        if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
            player.controls().stop()
            player.events().removeMediaPlayerEventListener(stateListener)
            player.release()
            mediaPlayerFactory?.release()
            mediaPlayerFactory = null
        } else {
            player.events().removeMediaPlayerEventListener(stateListener)
            (component as? CallbackMediaPlayerComponent)?.release()
            (component as? EmbeddedMediaPlayerComponent)?.release()
        }
    }

    /**
     * force bypasses the 150 ms throttle; startTrimmingVideo uses it for its initial jump.
     */
    override fun seekTo(timestamp: Long, force: Boolean) = catch_ {
        if (isReleased) return@catch_
        val targetTime = clampSeekTarget(timestamp)
        // The state is updated before the throttle check, so a dragged slider keeps moving even
        // when VLC is not asked to seek.
        _state.update { it.copy(timestamp = targetTime) }

        val now = System.currentTimeMillis()
        // Only calls that get past this check update lastSeekTime. For drag events 100 ms apart,
        // the calls at 0 and 200 ms seek and the call at 100 ms is dropped.
        if (now - lastSeekTime < 150 && !force) return@catch_
        lastSeekTime = now

        // Restarts the player when the ready event has not yet arrived since the last media start.
        if (!isPlayerReady) {
            player.controls().stop()
            player.controls().start()
        }
        player.controls()?.setTime(targetTime + startTime)
        // A paused player does not redraw after setTime, so once VLC reports the new time one
        // frame is stepped to show it. play, stop and new media cancel that step by clearing the
        // flag.
        if (!player.status().isPlaying()) {
            pendingSeekFrameEnabled = true
            CoroutineScope(Dispatchers.Main).launch {
                awaitSeekAck(targetTime)
                if (!isReleased && pendingSeekFrameEnabled && !player.status().isPlaying()) {
                    player.controls()?.nextFrame()
                }
            }
        }
    }

    // Keeps a seek target inside the trimming preview range, or inside the video duration.
    private fun clampSeekTarget(timestamp: Long): Long {
        // For example, with a preview range of 5000–15000 a request of 20000 becomes 15000.
        // Outside trimming, the bounds are 0 to the duration, and a negative duration counts as 0.
        val trimming = _trimmingState.value
        return if (trimming.isTrimmingVideo) {
            timestamp
                .coerceAtLeast(trimming.previewTrimmingStart)
                .coerceAtMost(trimming.previewTrimmingEnd)
        } else {
            timestamp
                .coerceAtLeast(0L)
                .coerceAtMost(_state.value.duration.coerceAtLeast(0L))
        }
    }

    /**
     * Polls VLC time for up to 300 ms until the reported position is within
     * 2 s of the target (indicating our setTime has been acted on).
     */
    private suspend fun awaitSeekAck(targetTime: Long) {
        // On timeout it simply returns, and callers go on as if the seek had landed.
        val deadline = System.currentTimeMillis() + 300L
        while (System.currentTimeMillis() < deadline) {
            if (isReleased) return
            // The time is converted to clip time and floored at 0 before being compared with the
            // clip-relative target.
            val reportedMs = (player.status().time() - startTime).coerceAtLeast(0L)
            if (abs(reportedMs - targetTime) <= 2000L) return
            delay(10L)
        }
    }

    override fun setVolume(value: Float) = catch_ {
        if (isReleased) return@catch_
        // Maps 0.0–1.0 to VLC's 0–100 scale; for example, 0.75 becomes 75 and 1.3 is clamped to
        // 100, while state keeps the raw value.
        player.audio().setVolume((value * 100).toInt().coerceIn(0, 100))
        _state.update { it.copy(volume = value) }
    }

    override fun setPlaybackSpeed(value: Double) {
        if (isReleased) return
        // The rate is sent to VLC only; it is not written to state.
        player.controls().setRate(value.toFloat())
    }

    override fun toggleSound() = catch_ {
        if (isReleased) return@catch_
        // vlcj's mute() toggles the mute flag, and state is not updated.
        player.audio().mute()
    }

    override fun rewind(offset: Long) {
        // offset is in seconds and can be negative; for example, a timestamp of 10000 and an
        // offset of -5 give 5000. seekToExact then applies the trimming bounds.
        val targetTime = (state.value.timestamp + offset * 1000)
            .coerceIn(0L, _state.value.duration.coerceAtLeast(0L))
        seekToExact(targetTime)
    }

    /**
     * Seeks and then decodes forward frame by frame, so a paused player shows the exact frame
     * instead of the nearest keyframe.
     */
    override fun seekToExact(timestamp: Long) = catch_ {
        if (isReleased) return@catch_
        val target = clampSeekTarget(timestamp)
        // Pause first so the decode steps below run on a paused player.
        if (player.status().isPlaying()) player.controls().setPause(true)
        // At 29.97 fps this is 33 ms per frame, and the floor of 1 covers very high rates.
        val frameDurationMs = ((1000.0 / getFps()).toLong()).coerceAtLeast(1L)
        // Up to 240 frames are stepped after the seek, which is 8 s of video at 30 fps.
        seekAndDecodeTo(target, frameDurationMs, maxDecodeFrames = 240)
    }

    /**
     * A positive frame steps forward, a negative frame steps back that many frames, and 0 does
     * nothing.
     */
    override fun nextFrame(frame: Int) = catch_ {
        if (isReleased) return@catch_
        if (frame == 0) return@catch_
        // Pause before frame-stepping.
        if (player.status().isPlaying()) player.controls().setPause(true)

        val fps = getFps()
        val frameDurationMs = ((1000.0 / fps).toLong()).coerceAtLeast(1L)
        val currentTime = _state.value.timestamp
        if (frame > 0) {
            stepForward(frame, frameDurationMs)
        } else {
            // For example, a timestamp of 1000, frame -3 and 33 ms give 901.
            val targetMs = (currentTime + frame * frameDurationMs).coerceAtLeast(0L)
            stepBackwardTo(targetMs, frameDurationMs)
        }
    }

    /**
     * Each step is sent only if it stays within the duration. From 950 with 33 ms steps and a
     * duration of 1000, three steps advance once, to 983. The timestamp is computed from the step
     * count, not read back from VLC.
     */
    private fun stepForward(steps: Int, frameDurationMs: Long) {
        val duration = _state.value.duration
        val startMs = _state.value.timestamp
        var advanced = 0
        repeat(steps) {
            if (startMs + (advanced + 1) * frameDurationMs <= duration) {
                player.controls()?.nextFrame()
                advanced++
            }
        }
        val newTs = (startMs + advanced * frameDurationMs).coerceAtMost(duration)
        _state.update { it.copy(timestamp = newTs) }
    }

    private fun stepBackwardTo(targetMs: Long, frameDurationMs: Long) {
        // Outside Windows, step back by seeking and decoding forward to the target.
        if (!isWindows()) {
            // Allows at most 8 extra decoded frames after the seek.
            seekAndDecodeTo(targetMs, frameDurationMs, maxDecodeFrames = 8)
            return
        }

        // Invalidates any in-flight seekAndDecodeTo, so it will not republish its older target
        // afterwards.
        seekGeneration.incrementAndGet()
        _state.update { it.copy(timestamp = targetMs) }

        // Mute while the player runs briefly, and suppress play/pause UI state
        // transitions while we do the step.
        // A step while an earlier one is pending keeps that step's reading: it muted the player.
        val wasMuted = if (backStepRetryJob?.isActive == true) backStepWasMuted else player.audio().isMute
        // Saved so that an overlapping step restores the user's original mute setting rather than
        // the temporary mute.
        backStepWasMuted = wasMuted
        if (!wasMuted) player.audio().setMute(true)
        suppressPlayingStateUpdates = true

        // Seek one frame before the target, play for one frame duration, then pause.
        val seekToMs = (targetMs - frameDurationMs).coerceAtLeast(0L)
        // For example, a target of 901 with 33 ms frames seeks to 868, and the player then runs
        // for about 33 ms before pausing.
        player.controls()?.setTime(seekToMs + startTime)
        player.controls()?.play()

        // The replacement job carries the same wasMuted value, so cancelling the old job never
        // leaves the player muted for good.
        backStepRetryJob?.cancel()
        backStepRetryJob = CoroutineScope(Dispatchers.Main).launch {
            delay(frameDurationMs)
            // After dispose only the suppress flag is cleared, and the released player is left
            // untouched.
            if (isReleased) {
                suppressPlayingStateUpdates = false
                return@launch
            }
            player.controls()?.setPause(true)
            if (!wasMuted) player.audio().setMute(false)
            suppressPlayingStateUpdates = false
        }
    }

    /**
     * Seeks, waits for VLC to report the new time, then steps frames to cover the gap between
     * where it landed and the target. seekGeneration ensures that only the newest request
     * publishes its timestamp.
     */
    private fun seekAndDecodeTo(
        targetMs: Long,
        frameDurationMs: Long,
        maxDecodeFrames: Int,
        seekToMs: Long = targetMs,
    ) {
        val myGen = seekGeneration.incrementAndGet()
        _state.update { it.copy(timestamp = targetMs) }
        player.controls()?.setTime(seekToMs + startTime)
        // play, stop, load and the trimming methods clear this flag to abort the decode loop
        // below.
        pendingSeekFrameEnabled = true
        CoroutineScope(Dispatchers.Main).launch {
            awaitSeekAck(targetMs)
            if (!isReleased && pendingSeekFrameEnabled) {
                val landedMs = (player.status().time() - startTime).coerceAtLeast(0L)
                val deltaMs = (targetMs - landedMs).coerceAtLeast(0L)
                // The gap is rounded to whole frames. For example, a target of 5000, a landing at
                // 4000 and 33 ms frames give (1000+16)/33 = 30 frames, capped at maxDecodeFrames.
                val framesToDecode = ((deltaMs + (frameDurationMs / 2)) / frameDurationMs)
                    .toInt()
                    .coerceIn(0, maxDecodeFrames)
                repeat(framesToDecode) {
                    if (isReleased || !pendingSeekFrameEnabled) return@launch
                    player.controls()?.nextFrame()
                }
                // A newer seek or step has already taken over the timestamp if the generation has
                // moved on.
                if (seekGeneration.get() == myGen) {
                    _state.update { it.copy(timestamp = targetMs) }
                }
            }
        }
    }

    /**
     * The first result is cached until load() clears it, so a fallback value chosen before VLC has
     * track info stays in use for that file.
     */
    private fun getFps(): Double {
        detectedFps?.let { return it }
        val fpsFromVlc = runCatching {
            val v = player.media()?.info()?.videoTracks()?.firstOrNull()
            val num = v?.frameRate() ?: 0
            val den = v?.frameRateBase() ?: 0
            // The rate is the VLC frame rate divided by its base; for example, 30000/1001 ≈ 29.97.
            if (num > 0 && den > 0) num.toDouble() / den else null
        }.getOrNull()
        val fpsFromMetadata = runCatching {
            // Uses the metadata text before the first space if it parses as a positive number;
            // 30.0 is the final fallback.
            _state.value.video?.metadata?.framerate
                ?.substringBefore(' ')
                ?.trim()
                ?.toDoubleOrNull()
                ?.takeIf { it > 0.0 }
        }.getOrNull()
        val resolved = fpsFromVlc ?: fpsFromMetadata ?: 30.0
        detectedFps = resolved
        return resolved
    }

    override fun takeSnapshot() {
        if (isReleased) return
        // The name uses the absolute file position, so snapshots of a trimmed clip still match
        // times in the source file.
        val currentTime = _state.value.timestamp + startTime
        val currentTimeSeconds = toFFMpegTimeStamp(currentTime)
        // ':' and '.' in the timestamp are replaced with '_' so that they do not appear in the
        // file name.
        val currentTimeFormatted = currentTimeSeconds.replace(":", "_").replace(".", "_")
        val videoName = File(videoFilePath).nameWithoutExtension
        val imageName = "$videoName" + "_" + "$currentTimeFormatted.jpg"
        val picturesFolder = SettingsManager.getSettings().exportLocation
        val picturesPath = if (isWindows()) "$picturesFolder\\$imageName" else "$picturesFolder/$imageName"
        val file = File(picturesPath)

        player.controls()

        _state.update { it.copy(isSnapshotting = true) }
        // The snapshot is saved on the IO dispatcher; isSnapshotting stays true until the save
        // returns, and then the folder is opened.
        CoroutineScope(Dispatchers.IO).launch {
            if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
                // Only an explicit false forces a 16:9 size from the rendered frame; null, meaning
                // no ratio has been measured since load, saves at native size.
                if (adapter.isAspectCloseEnough == false) {
                    val newSize = convertTo16x9(adapter.width, adapter.height)
                    player.snapshots().save(file, newSize.first, newSize.second)
                } else {
                    player.snapshots().save(file)
                }
            } else {
                player.snapshots().save(file)
            }
            _state.update { it.copy(isSnapshotting = false) }
            openFolder(picturesPath)
        }
    }

    override fun toggleFullScreen() {
        val isFullScreen = !_state.value.isFullScreen
        _state.update { it.copy(isFullScreen = isFullScreen) }
        // Entering or leaving full screen also leaves trimming mode.
        _trimmingState.update { it.copy(isTrimmingVideo = false) }
        WindowManager.toggleFullScreen(isFullScreen)
    }

    override fun reset() {
        if (isReleased) return
        startTime = 0L
        endTime = 0L
        isPlayerReady = false
        videoFilePath = ""
        // Errors from stopping are ignored, so the state below is reset in any case.
        try { player.controls().stop() } catch (e: Exception) {}
        // Resets only playback and trim fields; the video, trimming-preview state and toggles keep
        // their values.
        _state.update {
            it.copy(
                isPlaying = false,
                timestamp = 0L,
                duration = 0L,
                trimmingStart = 0L,
                trimmingEnd = 0L,
            )
        }
    }

    override fun confirmTrimmingVideo() {
        // Turns the preview range into the applied trim.
        trimming(_trimmingState.value.previewTrimmingStart, _trimmingState.value.previewTrimmingEnd)
    }

    override fun startTrimmingVideo() {
        if (isReleased) return
        var isNeedSeek = false
        // A preview end of 0 means it was never set, so it becomes the full duration.
        if (_trimmingState.value.previewTrimmingEnd == 0L) {
            _trimmingState.update {
                it.copy(
                    previewTrimmingEnd = _state.value.duration,
                )
            }
        }

        // A start is proposed only when more than 1.5 s remains and no trim is applied. For
        // example, with a duration of 60000 and a position of 55000, fewer than 10 s remain, so
        // the start becomes 50000; with more than 10 s left it stays at the current position.
        if (_state.value.duration - _state.value.timestamp > 1500 &&
            _state.value.trimmingStart == 0L && _state.value.trimmingEnd == 0L
        ) {
            isNeedSeek = true
            val duration = _state.value.duration
            val currentPos = _state.value.timestamp
            // Clamp end to the current duration
            val trimEnd = _trimmingState.value.previewTrimmingEnd.coerceAtMost(duration)
            val trimStart = if (trimEnd - currentPos < 10000L) {
                (trimEnd - 10000L).coerceAtLeast(0L)
            } else {
                currentPos
            }
            _trimmingState.update { it.copy(previewTrimmingStart = trimStart) }
        }

        isPlayerReady = false
        pendingSeekFrameEnabled = false
        val fromSeconds = millisecondsToVlcSeconds(startTime)
        // The media restarts paused at the old trim offset, with no run-time limit, so the whole
        // file can be scrubbed. Setting startTime to 0 afterwards makes all times absolute.
        player.media().start(videoFilePath, ":start-paused", ":start-time=$fromSeconds")
        startTime = 0L
        endTime = 0L
        _trimmingState.update { it.copy(isTrimmingVideo = true) }
        _state.update {
            it.copy(
                timestamp = state.value.trimmingStart,
                duration = player.status().length(),
            )
        }
        // The forced seek to 0 is clamped by clampSeekTarget to the preview start, for example
        // 50000.
        if (isNeedSeek) {
            seekTo(_state.value.timestamp, true)
        }
    }

    override fun startTrimmingVideoForUpride() {
        val video = _state.value.video ?: return
        val incidentTime = video.metadata.incidentTime ?: return

        // incidentTime is in seconds. For example, 95 gives a window of 75000–115000; an incident
        // at 10 gives 0–30000, and the end is limited to the duration and is never below from.
        val incidentSeconds = incidentTime
        val incidentMs = incidentSeconds * 1000L
        val durationMs = _state.value.duration.coerceAtLeast(0L)

        val from = (incidentMs - 20000L).coerceIn(0L, durationMs)
        val to = (incidentMs + 20000L).coerceIn(from, durationMs)

        AppFileLogger.logVerbose(
            "startTrimmingVideoForUpride | incidentSeconds=$incidentSeconds incidentMs=$incidentMs durationMs=$durationMs from=$from to=$to"
        )

        // Open trimming UI with a pre-selected window of 20s on each side of the incident.
        _trimmingState.update {
            it.copy(
                previewTrimmingStart = from,
                previewTrimmingEnd = to,
            )
        }
        // Because the timestamp is set to from, startTrimmingVideo keeps from as the start unless
        // fewer than 10 s remain before the end.
        _state.update { it.copy(timestamp = from) }
        startTrimmingVideo()
    }

    override fun stopTrimmingVideo() {
        // With no applied trim, this just pauses and leaves trimming mode. Otherwise the applied
        // trim is reapplied, which restarts the media limited to it.
        if (state.value.trimmingStart <= 0 && state.value.trimmingEnd <= 0) {
            pause()
            _trimmingState.update { it.copy(isTrimmingVideo = false) }
        } else {
            trimming(state.value.trimmingStart, state.value.trimmingEnd)
        }
    }

    override fun trimming(from: Long, to: Long) {
        if (isReleased) return

        isPlayerReady = false
        pendingSeekFrameEnabled = false
        val duration = to - from
        // From here on, clip time 0 maps to file time from; for example, 12000–42000 gives a 30000
        // ms clip.
        startTime = from
        endTime = to

        // Set the player time to the trimming start
        player.controls().setTime(from)

        val fromSeconds = millisecondsToVlcSeconds(from)
        val durationSeconds = millisecondsToVlcSeconds(duration)
        // Restarts the media paused with start and run-time options, so VLC plays only the trimmed
        // window and the finished event fires at its end.
        player.media().start(videoFilePath, ":start-paused", ":start-time=$fromSeconds", ":run-time=${durationSeconds}")

        _trimmingState.update { it.copy(isTrimmingVideo = false) }
        _state.update {
            it.copy(
                timestamp = 0L,
                duration = duration,
                trimmingStart = from,
                trimmingEnd = to,
            )
        }
    }

    override fun updatePreviewTrimming(from: Long, to: Long) {
        // Only the preview range changes; nothing is sent to the player until the trim is applied.
        _trimmingState.update {
            it.copy(
                previewTrimmingStart = from,
                previewTrimmingEnd = to,
            )
        }
    }
    override fun setTrimmingMode(enabled: Boolean) {
        // Only the flag changes; unlike startTrimmingVideo, the media is not restarted and
        // startTime is kept.
        _trimmingState.update { it.copy(isTrimmingVideo = enabled) }
    }

    override fun rotateVideo() {
        if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
            // In FRAME mode the adapter applies the rotation while rendering; the state flag is
            // toggled in both modes.
            adapter.isRotate = !adapter.isRotate
        }
        _state.update { it.copy(isRotate = !it.isRotate) }
    }

    override fun toggleVideoInfo() {
        val isVideoInfoShow = !_state.value.isVideoInfoShow
        _state.update { it.copy(isVideoInfoShow = isVideoInfoShow) }
        // Persisted so that the next session can restore it through getSavedToggleVideoInfoState.
        saveToggleVideoInfoState(isVideoInfoShow)
    }

    override fun getSavedToggleVideoInfoState(): Boolean {
        val preferences = Preferences.userRoot().node("VideoPlayerController")
        // Returns false when no value has been saved yet.
        return preferences.getBoolean("isVideoInfoShow", false)
    }
}
