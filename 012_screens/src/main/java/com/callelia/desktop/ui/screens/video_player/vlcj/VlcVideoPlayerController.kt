/*
 * Wraps a vlcj media player behind the VideoPlayerController interface and publishes playback,
 * trimming and unsupported-video status through three StateFlows. The constructor picks a callback
 * render surface with a hardware-decoding factory in FRAME display mode, or an embedded Mac or
 * Windows component otherwise; either way one event listener feeds play state and time into state.
 * Timestamps in state are relative to startTime, the start of the applied trim, so every native
 * setTime adds startTime back. Paused seeks set pendingSeekFrameEnabled so listener time reports
 * are ignored until a coroutine confirms the landing, and seekGeneration lets only the newest
 * frame seek commit its timestamp. Once dispose sets isReleased, most methods return early.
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.base.State
import uk.co.caprica.vlcj.player.component.CallbackMediaPlayerComponent
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.CallbackVideoSurface
import uk.co.caprica.vlcj.player.embedded.videosurface.VideoSurfaceAdapters

/**
 * Window before the end in which play() restarts instead of resuming; with duration 60000 and
 * timestamp 59600, 400 ms remain, which is within 500, so playback restarts.
 */
const val VIDEO_BUFFER_MS = 500

/**
 * startTrimmingVideo seeds a preview start from the current position only when more than this many
 * ms remain.
 */
const val MIN_TRIM_MS = 1500L

/**
 * Non-forced seekTo calls closer together than this only update the shown timestamp and do not
 * reach the player.
 */
const val MIN_SEEK_TO_MS = 150

/**
 * Wait before the first play() call when restartPlayback restarts outside trimming.
 */
const val RESTART_VIDEO_DELAY_MS = 100L
const val PERCENTAGE_MULTI = 100
const val MS_TO_S = 1000L
const val FPS_MIN_STEP = 30.0
/**
 * Target aspect used by convertTo16x9 when sizing snapshots.
 */
const val RATIO_WIDTH = 16.0
const val RATIO_HEIGHT = 9.0

/**
 * Half-width of the window that startTrimmingVideoForUpride opens around the incident time.
 */
const val TRIM_BUFFER = 20_000L
/**
 * Shortest preview range that startTrimmingVideo seeds when the current position is close to the
 * end.
 */
const val MIN_TRIM_DURATION_MS = 10_000L
/**
 * Upper bound for the native release work launched by dispose.
 */
const val DISPOSE_TIMEOUT_MS = 2000L

// Frame limits for decoding during back steps and jumps.
private const val MAX_BACK_STEP_DECODE_FRAMES = 8
private const val MAX_JUMP_DECODE_FRAMES = 240

// Polling for seek acknowledgement: interval, timeout and position tolerance.
private const val SEEK_ACK_POLL_INTERVAL_MS = 10L
private const val SEEK_ACK_TIMEOUT_MS = 300L
private const val SEEK_ACK_TOLERANCE_MS = 2_000L

@Suppress("TooManyFunctions")
class VlcVideoPlayerController : VideoPlayerController {
    /**
     * Assigned once in init, either from the factory in FRAME mode or from the platform component.
     */
    var player: MediaPlayer
    /**
     * Initialized only outside FRAME mode; dispose checks isInitialized before reading it.
     */
    lateinit var component: Component
    /**
     * Timestamps held here are relative to startTime, while duration is the length of the applied
     * trim or of the whole file.
     */
    private val _state = MutableStateFlow(VideoPlayerState())
    override val state: StateFlow<VideoPlayerState> = _state.asStateFlow()
    /**
     * Preview bounds edited while trimming; startTrimmingVideo zeroes startTime, so during
     * trimming they are plain file times.
     */
    private val _trimmingState = MutableStateFlow(VideoPlayerTrimmingState())
    override val trimmingState = _trimmingState.asStateFlow()
    private val _unsupportedVideoState = MutableStateFlow(false)
    override val unsupportedVideoState = _unsupportedVideoState.asStateFlow()

    /**
     * load compares against this path to skip reloading the same file; reset clears it so the next
     * load always restarts.
     */
    private var videoFilePath: String = ""
    /**
     * Absolute file offset of the applied trim. It is set by trimming() and zeroed by load, reset
     * and startTrimmingVideo.
     */
    internal var startTime: Long = 0L
    private var endTime: Long = 0L
    /**
     * Wall-clock time of the last seek that reached the player, used to throttle seekTo.
     */
    private var lastSeekTime: Long = 0L
    /**
     * Set by the mediaPlayerReady event and cleared whenever new media starts; seekTo stops and
     * restarts the player while it is false.
     */
    internal var isPlayerReady: Boolean = false
    /**
     * When false, play() near the end or after a stop resumes in place instead of jumping back to
     * the clip start.
     */
    var allowClipEdgeRestart: Boolean = true

    // Set by dispose(), which may run on another thread than the playback calls.
    @Volatile
    internal var isReleased = false

    // True while a seek is waiting to land on its target frame.
    @Volatile
    internal var pendingSeekFrameEnabled = false

    // Bumped on every frame seek; only the latest one may commit its timestamp.
    private val seekGeneration = AtomicLong(0)

    // Follow-up job of the Windows backward frame step.
    private var backStepRetryJob: Job? = null

    // The mute reading of the back step whose follow-up job is pending.
    private var backStepWasMuted = false

    // Job that waits for a paused seek to land.
    private var pendingSeekJob: Job? = null

    // Keeps the listener from reporting playback during the Windows backward frame step.
    @Volatile
    internal var suppressPlayingStateUpdates = false

    // Cached frame rate of the loaded video.
    private var detectedFps: Double? = null

    /**
     * Exists only in FRAME mode; every other use is guarded by the same display-mode check.
     */
    lateinit var adapter: RenderCallbackAdapter
    private lateinit var videoSurface: CallbackVideoSurface
    /**
     * Kept only so that dispose can release it; it stays null in component mode.
     */
    private var mediaPlayerFactory: MediaPlayerFactory? = null

    /**
     * Translates native player events into state updates; it is attached in init and detached in
     * dispose.
     */
    internal val stateListener = object : MediaPlayerEventAdapter() {
        override fun mediaPlayerReady(mediaPlayer: MediaPlayer) {
            isPlayerReady = true
        }

        override fun playing(mediaPlayer: MediaPlayer) {
            // During the Windows backward frame step the player briefly plays, and this keeps the
            // UI showing it as paused.
            if (suppressPlayingStateUpdates) return
            _state.update { it.copy(isPlaying = true) }
        }

        override fun paused(mediaPlayer: MediaPlayer) {
            _state.update { it.copy(isPlaying = false) }
        }

        override fun stopped(mediaPlayer: MediaPlayer) {
            _state.update { it.copy(isPlaying = false) }
        }

        // Converts absolute player time to clip-relative time; with startTime 10000 and newTime
        // 12500 it stores 2500. Reports are ignored while a seek is pending, so a stale position
        // does not overwrite the target that was already shown.
        override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) {
            if (pendingSeekFrameEnabled || suppressPlayingStateUpdates) return
            _state.update { it.copy(timestamp = (newTime - startTime).coerceAtLeast(0L)) }
        }

        // Any playback error flags the video as unsupported.
        override fun error(mediaPlayer: MediaPlayer) {
            _unsupportedVideoState.value = true
        }
    }

    init {
        if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
            adapter = RenderCallbackAdapter()
            videoSurface = CallbackVideoSurface(
                adapter,
                adapter,
                true,
                VideoSurfaceAdapters.getVideoSurfaceAdapter()
            )
            // Platform hardware decoding.
            val factory = if (isWindows()) {
                // On Windows this uses D3D11 decoding and keeps late frames, so frame stepping
                // does not skip frames.
                MediaPlayerFactory(
                    "--avcodec-hw=d3d11va",
                    "--no-drop-late-frames",
                    "--no-skip-frames",
                )
            } else {
                MediaPlayerFactory("--avcodec-hw=videotoolbox")
            }
            mediaPlayerFactory = factory
            // The embedded player renders into the callback surface, so frames reach the adapter
            // rather than a native window.
            player = factory.mediaPlayers().newEmbeddedMediaPlayer().apply {
                videoSurface().set(this@VlcVideoPlayerController.videoSurface)
                events()?.addMediaPlayerEventListener(stateListener)
            }
        } else {
            component = initializeMediaPlayerComponent()
            player = mediaPlayer(component).apply {
                events()?.addMediaPlayerEventListener(stateListener)
            }
        }
    }

    private fun initializeMediaPlayerComponent(): Component {
        return if (isMacOs()) MacMediaPlayerComponent() else WindowsMediaPlayerComponent()
    }

    private fun mediaPlayer(component: Component): EmbeddedMediaPlayer = when (component) {
        is MacMediaPlayerComponent -> component.mediaPlayer()
        is WindowsMediaPlayerComponent -> component.mediaPlayer()
        else -> error("mediaPlayer() can only be called on vlcj player components")
    }

    /**
     * Outside trimming this plays on the main dispatcher after 100 ms and calls play() again 50 ms
     * later; in trimming mode it plays at once.
     */
    private fun restartPlayback(isTrimming: Boolean) {
        if (isReleased) return
        if (!isTrimming) {
            CoroutineScope(Dispatchers.Main).launch {
                delay(RESTART_VIDEO_DELAY_MS)
                player.controls().play()
                delay(50)
                player.controls().play()
            }
        } else {
            player.controls()?.play()
        }
    }

    /**
     * Persists the flag in the Java preferences node that getSavedToggleVideoInfoState reads;
     * sync() flushes it to the backing store.
     */
    private fun saveToggleVideoInfoState(isVideoInfoShow: Boolean) {
        val preferences = Preferences.userRoot().node("VideoPlayerController")
        preferences.putBoolean("isVideoInfoShow", isVideoInfoShow)
        preferences.sync()
    }

    /**
     * Crops to the largest 16:9 box that fits inside the input. 1920x1200 gives a height of 1080,
     * which fits, so 1920x1080; 1920x800 needs 1080 and does not fit, so the width becomes
     * 800/9*16, giving 1422x800.
     */
    private fun convertTo16x9(originalWidth: Int, originalHeight: Int): Pair<Int, Int> {
        val targetHeight = (originalWidth / RATIO_WIDTH * RATIO_HEIGHT).toInt()
        return if (targetHeight <= originalHeight) {
            originalWidth to targetHeight
        } else {
            val targetWidth = (originalHeight / RATIO_HEIGHT * RATIO_WIDTH).toInt()
            targetWidth to originalHeight
        }
    }

    /**
     * Reloads only when the path changed or autoPlay is requested; otherwise it just calls
     * onLoadComplete. Seek, fps and aspect bookkeeping is cleared before the new media starts.
     */
    override fun load(video: Video, autoPlay: Boolean, onLoadComplete: () -> Unit) {
        if (isReleased) return
        AppFileLogger.logVerbose("VLC load: ${video.filePath}")
        if (video.filePath != videoFilePath || autoPlay) {
            startTime = 0L
            endTime = 0L
            pendingSeekJob?.cancel()
            pendingSeekFrameEnabled = false
            detectedFps = null
            if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
                adapter.isAspectCloseEnough = null
            }
            isPlayerReady = false

            // The result is null when media() returns null, and the state update below then does
            // not run.
            val isStarted = if (autoPlay) {
                player.media()?.start(video.filePath)
            } else {
                player.media()?.startPaused(video.filePath)
            }

            val isSavedVideo = video.isSavedVideo

            // State and preview bounds are refreshed only after a successful start, and
            // onLoadComplete runs before that update. videoFilePath is recorded either way.
            if (isStarted == true) {
                onLoadComplete()
                _state.update {
                    it.copy(
                        video = video,
                        isPlaying = false,
                        timestamp = 0L,
                        duration = video.metadata.durationInMillis,
                        isSavedVideo = isSavedVideo,
                        trimmingStart = 0L,
                        trimmingEnd = 0L
                    )
                }
                _trimmingState.update {
                    it.copy(
                        previewTrimmingStart = 0L,
                        previewTrimmingEnd = video.metadata.durationInMillis
                    )
                }
            }

            videoFilePath = video.filePath
        } else {
            onLoadComplete()
        }
    }

    /**
     * Chooses between three cases: near the end of the trim preview it jumps to the preview start;
     * when stopped or near the end of the clip it restarts from startTime; otherwise it resumes.
     * Any pending paused seek is dropped first, so listener time reports flow again.
     */
    override fun play() {
        catch_ {
            if (isReleased) return@catch_
            pendingSeekJob?.cancel()
            pendingSeekFrameEnabled = false
            val stateValue = _state.value
            val trimmingStateValue = _trimmingState.value
            val leftSeconds = stateValue.duration - stateValue.timestamp
            val leftSecondsTrimming = trimmingStateValue.previewTrimmingEnd - stateValue.timestamp

            // With a preview end of 30000 and timestamp 29700, 300 ms remain, which is within the
            // 500 ms buffer, so playback loops to previewTrimmingStart.
            if (trimmingStateValue.isTrimmingVideo && leftSecondsTrimming <= VIDEO_BUFFER_MS) {
                _state.update { it.copy(timestamp = trimmingStateValue.previewTrimmingStart) }
                player.controls().setTime(trimmingStateValue.previewTrimmingStart)
                restartPlayback(true)
            } else if (allowClipEdgeRestart && !trimmingStateValue.isTrimmingVideo && (
                    player.status().state() == State.STOPPED || leftSeconds <= VIDEO_BUFFER_MS
                    )
            ) {
                _state.update { it.copy(timestamp = 0L) }
                // The shown timestamp becomes 0 while the player goes to startTime, the first
                // frame of the applied trim.
                player.controls().setTime(startTime)
                restartPlayback(false)
            } else {
                player.controls()?.play()
            }
        }
    }

    override fun pause() {
        catch_ {
            if (isReleased) return@catch_
            // setPause(true) always pauses, unlike a toggle, so repeated calls are harmless.
            player.controls().setPause(true)
        }
    }

    override fun stop() {
        catch_ {
            if (isReleased) return@catch_
            // Clearing the pending flag lets the listener report time again once playback resumes.
            pendingSeekJob?.cancel()
            pendingSeekFrameEnabled = false
            player.controls().stop()
        }
    }

    /**
     * Idempotent through isReleased. References are captured before the IO coroutine starts, and
     * the timeout and any exception are swallowed, so the caller neither blocks nor fails.
     */
    override fun dispose() {
        if (isReleased) return
        isReleased = true
        pendingSeekJob?.cancel()
        pendingSeekFrameEnabled = false

        val capturedComponent = if (this::component.isInitialized) component else null
        val capturedFactory = mediaPlayerFactory
        val capturedPlayer = player

        // Native release runs off the caller's thread and is given up after 2 seconds.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                withTimeoutOrNull(DISPOSE_TIMEOUT_MS) {
                    // FRAME mode owns both the player and its factory and releases each. Component
                    // mode releases the component, which holds the player.
                    if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
                        capturedPlayer.controls().stop()
                        capturedPlayer.events().removeMediaPlayerEventListener(stateListener)
                        capturedPlayer.release()
                        capturedFactory?.release()
                    } else {
                        capturedPlayer.events().removeMediaPlayerEventListener(stateListener)
                        (capturedComponent as? CallbackMediaPlayerComponent)?.release()
                        (capturedComponent as? EmbeddedMediaPlayerComponent)?.release()
                    }
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * The target is clamped and shown at once, so a drag still moves the displayed position even
     * when the seek itself is throttled. Two non-forced calls 100 ms apart send only the first to
     * the player.
     */
    override fun seekTo(timestamp: Long, force: Boolean) {
        catch_ {
            if (isReleased) return@catch_
            val targetTime = clampSeekTarget(timestamp)
            _state.update { it.copy(timestamp = targetTime) }
            val now = System.currentTimeMillis()
            val timeSinceLastSeek = now - lastSeekTime
            if (timeSinceLastSeek < MIN_SEEK_TO_MS && !force) {
                return@catch_
            }

            lastSeekTime = now
            // A player that has not reported ready is stopped and started before setTime is
            // called.
            if (!isPlayerReady) {
                player.controls().stop()
                player.controls().start()
            }
            player.controls()?.setTime(targetTime + startTime)

            // For a paused seek the flag keeps the listener from reporting positions, and the job
            // commits the target once the player reports arrival or 300 ms pass. The flag stays
            // set until play, stop, load, reset or a trim clears it.
            if (!player.status().isPlaying) {
                pendingSeekJob?.cancel()
                pendingSeekFrameEnabled = true
                pendingSeekJob = CoroutineScope(Dispatchers.Main).launch {
                    awaitSeekAck(targetTime)
                    if (!isReleased && pendingSeekFrameEnabled) {
                        _state.update { it.copy(timestamp = targetTime) }
                    }
                }
            }
        }
    }

    /**
     * While trimming, a request is held inside the preview range, so with 5000..15000 a request of
     * 20000 becomes 15000. Otherwise it is held to 0..duration, with a negative duration treated
     * as 0.
     */
    private fun clampSeekTarget(timestamp: Long): Long {
        val trimming = _trimmingState.value
        if (trimming.isTrimmingVideo) {
            return timestamp.coerceAtLeast(trimming.previewTrimmingStart).coerceAtMost(trimming.previewTrimmingEnd)
        }
        return timestamp.coerceAtLeast(0L).coerceAtMost(_state.value.duration.coerceAtLeast(0L))
    }

    /**
     * Waits up to 300ms for the player to report a time near [targetTime].
     */
    internal suspend fun awaitSeekAck(targetTime: Long) {
        // Returns on the first poll within 2000 ms of the target or at the deadline, with no
        // signal either way, so callers continue in both cases. A target of 5000 with a reported
        // 6500 returns at once.
        val deadline = System.currentTimeMillis() + SEEK_ACK_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            if (isReleased) return
            val reportedMs = (player.status().time() - startTime).coerceAtLeast(0L)
            if (abs(reportedMs - targetTime) <= SEEK_ACK_TOLERANCE_MS) return
            delay(SEEK_ACK_POLL_INTERVAL_MS)
        }
    }

    /**
     * Pauses, derives the frame duration from fps (30 fps gives 33 ms), then seeks and decodes up
     * to 240 frames forward to land on the exact frame.
     */
    override fun seekToExact(timestamp: Long) {
        catch_ {
            if (isReleased) return@catch_
            val target = clampSeekTarget(timestamp)
            if (player.status().isPlaying) player.controls().setPause(true)
            val frameDurationMs = (1000.0 / getFps()).toLong().coerceAtLeast(1L)
            seekAndDecodeTo(target, frameDurationMs, maxDecodeFrames = MAX_JUMP_DECODE_FRAMES)
        }
    }

    /**
     * Steps the player forward (+) or backward (-) by whole frames.
     *
     * Forward: calls VLC's native nextFrame() once per frame.
     * Backward: see stepBackwardTo().
     */
    override fun nextFrame(frame: Int) {
        // A step of zero does nothing. Playback is paused first, so stepping always starts from a
        // still frame. Backward steps go through a target time: a timestamp of 1000 with frame -3
        // at 33 ms gives 901.
        catch_ {
            if (isReleased) return@catch_
            if (frame == 0) return@catch_
            if (player.status().isPlaying) player.controls().setPause(true)
            val fps = getFps()
            val frameDurationMs = (1000.0 / fps).toLong().coerceAtLeast(1L)
            val currentTime = _state.value.timestamp

            if (frame > 0) {
                stepForward(frame, frameDurationMs)
            } else {
                val targetMs = (currentTime + frame * frameDurationMs).coerceAtLeast(0L)
                stepBackwardTo(targetMs, frameDurationMs)
            }
        }
    }

    /**
     * The timestamp is computed from the number of steps taken, not read back from the player.
     * With duration 1000, start 950, 33 ms frames and 3 steps, only one step fits (983), and the
     * next (1016) is skipped.
     */
    private fun stepForward(steps: Int, frameDurationMs: Long) {
        val duration = _state.value.duration
        val startMs = _state.value.timestamp
        // Steps only while the next frame stays within the duration.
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

    /**
     * Steps back to [targetMs].
     *
     * Outside Windows this seeks and decodes forward to the target. On Windows it seeks one
     * frame before the target and plays muted, with a follow-up job to settle the player.
     */
    private fun stepBackwardTo(targetMs: Long, frameDurationMs: Long) {
        if (!isWindows()) {
            seekAndDecodeTo(targetMs, frameDurationMs, maxDecodeFrames = MAX_BACK_STEP_DECODE_FRAMES)
            return
        }
        // Bumping the generation stops any running seekAndDecodeTo from committing its own
        // timestamp over this step.
        seekGeneration.incrementAndGet()
        _state.update { it.copy(timestamp = targetMs) }
        // A step while an earlier one is pending keeps that step's reading: it muted the player.
        val wasMuted = if (backStepRetryJob?.isActive == true) backStepWasMuted else player.audio().isMute
        backStepWasMuted = wasMuted
        if (!wasMuted) player.audio().isMute = true
        suppressPlayingStateUpdates = true
        // The player seeks one frame early and plays muted for about one frame duration, so it
        // advances onto the target frame. The listener stays suppressed meanwhile.
        val seekToMs = (targetMs - frameDurationMs).coerceAtLeast(0L)
        player.controls()?.setTime(seekToMs + startTime)
        player.controls()?.play()
        backStepRetryJob?.cancel()
        // After one frame duration the job pauses, restores the previous mute state and lets the
        // listener report again.
        backStepRetryJob = CoroutineScope(Dispatchers.Main).launch {
            delay(frameDurationMs)
            if (!isReleased) player.controls().setPause(true)
            if (!wasMuted) player.audio().isMute = false
            suppressPlayingStateUpdates = false
        }
    }

    /**
     * Seeks to [seekToMs], then decodes frame by frame up to [targetMs],
     * at most [maxDecodeFrames] frames.
     */
    private fun seekAndDecodeTo(
        targetMs: Long,
        frameDurationMs: Long,
        maxDecodeFrames: Int,
        seekToMs: Long = targetMs,
    ) {
        // The generation is taken before anything else, so a later call can mark this seek as
        // stale.
        val myGen = seekGeneration.incrementAndGet()
        _state.update { it.copy(timestamp = targetMs) }
        player.controls()?.setTime(seekToMs + startTime)
        pendingSeekFrameEnabled = true
        CoroutineScope(Dispatchers.Main).launch {
            awaitSeekAck(targetMs)
            if (!isReleased && pendingSeekFrameEnabled) {
                // Decode forward from wherever the seek actually landed.
                val landedMs = (player.status().time() - startTime).coerceAtLeast(0L)
                val deltaMs = (targetMs - landedMs).coerceAtLeast(0L)
                // Rounds to the nearest whole frame and caps the count: landed 1800, target 2000
                // and 33 ms frames give (200+16)/33 = 6 frames.
                val framesToDecode = ((deltaMs + frameDurationMs / 2) / frameDurationMs).toInt()
                    .coerceIn(0, maxDecodeFrames)
                repeat(framesToDecode) {
                    // Stops decoding when the player is released or when play, stop or load clears
                    // the pending flag.
                    if (isReleased || !pendingSeekFrameEnabled) return@launch
                    player.controls()?.nextFrame()
                }

                // A newer seek owns the timestamp once it has started.
                if (seekGeneration.get() == myGen) {
                    _state.update { it.copy(timestamp = targetMs) }
                }
            }
        }
    }

    /**
     * Prefers VLC's track rate as a fraction (30000/1001 gives about 29.97), then the leading
     * number of the metadata string ("25 fps" gives 25), then 30. The result is cached until the
     * next load; every source yields a value above zero.
     */
    private fun getFps(): Double {
        detectedFps?.let { return it }
        val fromVlc = runCatching {
            val track = player.media()?.info()?.videoTracks()?.firstOrNull()
            val num = track?.frameRate() ?: 0
            val den = track?.frameRateBase() ?: 0
            if (num > 0 && den > 0) num.toDouble() / den else null
        }.getOrNull()
        val fromMetadata = runCatching {
            // The metadata framerate is a display string; parse its leading number.
            _state.value.video?.metadata?.framerate?.substringBefore(' ')?.trim()?.toDoubleOrNull()
                ?.takeIf { it > 0.0 }
        }.getOrNull()
        val resolved = fromVlc ?: fromMetadata ?: 30.0
        detectedFps = resolved
        return resolved
    }

    override fun setVolume(value: Float) {
        catch_ {
            if (isReleased) return@catch_
            // A value of 0..1 is scaled to VLC's 0..100, so 0.456 becomes 45. State keeps the
            // unscaled float.
            player.audio().setVolume((value * 100).toInt().coerceIn(0..100))
            _state.update { it.copy(volume = value) }
        }
    }

    override fun setPlaybackSpeed(value: Double) {
        if (isReleased) return
        player.controls().setRate(value.toFloat())
    }

    override fun toggleSound() {
        catch_ {
            if (isReleased) return@catch_
            // vlcj's mute() toggles the mute flag; no state field here tracks it.
            player.audio().mute()
        }
    }

    override fun rewind(offset: Long) {
        // The offset is in seconds and may be negative: timestamp 5000 with offset -10 gives
        // -5000, which is clamped to 0. seekToExact then clamps again to the trim preview when
        // trimming.
        val targetTime = (state.value.timestamp + offset * 1000).coerceIn(0, _state.value.duration.coerceAtLeast(0))
        seekToExact(targetTime)
    }

    override fun takeSnapshot() {
        if (isReleased) return
        // The snapshot is named after the absolute file time, so startTime is added back to the
        // clip-relative timestamp.
        val currentTime = _state.value.timestamp + startTime
        val currentTimeSeconds = toFFMpegTimeStamp(currentTime)
        val currentTimeFormatted = currentTimeSeconds.replace(":", "_").replace(".", "_")

        val videoName = File(videoFilePath).nameWithoutExtension
        val imageName = "${videoName}_$currentTimeFormatted.jpg"

        // The image goes to the export folder, joined with the platform's path separator.
        val picturesFolder = SettingsManager.settings.exportLocation
        val picturesPath = if (isWindows()) {
            "$picturesFolder\\$imageName"
        } else {
            "$picturesFolder/$imageName"
        }

        val file = File(picturesPath)

        player.controls()

        // isSnapshotting covers the save on the IO dispatcher and is cleared before the folder
        // opens.
        _state.update { it.copy(isSnapshotting = true) }
        CoroutineScope(Dispatchers.IO).launch {
            if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
                // When the adapter reports that the frame aspect is not close enough, the snapshot
                // is saved at the 16:9 size derived from the adapter's width and height.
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

    /**
     * Toggling full screen also leaves trimming mode before the window changes.
     */
    override fun toggleFullScreen() {
        val isFullScreen = !state.value.isFullScreen
        _state.update {
            it.copy(
                isFullScreen = isFullScreen
            )
        }
        _trimmingState.update {
            it.copy(isTrimmingVideo = false)
        }
        WindowManager.toggleFullScreen(isFullScreen)
    }

    /**
     * Clearing videoFilePath means the next load restarts the media even for the same file.
     */
    override fun reset() {
        if (isReleased) return
        pendingSeekJob?.cancel()
        pendingSeekFrameEnabled = false
        startTime = 0L
        endTime = 0L
        isPlayerReady = false
        videoFilePath = ""
        // Stopping may fail when nothing has been loaded yet.
        try {
            player.controls().stop()
        } catch (_: Exception) { }
        _state.update {
            it.copy(isPaused = false, timestamp = 0L, duration = 0L, trimmingStart = 0L, trimmingEnd = 0L)
        }
    }

    override fun confirmTrimmingVideo() {
        // Applies the preview bounds as the trim.
        trimming(trimmingState.value.previewTrimmingStart, trimmingState.value.previewTrimmingEnd)
    }

    /**
     * With no applied trim and more than 1500 ms left, the preview start is seeded from the
     * current position, backed off so the preview spans at least 10 s. With duration 60000 and
     * position 55000 only 5000 remain, so the start becomes 50000.
     */
    override fun startTrimmingVideo() {
        if (isReleased) return
        var isNeedSeek = false
        if (_trimmingState.value.previewTrimmingEnd == 0L) {
            _trimmingState.update { it.copy(previewTrimmingEnd = _state.value.duration) }
        }

        if (_state.value.duration - _state.value.timestamp > MIN_TRIM_MS && _state.value.trimmingStart == 0L && _state.value.trimmingEnd == 0L) {
            isNeedSeek = true
            val duration = _state.value.duration
            val currentPos = _state.value.timestamp
            val trimEnd = _trimmingState.value.previewTrimmingEnd.coerceAtMost(duration)
            val trimStart = if (trimEnd - currentPos < MIN_TRIM_DURATION_MS) {
                (trimEnd - MIN_TRIM_DURATION_MS).coerceAtLeast(0)
            } else {
                currentPos
            }
            _trimmingState.update { it.copy(previewTrimmingStart = trimStart) }
        }
        isPlayerReady = false
        pendingSeekJob?.cancel()
        pendingSeekFrameEnabled = false
        val fromSeconds = millisecondsToVlcSeconds(startTime)
        // The full file restarts paused at the old trim start, and startTime is then zeroed, so
        // state times become file times. The shown timestamp becomes trimmingStart, which is that
        // same file time.
        player.media().start(videoFilePath, ":start-paused", ":start-time=$fromSeconds")
        startTime = 0L
        endTime = 0L
        _trimmingState.update { it.copy(isTrimmingVideo = true) }
        _state.update { it.copy(timestamp = state.value.trimmingStart, duration = player.status().length()) }
        // The forced seek bypasses the throttle, so the seeded preview start is applied
        // immediately.
        if (isNeedSeek) {
            seekTo(_state.value.timestamp, force = true)
        }
    }

    /**
     * Opens a preview of 20 s either side of the incident time, clamped to the video. Incident 15
     * s with duration 60000 gives 0..35000. The timestamp is set to from, so the seeding in
     * startTrimmingVideo keeps from unless fewer than 10 s remain.
     */
    override fun startTrimmingVideoForUpride() {
        val video = _state.value.video ?: return
        val incidentSeconds = video.metadata.incidentTime ?: return
        val incidentMs = incidentSeconds * 1000
        val durationMs = _state.value.duration.coerceAtLeast(0)
        val from = (incidentMs - TRIM_BUFFER).coerceIn(0, durationMs)
        val to = (incidentMs + TRIM_BUFFER).coerceIn(from, durationMs)
        AppFileLogger.logVerbose(
            "startTrimmingVideoForUpride | incidentSeconds=$incidentSeconds incidentMs=$incidentMs " +
                "durationMs=$durationMs from=$from to=$to",
        )
        _trimmingState.update { it.copy(previewTrimmingStart = from, previewTrimmingEnd = to) }
        _state.update { it.copy(timestamp = from) }
        startTrimmingVideo()
    }

    /**
     * With no applied trim it pauses and leaves trimming mode. Otherwise the existing trim is
     * applied again and the preview bounds are dropped.
     */
    override fun stopTrimmingVideo() {
        if (state.value.trimmingStart <= 0L && state.value.trimmingEnd <= 0L) {
            pause()
            _trimmingState.update { it.copy(isTrimmingVideo = false) }
        } else {
            trimming(state.value.trimmingStart, state.value.trimmingEnd)
        }
    }

    /**
     * Applies a trim by restarting the media paused with start and run-time options in VLC
     * seconds. From 10000 to 25000 gives duration 15000, and timestamps 0..15000 map back through
     * startTime to 10000..25000.
     */
    override fun trimming(from: Long, to: Long) {
        if (isReleased) return
        isPlayerReady = false
        pendingSeekJob?.cancel()
        pendingSeekFrameEnabled = false
        val duration = to - from
        startTime = from
        endTime = to

        player.controls().setTime(from)

        val fromSeconds = millisecondsToVlcSeconds(from)
        val durationSeconds = millisecondsToVlcSeconds(duration)
        player.media().start(videoFilePath, ":start-paused", ":start-time=$fromSeconds", ":run-time=$durationSeconds")
        _trimmingState.update { it.copy(isTrimmingVideo = false) }
        _state.update { it.copy(timestamp = 0L, duration = duration, trimmingStart = from, trimmingEnd = to) }
    }

    override fun updatePreviewTrimming(from: Long, to: Long) {
        _trimmingState.update { it.copy(previewTrimmingStart = from, previewTrimmingEnd = to) }
    }

    override fun setTrimmingMode(enabled: Boolean) {
        // Only flips the flag. Unlike startTrimmingVideo, it neither restarts media nor resets
        // startTime.
        _trimmingState.update { it.copy(isTrimmingVideo = enabled) }
    }

    override fun rotateVideo() {
        if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
            // In FRAME mode the adapter rotates what it renders; the state flag flips in both
            // modes.
            adapter.isRotate = !adapter.isRotate
        }
        _state.update { it.copy(isRotate = !it.isRotate) }
    }

    override fun toggleVideoInfo() {
        val isVideoInfoShow = !state.value.isVideoInfoShow
        _state.update {
            it.copy(
                isVideoInfoShow = isVideoInfoShow
            )
        }
        // The new value is persisted, so getSavedToggleVideoInfoState returns it after a restart.
        saveToggleVideoInfoState(isVideoInfoShow)
    }

    override fun getSavedToggleVideoInfoState(): Boolean {
        val preferences = Preferences.userRoot().node("VideoPlayerController")
        // Reads the same node and key that saveToggleVideoInfoState writes, defaulting to false.
        return preferences.getBoolean("isVideoInfoShow", false)
    }
}
