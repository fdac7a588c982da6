package com.callelia.desktop.ui.screens.video_player.vlcj

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.Constants
import com.callelia.desktop.VLCDisplayMode
import com.callelia.desktop.WindowManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.settings.VideoPreviewQuality
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.video_player.controller.VideoPlayerController
import com.callelia.desktop.ui.screens.video_player.state.VideoPlayerState
import com.callelia.desktop.ui.screens.video_player.state.VideoPlayerTrimmingState
import com.callelia.desktop.utils.PlaybackHealthReporter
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
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.State
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.CallbackVideoSurface
import uk.co.caprica.vlcj.player.embedded.videosurface.VideoSurfaceAdapters

/**
 * This is an Int, as is MIN_SEEK_TO_MS, unlike most millisecond constants here, which are Long.
 * Assigning it to a Long needs toLong().
 */
internal const val VIDEO_BUFFER_MS = 500

/** Minimum trim length in milliseconds. */
internal const val MIN_TRIM_MS = 1_500L

internal const val MIN_SEEK_TO_MS = 150

/** Delay in milliseconds before restarting the video. */
internal const val RESTART_VIDEO_DELAY_MS = 100L

/** Multiplier for percentage conversions (0–100 scale). */
internal const val PERCENTAGE_MULTI = 100
/** Milliseconds-to-seconds conversion factor. */
internal const val MS_TO_S = 1000L

/**
 * Kept as a Double so division stays fractional: 1000 / 30.0 gives about 33.3, while integer 1000
 * / 30 gives 33.
 */
internal const val FPS_MIN_STEP = 30.0
/**
 * Together with RATIO_HEIGHT this gives 16:9, so a width of 1920 pairs with a height of 1920 / 16
 * * 9 = 1080.
 */
internal const val RATIO_WIDTH = 16.0
internal const val RATIO_HEIGHT = 9.0
/**
 * This is twice MIN_TRIM_DURATION_MS.
 */
internal const val TRIM_BUFFER = 20_000L // 20 seconds buffer for trimming
/** Minimum trimming duration in milliseconds. */
internal const val MIN_TRIM_DURATION_MS = 10_000L
/** Timeout in milliseconds for disposal operations. */
internal const val DISPOSE_TIMEOUT_MS = 2_000L

/** Maximum number of frames decoded for a single backward step. */
private const val MAX_BACK_STEP_DECODE_FRAMES = 8
/** Maximum number of frames decoded for a single jump. */
private const val MAX_JUMP_DECODE_FRAMES = 240
/** Polling interval in milliseconds while waiting for a seek to be acknowledged. */
private const val SEEK_ACK_POLL_INTERVAL_MS = 10L
/** Timeout in milliseconds for a seek to be acknowledged. */
private const val SEEK_ACK_TIMEOUT_MS = 300L
/** Tolerance in milliseconds when checking a seek acknowledgement. */
private const val SEEK_ACK_TOLERANCE_MS = 2_000L

/** Interval in milliseconds between playback health samples. */
private const val HEALTH_SAMPLE_INTERVAL_MS = 1_000L
/** Grace period in milliseconds before the health monitor starts evaluating samples. */
private const val HEALTH_WARMUP_MS = 2_500L
/** Number of consecutive unhealthy samples required before acting. */
private const val HEALTH_SUSTAINED_SAMPLES = 4
/** Minimum position-advance ratio for a healthy sample. */
private const val HEALTH_BEHIND_RATIO = 0.85
/** Maximum position advance, as a multiple of wall time, for a healthy sample. */
private const val HEALTH_MAX_ADVANCE_MULTIPLE = 2
/** Minimum frame rate considered smooth playback. */
private const val HEALTH_MIN_SMOOTH_FPS = 18.0
/** Cooldown in milliseconds after a quality decline. */
private const val DECLINE_COOLDOWN_MS  = 30_000L

/** Timeout in milliseconds for the player to become ready after a reload. */
private const val RELOAD_READY_TIMEOUT_MS       = 3_000L

/** Normal playback rate (1×). */
private const val NORMAL_PLAYBACK_RATE          = 1.0

/** Recovery period in milliseconds for playback health. */
private const val HEALTH_RECOVERY_MS = 10_000L

class VlcVideoPlayerController : VideoPlayerController {

    internal val _state = MutableStateFlow(VideoPlayerState())
    override val state = _state.asStateFlow()

    internal val _trimmingState = MutableStateFlow(VideoPlayerTrimmingState())
    override val trimmingState = _trimmingState.asStateFlow()

    internal val _unsupportedVideoState = MutableStateFlow(false)
    override val unsupportedVideoState = _unsupportedVideoState.asStateFlow()

    private val _qualitySuggestion = MutableStateFlow<VideoPreviewQuality?>(null)
    /**
     * null when no suggestion is pending. Detection sets it; accept or dismiss clears it.
     */
    val qualitySuggestion: StateFlow<VideoPreviewQuality?> = _qualitySuggestion.asStateFlow()

    var player: MediaPlayer

    private var videoFilePath = ""
    internal var startTime = 0L // trimming start time; player times are offset by it
    internal var endTime = 0L // trimming end time
    /**
     * Wall-clock time of the last seek passed to the player, for seekTo's 150 ms throttle.
     */
    private var lastSeekTime = 0L
    internal var isPlayerReady = false
    /**
     * When false, play() at the end of the clip (or when the player is stopped)
     * just resumes instead of restarting from the start.
     */
    var allowClipEdgeRestart: Boolean = true

    @Volatile
    internal var isReleased = false
    @Volatile
    internal var pendingSeekFrameEnabled = false

    // Monotonic seek token. Each explicit seek bumps this and in-flight work
    // re-checks it before mutating state, so a stale seek can never overwrite
    // a newer position.
    private val seekGeneration = AtomicLong(0)

    private var backStepRetryJob: Job? = null
    // The mute reading of the back step whose follow-up job is pending.
    private var backStepWasMuted = false
    /**
     * The frame step after a paused seekTo. Play, stop, load, trim, reset and dispose cancel it.
     */
    private var pendingSeekJob: Job? = null
    // Held while a backward step plays through the transient pre-target position,
    // so playing-state updates don't re-anchor onto that reading.
    @Volatile
    internal var suppressPlayingStateUpdates = false

    private var detectedFps: Double? = null

    private var healthJob: Job? = null
    private var reloadJob: Job? = null
    private var qualityCollectorJob: Job? = null
    @Volatile
    internal var isReloading = false
    /**
     * Samples within 2.5 s of this time are rejected.
     */
    private var lastDisruptionMs = 0L
    private var struggleStreak = 0
    private var lastSampleWallMs = 0L
    private var lastSamplePlayerMs = 0L
    private var lastSampleFrames = 0L
    private var lastSampleValid = false
    private var currentPlaybackRate = 1.0
    private var healthMode = HealthMode.NONE
    private var recoveryFramesAcc = 0L
    private var recoveryPlayerMsAcc = 0L
    private var recoveryWallMsAcc = 0L
    private var recoveryPending = false
    /**
     * Wall-clock ms. Detection raises no suggestion before this time.
     */
    private var declineCooldownUntilMs = 0L

    lateinit var component: Component
    private lateinit var videoSurface: CallbackVideoSurface
    var adapter: RenderCallbackAdapter = RenderCallbackAdapter()
    private var mediaPlayerFactory: MediaPlayerFactory? = null

    internal val stateListener = VlcStateListener(this)

    init {
        player = when (Constants.VLC_DISPLAY_MODE) {
            VLCDisplayMode.FRAME -> {
                // In FRAME mode component is left uninitialized, so dispose checks
                // ::component.isInitialized before reading it.
                videoSurface = CallbackVideoSurface(
                    /* bufferFormatCallback = */ adapter,
                    /* renderCallback = */ adapter,
                    /* lockBuffers = */ true,
                    /* videoSurfaceAdapter = */ VideoSurfaceAdapters.getVideoSurfaceAdapter()
                )

                val mediaPlayerFactory = MediaPlayerFactory(
                    *frameFactoryArgs()
                )

                // Kept so dispose can release the factory after the player made from it.
                this.mediaPlayerFactory = mediaPlayerFactory
                val mediaPlayer = mediaPlayerFactory.mediaPlayers().newEmbeddedMediaPlayer()
                mediaPlayer.videoSurface().set(videoSurface)
                mediaPlayer.events()?.addMediaPlayerEventListener(stateListener)

                mediaPlayer
            }
            VLCDisplayMode.NATIVE -> {
                val hwArg = if (isWindows()) {
                    "--avcodec-hw=d3d11va"
                } else {
                    "--avcodec-hw=videotoolbox"
                }
                val embeddedComponent = EmbeddedMediaPlayerComponent(hwArg)
                component = embeddedComponent
                val mediaPlayer = embeddedComponent.mediaPlayer()
                mediaPlayer.events()?.addMediaPlayerEventListener(stateListener)
                mediaPlayer
            }
            VLCDisplayMode.SWING -> {
                component = initializeMediaPlayerComponent()
                val mediaPlayer = mediaPlayer(component)
                mediaPlayer.events()?.addMediaPlayerEventListener(stateListener)
                mediaPlayer
            }
        }

        // drop(1) skips the first collected value, so only later quality changes reload.
        // distinctUntilChanged ignores settings updates that leave the quality as it was.
        qualityCollectorJob = CoroutineScope(Dispatchers.Main).launch {
            observePreviewQualityChanges(this@VlcVideoPlayerController)
        }

    }

    /**
     * Same hardware-decoding choice as NATIVE mode: d3d11va on Windows, videotoolbox elsewhere.
     */
    private fun frameFactoryArgs(): Array<String> {
        val args = mutableListOf<String>()
        args += if (isWindows()) {
            "--avcodec-hw=d3d11va"
        } else {
            "--avcodec-hw=videotoolbox"
        }
        return args.toTypedArray()
    }

    private fun initializeMediaPlayerComponent(): Component = if (isMacOs()) {
        MacMediaPlayerComponent()
    } else {
        WindowsMediaPlayerComponent()
    }

    private fun mediaPlayer(component: Component): EmbeddedMediaPlayer {
        return when (component) {
            is MacMediaPlayerComponent -> component.mediaPlayer()
            is WindowsMediaPlayerComponent -> component.mediaPlayer()
            else -> throw IllegalStateException("mediaPlayer() can only be called on vlcj player components")
        }
    }

    private fun restartPlayback(isTrimming: Boolean) {
        if (isReleased) return
        if (!isTrimming) {
            // Outside trimming, play is sent on Main after 100 ms and again 50 ms later, after the
            // caller's setTime. With trimming it is sent at once.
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

    private fun saveToggleVideoInfoState(isVideoInfoShow: Boolean) {
        // sync pushes the value to the preferences store straight away.
        val prefs = Preferences.userRoot().node("VideoPlayerController")
        prefs.putBoolean("isVideoInfoShow", isVideoInfoShow)
        prefs.sync()
    }

    /**
     * Example: 1440×1080 gives height 810, which fits, so 1440×810. 1920×800 would need 1080, so
     * it becomes 1422×800.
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

    override fun load(video: Video, autoPlay: Boolean, onLoadComplete: () -> Unit) {
        if (isReleased) return
        markDisruption()
        AppFileLogger.logVerbose("VLC load: ${video.filePath}")
        // Reopening the same file without autoPlay only reports completion. Trim offsets, cached
        // fps and state are left as they are.
        if (video.filePath == videoFilePath && !autoPlay) {
            onLoadComplete.invoke()
            return
        }
        startTime = 0L // original video not trimmed yet
        endTime = 0L // original video not trimmed yet
        pendingSeekJob?.cancel()
        pendingSeekFrameEnabled = false
        detectedFps = null // new file may have a different frame rate
        if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
            adapter.isAspectCloseEnough = null // force re-check against the new file's dimensions
        }
        isPlayerReady = false
        val isPlayerStart = if (autoPlay) {
            player.media()?.start(video.filePath)
        } else {
            player.media()?.startPaused(video.filePath)
        }
        val isSaveVideo = video.isSavedVideo
        // onLoadComplete and the state reset run only when the player reports the start succeeded.
        // videoFilePath is updated either way.
        if (isPlayerStart == true) {
            onLoadComplete.invoke()
            _state.update {
                it.copy(
                    video = video,
                    isTrimmingEnabled = false,
                    timestamp = 0L,
                    duration = video.metadata.durationInMillis,
                    isSaveVideo = isSaveVideo,
                    trimmingStart = 0L,
                    trimmingEnd = 0L
                )
            }
            _trimmingState.update {
                it.copy(
                    previewTrimmingStart = 0L,
                    previewTrimmingEnd = video.metadata.durationInMillis,
                )
            }
        }
        videoFilePath = video.filePath
    }

    override fun play() {
        catch_ {
            if (isReleased) return@catch_
            pendingSeekJob?.cancel()
            pendingSeekFrameEnabled = false
            val state = _state.value
            val trimmingState = _trimmingState.value
            val leftSeconds = state.duration - state.timestamp
            val leftSecondsTrimming = trimmingState.previewTrimmingEnd - state.timestamp
            val isTrimming = trimmingState.isTrimmingVideo
            // Within 500 ms of the end (or of the preview end while trimming), play restarts from
            // the start instead of resuming.
            if (isTrimming && leftSecondsTrimming <= VIDEO_BUFFER_MS) {
                _state.update { it.copy(timestamp = trimmingState.previewTrimmingStart) }
                // No startTime is added here because startTrimmingVideo zeroes startTime, so while
                // a trim is previewed the preview bounds are already player times.
                player.controls().setTime(trimmingState.previewTrimmingStart)
                restartPlayback(true)
            } else if (!isTrimming && allowClipEdgeRestart &&
                (player.status().state() == State.STOPPED || leftSeconds <= VIDEO_BUFFER_MS)
            ) {
                // Controller time 0 maps to player time startTime, the trim start.
                _state.update {
                    it.copy(timestamp = 0L)
                }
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
            player.controls().setPause(true)
        }
    }

    override fun stop() {
        catch_ {
            if (isReleased) return@catch_
            pendingSeekJob?.cancel()
            pendingSeekFrameEnabled = false
            player.controls().stop()
        }
    }

    override fun dispose() {
        if (isReleased) return
        // Set first, so every other entry point returns early while native release runs.
        isReleased = true
        pendingSeekJob?.cancel()
        pendingSeekFrameEnabled = false
        healthJob?.cancel()
        reloadJob?.cancel()
        qualityCollectorJob?.cancel()

        // Capture references for the release job
        val cToRelease = if (::component.isInitialized) component else null
        val mfToRelease = mediaPlayerFactory
        val playerToRelease = player

        // Release native resources off the UI thread
        CoroutineScope(Dispatchers.IO).launch {
            // FRAME mode releases the player and then its factory; the other modes release their
            // component, which owns the player. Errors are swallowed: the player is gone either way.
            try {
                disposePlayer(playerToRelease, this@VlcVideoPlayerController, mfToRelease, cToRelease)
            } catch (e: Exception) {
            }
        }
    }

    override fun seekTo(timestamp: Long, force: Boolean) {
        catch_ {
            if (isReleased) return@catch_
            markDisruption()
            // Clamp to trimming bounds; fall back to duration bounds when not trimming.
            val targetTime = clampSeekTarget(timestamp)
            // The state follows every request, even one the 150 ms throttle below drops, so the
            // slider never lags. Force skips the throttle. Example: with seeks at 0 ms and 100 ms,
            // the player moves only to the first target unless the second is forced.
            _state.update {
                it.copy(timestamp = targetTime)
            }

            val currentTime = System.currentTimeMillis()
            if (currentTime - lastSeekTime < MIN_SEEK_TO_MS && !force) return@catch_
            lastSeekTime = currentTime

            // Only restart the player if it isn't ready yet
            if (!isPlayerReady) {
                player.controls().stop()
                player.controls().start()
            }

            // Passing absolute position to VLC
            player.controls()?.setTime(targetTime + startTime)
            // A paused seek gets a job that waits for the seek to be accepted and then steps one
            // frame, so the new position is rendered. Play, stop, load, trim, reset and dispose
            // clear pendingSeekFrameEnabled, which calls that step off.
            if (!player.status().isPlaying()) {
                pendingSeekJob?.cancel()
                pendingSeekFrameEnabled = true
                pendingSeekJob = CoroutineScope(Dispatchers.Main).launch {
                    awaitSeekAck(targetTime)
                    if (!isReleased && pendingSeekFrameEnabled) {
                        player.controls()?.nextFrame()
                    }
                }
            }
        }
    }

    private fun clampSeekTarget(timestamp: Long): Long {
        val trimming = _trimmingState.value
        return if (trimming.isTrimmingVideo) {
            // Chained coerce calls rather than coerceIn: an inverted preview range (end below
            // start) yields previewTrimmingEnd instead of throwing.
            timestamp.coerceAtLeast(trimming.previewTrimmingStart)
                .coerceAtMost(trimming.previewTrimmingEnd)
        } else {
            // A negative duration counts as 0, so every target collapses to 0.
            timestamp.coerceAtLeast(0L)
                .coerceAtMost(_state.value.duration.coerceAtLeast(0L))
        }
    }

    /**
     * Suspends until the player's time reports a position within 2000 ms
     * of [targetTime], or until 300 ms have passed.
     *
     * We intentionally do NOT require that VLC can decode the target frame; we
     * want to know when VLC has accepted and started the seek so the follow-up
     * `nextFrame`/`play` call doesn't race it.
     */
    private suspend fun awaitSeekAck(targetTime: Long) {
        val deadline = System.currentTimeMillis() + SEEK_ACK_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            if (isReleased) return
            // player time is absolute; convert to controller-relative for comparison.
            val actualTime = (player.status().time() - startTime).coerceAtLeast(0L)
            // On timeout this just returns, so callers carry on as if the seek had been accepted.
            if (abs(actualTime - targetTime) <= SEEK_ACK_TOLERANCE_MS) return
            delay(SEEK_ACK_POLL_INTERVAL_MS)
        }
    }

    override fun setVolume(value: Float) {
        catch_ {
            if (isReleased) return@catch_
            // Volume 0..1 maps to 0..100, for example 0.456 → 45. The state keeps the unclamped
            // value.
            player.audio().setVolume((value * 100).toInt().coerceIn(0, 100))
            _state.update {
                it.copy(volume = value)
            }
        }
    }

    /**
     * Applies the requested [value] directly to the underlying player.
     */
    override fun setPlaybackSpeed(value: Double) {
        if (isReleased) return
        // Health sampling skips intervals while this rate isn't exactly 1.0.
        currentPlaybackRate = value
        player.controls().setRate(value.toFloat())
        _state.update { it.copy(playbackSpeed = value) }
    }

    override fun toggleSound() {
        catch_ {
            if (isReleased) return@catch_
            player.audio().mute()
            _state.update { it.copy(isMuted = !it.isMuted) }
        }
    }

    override fun rewind(offset: Long) {
        val currentTimestamp = state.value.timestamp
        val seekTimestamp = currentTimestamp + offset * 1000 // offset in seconds -> ms
        // Example: timestamp 12_000 with offset -5 gives 7_000. This clamps to the full duration,
        // and seekToExact then clamps again to the trim bounds.
        val boundTimestamp = seekTimestamp.coerceIn(0L, _state.value.duration.coerceAtLeast(0L))
        seekToExact(boundTimestamp)
    }

    override fun seekToExact(timestamp: Long) {
        catch_ {
            if (isReleased) return@catch_
            markDisruption()
            val target = clampSeekTarget(timestamp)
            if (player.status().isPlaying) {
                player.controls().setPause(true)
            }
            // Decode up to 240 frames forward from the landing point to reach the exact target.
            val frameDurationMs = ((1_000.0 / getFps()).toLong()).coerceAtLeast(1L)
            // 240 frames is about 8 s at 30 fps. A landing point further back than that stops
            // short of the target, though the timestamp already shows the target.
            seekAndDecodeTo(target, frameDurationMs, MAX_JUMP_DECODE_FRAMES)
        }
    }

    override fun nextFrame(frame: Int) {
        catch_ {
            if (isReleased) return@catch_
            if (frame == 0) return@catch_
            markDisruption()
            // Pause first so the forward path doesn't fight the backward path.
            if (player.status().isPlaying) {
                player.controls().setPause(true)
            }
            val fps = getFps()
            // toLong truncates: 29.97 fps gives 33 ms and 60 fps gives 16 ms. The 1 ms floor keeps
            // later divisions by the frame duration from dividing by zero.
            val frameDurationMs = (1_000.0 / fps).toLong().coerceAtLeast(1L)
            val currentTime = _state.value.timestamp
            if (frame > 0) {
                stepForward(frame, frameDurationMs)
            } else {
                // VLC doesn't expose previousFrame, so translate backward steps into a
                // seek: the frame count becomes a time delta using fps.
                val targetMs = (currentTime + frame * frameDurationMs).coerceAtLeast(0L)
                // Example at 30 fps: frame = -3 from 1_000 ms targets 1_000 − 99 = 901 ms. The
                // target never goes below 0.
                stepBackwardTo(targetMs, frameDurationMs)
            }
        }
    }

    /** Forward steps: call VLC's [nextFrame] once per frame, never stepping past the duration. */
    private fun stepForward(steps: Int, frameDurationMs: Long) {
        val duration = _state.value.duration
        val startMs = _state.value.timestamp
        var advanced = 0
        for (i in 0 until steps) {
            val next = startMs + (advanced + 1) * frameDurationMs
            // Example with 33 ms frames, timestamp 9_950, duration 10_000 and 3 steps: 9_983
            // passes and 10_016 exceeds the duration, so one nextFrame is sent and the timestamp
            // becomes 9_983.
            if (next > duration) break
            player.controls()?.nextFrame()
            advanced++
        }
        // The new timestamp is computed from the step count, not read back from the player.
        val newTs = (startMs + advanced * frameDurationMs).coerceAtMost(duration)
        _state.update { it.copy(timestamp = newTs) }
    }

    /** Backward step. Outside Windows this is a seek-and-decode with a small
     *  decode budget. On Windows the player seeks one frame before the target,
     *  muted and playing so the decoder moves on, and a follow-up job pauses it
     *  again; [suppressPlayingStateUpdates] keeps playing-state updates from
     *  re-anchoring onto the transient position meanwhile. */
    private fun stepBackwardTo(targetMs: Long, frameDurationMs: Long) {
        if (isWindows()) {
            // Invalidate any in-flight seek-and-decode so it can't snap the timestamp afterwards.
            seekGeneration.incrementAndGet()

            _state.update { it.copy(timestamp = targetMs) }
            // Mute during the step so users don't hear the transient frame(s)
            // the player plays through.
            // A step while an earlier one is pending keeps that step's reading, since the player is
            // muted by it. Only a mute a step applied is undone later. A mute that was already on stays.
            val wasMuted = if (backStepRetryJob?.isActive == true) backStepWasMuted else player.audio().isMute()
            backStepWasMuted = wasMuted
            if (!wasMuted) player.audio().setMute(true)
            // Hold the playing-state updates so they can't re-anchor to VLC's pre-target reading.
            suppressPlayingStateUpdates = true

            // One frame before target, play (not pause) so the decoder moves forward.
            val tickOneMs = (targetMs - frameDurationMs).coerceAtLeast(0L)
            // Example with 33 ms frames: target 901 seeks to 868 (plus startTime), plays, and the
            // job below pauses it after 33 ms.
            player.controls()?.setTime(tickOneMs + startTime)
            player.controls()?.play()
            backStepRetryJob?.cancel()
            // A newer back-step cancels the previous job, so only the latest one pauses and clears
            // suppressPlayingStateUpdates.
            backStepRetryJob = CoroutineScope(Dispatchers.Main).launch {
                delay(frameDurationMs)
                if (!isReleased) {
                    player.controls()?.setPause(true)
                }
                // Cleared even after release, so the flag can't stay set.
                suppressPlayingStateUpdates = false
                if (!wasMuted && !isReleased) player.audio().setMute(false)
            }
        } else {
            // Seek and decode forward with a small decode budget.
            seekAndDecodeTo(targetMs, frameDurationMs, MAX_BACK_STEP_DECODE_FRAMES)
        }
    }

    /** Seek to [seekToMs], wait for VLC to acknowledge the seek, then step
     * forward the number of frames between the landed time and [targetMs],
     * capped at [maxDecodeFrames].
     *
     * Generation-guarded: bumps [seekGeneration] on entry and only writes the
     * final timestamp if no newer seek has started since. */
    private fun seekAndDecodeTo(
        targetMs: Long,
        frameDurationMs: Long,
        maxDecodeFrames: Int,
        seekToMs: Long = targetMs,
    ) {
        // Every seek-and-decode and every Windows back-step bumps the generation. Only the final
        // timestamp write checks it. The decode loop stops only on release or a cleared
        // pendingSeekFrameEnabled.
        val myGen = seekGeneration.incrementAndGet()
        _state.update { it.copy(timestamp = targetMs) }
        // Player time is controller time plus startTime. With a trim from 30_000 to 45_000, a
        // target of 5_000 is set as 35_000.
        player.controls()?.setTime(seekToMs + startTime)
        pendingSeekFrameEnabled = true
        // This job isn't held in pendingSeekJob, so cancelling that job doesn't stop it. Clearing
        // pendingSeekFrameEnabled or releasing does.
        CoroutineScope(Dispatchers.Main).launch {
            awaitSeekAck(targetMs)
            if (isReleased || !pendingSeekFrameEnabled) return@launch
            // Absolute VLC time → convert to controller time for comparison.
            val initialVlcMs = (player.status().time() - startTime).coerceAtLeast(0L)
            // Example at 30 fps (33 ms frames): target 1_000, landed at 900 gives delta 100 and
            // (100 + 16) / 33 = 3 ticks, then capped at maxDecodeFrames. A landing past the target
            // gives 0 ticks.
            val deltaMs = (targetMs - initialVlcMs).coerceAtLeast(0L)
            // Round to the nearest frame.
            val maxTicks = ((deltaMs + frameDurationMs / 2) / frameDurationMs)
                .toInt()
                .coerceIn(0, maxDecodeFrames)
            repeat(maxTicks) { _ ->
                if (isReleased || !pendingSeekFrameEnabled) return@launch
                player.controls()?.nextFrame()
            }
            // Snap the controller timestamp to the exact target only if no newer
            // seek has started — otherwise we'd overwrite the live slider position.
            if (seekGeneration.get() == myGen) {
                _state.update { it.copy(timestamp = targetMs) }
            }
        }
    }

    /** Native frame rate. Prefers the cached value, then VLC's track info, then
     * the video metadata, then 30 fps as a last resort. */
    private fun getFps(): Double {
        // The rate is cached until load clears it, including the 30 fps fallback, so track info
        // that appears later isn't picked up for the same file.
        detectedFps?.let { return it }
        val fromVlc = runCatching {
            val track = player.media()?.info()?.videoTracks()?.firstOrNull()
            val num = track?.frameRate() ?: 0
            val den = track?.frameRateBase() ?: 0
            // Missing or zero numerator or denominator falls through instead of dividing. Example:
            // 30000 / 1001 ≈ 29.97.
            if (num > 0 && den > 0) num.toDouble() / den.toDouble() else null
        }.getOrNull()
        val fromMetadata = runCatching {
            // A value such as "29.97 fps" keeps the text before the first space. Zero, negative or
            // unparsable values fall through to the default.
            _state.value.video?.metadata?.formattedFrameRate?.substringBefore(' ')
                ?.trim()?.toDoubleOrNull()?.takeIf { it > 0.0 }
        }.getOrNull()
        val detected = fromVlc ?: fromMetadata ?: 30.0
        detectedFps = detected
        return detected
    }

    /** Cumulative FRAME-mode rendered frames and the player's current time (ms). */
    fun playbackStats(): Pair<Long, Long> {
        // Player time falls back to 0 if the status call throws.
        val playerMs = runCatching { player.status().time() }.getOrDefault(0L)
        // The frame counter is read from RenderCallbackAdapter itself, not from adapter. Health
        // code only uses the difference between two readings.
        return RenderCallbackAdapter.renderedFrames.get() to playerMs
    }

    override fun takeSnapshot() {
        if (isReleased) return
        // The file name uses the absolute time in the source file, not the trim-relative one.
        val currentTime = _state.value.timestamp + startTime
        val currentTimeSeconds = currentTime.toFFMpegTimeStamp()
        // ':' and '.' become '_', keeping the name valid on Windows.
        val currentTimeFormatted = currentTimeSeconds.replace(":", "_").replace(".", "_")
        val videoName = File(videoFilePath).nameWithoutExtension
        val imageName = "${videoName}_$currentTimeFormatted.jpg"
        val picturesFolder = SettingsManager.settings.exportLocation
        val picturesPath = if (isWindows()) {
            "$picturesFolder\\${imageName}"
        } else {
            "$picturesFolder/${imageName}"
        }
        val file = File(picturesPath)

        // isSnapshotInProgress stays true until the save on IO finishes.
        _state.update {
            it.copy(isSnapshotInProgress = true)
        }
        CoroutineScope(Dispatchers.IO).launch {
            if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
                // In this mode the snapshot is resized to 16:9 when the frame isn't close to it
                if (adapter.isAspectCloseEnough == false) {
                    val newSize = convertTo16x9(adapter.width, adapter.height)
                    player.snapshots().save(file, newSize.first, newSize.second)
                } else {
                    player.snapshots().save(file)
                }
            } else {
                player.snapshots().save(file)
            }
            _state.update {
                it.copy(isSnapshotInProgress = false)
            }
            openFolder(picturesPath)
        }
    }

    override fun toggleFullScreen() {
        val isFullScreen = !_state.value.isFullScreen
        _state.update {
            it.copy(
                isFullScreen = isFullScreen,
            )
        }
        _trimmingState.update {
            // Entering or leaving full screen always ends trimming mode.
            it.copy(isTrimmingVideo = false)
        }
        WindowManager.toggleFullScreen(isFullScreen)
    }

    override fun reset() {
        if (isReleased) return
        pendingSeekJob?.cancel()
        pendingSeekFrameEnabled = false
        startTime = 0L
        endTime = 0L
        isPlayerReady = false
        videoFilePath = ""
        // Stop errors are ignored so the state reset below always happens.
        try {
            player.controls().stop()
        } catch (e: Exception) {
        }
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
        trimming(_trimmingState.value.previewTrimmingStart, _trimmingState.value.previewTrimmingEnd)
    }

    override fun startTrimmingVideo() {
        if (isReleased) return
        markDisruption()
        var isNeedSeek = false
        // A previewTrimmingEnd of 0 means unset and is widened to the full duration.
        if (_trimmingState.value.previewTrimmingEnd == 0L) {
            _trimmingState.update {
                it.copy(
                    previewTrimmingEnd = _state.value.duration
                )
            }
        }
        // A default preview start is chosen only when no trim is committed and more than 1.5 s
        // remain.
        if (_state.value.duration - _state.value.timestamp > MIN_TRIM_MS &&
            _state.value.trimmingStart == 0L &&
            _state.value.trimmingEnd == 0L
        ) {
            isNeedSeek = true
            val duration = _state.value.duration
            val currentPos = _state.value.timestamp
            val trimEnd = _trimmingState.value.previewTrimmingEnd.coerceAtMost(duration)

            // The preview window is kept at least 10 s long. Duration 60_000 at position 55_000
            // gives start 50_000, and a clip under 10 s starts at 0.
            val trimStart = if (trimEnd - currentPos < MIN_TRIM_DURATION_MS) {
                (trimEnd - MIN_TRIM_DURATION_MS).coerceAtLeast(0L)
            } else {
                currentPos
            }
            _trimmingState.update {
                it.copy(
                    previewTrimmingStart = trimStart
                )
            }
        }
        isPlayerReady = false
        pendingSeekJob?.cancel()
        pendingSeekFrameEnabled = false
        // fromSeconds is taken from the old trim offset before startTime is zeroed, so the preview
        // reopens the whole file paused at the previous trim start. From here on, controller and
        // player times are equal until trimming() sets a new offset.
        val fromSeconds = millisecondsToVlcSeconds(startTime)
        player.media().start(videoFilePath, ":start-paused", ":start-time=${fromSeconds}")
        startTime = 0L
        endTime = 0L
        _trimmingState.update {
            it.copy(isTrimmingVideo = true)
        }
        // The timestamp becomes the committed trimmingStart, which is 0 whenever isNeedSeek is
        // set. The forced seekTo below then clamps it up to previewTrimmingStart, because trimming
        // mode is already on.
        _state.update {
            it.copy(
                timestamp = state.value.trimmingStart,
                duration = player.status().length(),
            )
        }
        if (isNeedSeek) {
            seekTo(_state.value.timestamp, true)
        }
    }

    override fun startTrimmingVideoForUpride() {
        val video = _state.value.video ?: return
        val incidentSeconds = video.metadata.incidentMarkTime ?: return
        val incidentMs = incidentSeconds * 1000L
        val durationMs = _state.value.duration.coerceAtLeast(0L)

        // This takes a ±20 s window around the incident, clamped to the clip. An incident at 10 s
        // in a 60_000 ms clip gives 0..30_000. to never falls below from.
        val from = (incidentMs - TRIM_BUFFER).coerceIn(0L, durationMs)
        val to = (incidentMs + TRIM_BUFFER).coerceIn(from, durationMs)

        AppFileLogger.logVerbose("startTrimmingVideoForUpride | incidentSeconds=$incidentSeconds incidentMs=$incidentMs durationMs=$durationMs from=$from to=$to")

        _trimmingState.update {
            it.copy(
                previewTrimmingStart = from,
                previewTrimmingEnd = to
            )
        }
        _state.update {
            it.copy(timestamp = from)
        }
        startTrimmingVideo()
    }

    override fun stopTrimmingVideo() {
        // Without a committed trim, leaving trimming just pauses. Otherwise the committed trim is
        // reloaded rather than the preview range.
        if (state.value.trimmingStart <= 0L && state.value.trimmingEnd <= 0L) {
            pause()
            _trimmingState.update {
                it.copy(isTrimmingVideo = false)
            }
        } else {
            trimming(state.value.trimmingStart, state.value.trimmingEnd)
        }
    }

    override fun trimming(from: Long, to: Long) {
        if (isReleased) return
        markDisruption()
        isPlayerReady = false
        pendingSeekJob?.cancel()
        pendingSeekFrameEnabled = false
        val duration = to - from
        // From here, controller times are relative to from. trimming(30_000, 45_000) gives
        // duration 15_000, timestamp 0 is player time 30_000, and run-time ends playback at
        // 45_000.
        startTime = from
        endTime = to
        player.controls().setTime(from)

        val fromSeconds = millisecondsToVlcSeconds(from)
        val durationSeconds = millisecondsToVlcSeconds(duration)
        player.media().start(videoFilePath, ":start-paused", ":start-time=${fromSeconds}", ":run-time=${durationSeconds}")

        _trimmingState.update {
            it.copy(isTrimmingVideo = false)
        }
        _state.update {
            it.copy(
                timestamp = 0L,
                duration = duration,
                trimmingStart = from,
                trimmingEnd = to
            )
        }
    }

    override fun updatePreviewTrimming(from: Long, to: Long) {
        _trimmingState.update {
            it.copy(
                previewTrimmingStart = from,
                previewTrimmingEnd = to,
            )
        }
    }

    override fun setTrimmingMode(enabled: Boolean) {
        _trimmingState.update {
            it.copy(isTrimmingVideo = enabled)
        }
    }

    override fun rotateVideo() {
        if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
            adapter.isRotate = !adapter.isRotate
        }
        _state.update {
            it.copy(isRotate = !it.isRotate)
        }
    }

    override fun toggleVideoInfo() {
        val isVideoInfoShow = !_state.value.isVideoInfoShow
        _state.update {
            it.copy(
                isVideoInfoShow = isVideoInfoShow,
            )
        }
        saveToggleVideoInfoState(isVideoInfoShow)
    }

    override val savedToggleVideoInfoState: Boolean
        get() {
            val prefs = Preferences.userRoot().node("VideoPlayerController")
            // Defaults to false when never saved.
            return prefs.getBoolean("isVideoInfoShow", false)
        }

    // ------------------------------------------------------------------
    // Playback-health monitoring (FRAME mode)
    // ------------------------------------------------------------------

    /** Accepts the pending quality suggestion: switches to the suggested quality
     * and measures playback afterwards. [dontShowAgain]=true opts out permanently. */
    fun acceptQualitySuggestion(dontShowAgain: Boolean) {
        val target = _qualitySuggestion.value ?: return
        _qualitySuggestion.value = null
        if (dontShowAgain) {
            SettingsManager.markFeatureSeen("video_quality_prompt_optout")
        }
        // Set before the quality change so the monitor's next mode is RECOVERY. Recovery outranks
        // the opt-out in currentHealthMode.
        recoveryPending = true
        struggleStreak = 0
        // This update reaches the collector in init, which reloads the file.
        SettingsManager.updateVideoPreviewQuality(target)
    }

    /** Dismisses the quality suggestion (UI collects [qualitySuggestion]).
     * [dontShowAgain]=true opts out permanently; the player keeps running at its
     * current quality. */
    fun dismissQualitySuggestion(dontShowAgain: Boolean) {
        _qualitySuggestion.value = null
        if (dontShowAgain) {
            SettingsManager.markFeatureSeen("video_quality_prompt_optout")
        } else {
            // Back off for 30s so the prompt doesn't immediately re-appear.
            declineCooldownUntilMs = System.currentTimeMillis() + DECLINE_COOLDOWN_MS
            struggleStreak = 0
            // This restarts sampling, which a raised suggestion stopped. Struggling samples during
            // the cooldown still build the streak.
            startHealthMonitor()
        }
    }

    /** Reloads the current file so a changed preview quality takes effect,
     * restoring the position, the trim range and the play/pause state. */
    internal fun reloadForQualityChange() {
        if (isReleased) return
        if (Constants.VLC_DISPLAY_MODE != VLCDisplayMode.FRAME) return // no quality axis in SWING/NATIVE
        if (videoFilePath.isBlank()) return

        stopHealthMonitor()
        // Position, play state and trim offset are captured before the reload restarts the media.
        val wasPlaying = player.status().isPlaying
        val resumeMs = _state.value.timestamp
        val trimStart = startTime
        // A trim is active only when endTime is past startTime. Both at 0 means the whole file.
        val trimActive = endTime > startTime

        isReloading = true
        isPlayerReady = false
        pendingSeekJob?.cancel()
        pendingSeekFrameEnabled = false
        // Force the aspect check to run again for the reloaded stream.
        adapter.isAspectCloseEnough = null
        // Treat the reload as a disruption so health sampling starts over.
        markDisruption()
        if (trimActive) {
            val fromSeconds = millisecondsToVlcSeconds(startTime)
            val durationSeconds = millisecondsToVlcSeconds(endTime - startTime)
            if (wasPlaying) {
                player.media().start(videoFilePath, ":start-time=$fromSeconds", ":run-time=$durationSeconds")
            } else {
                player.media().start(videoFilePath, ":start-paused", ":start-time=$fromSeconds", ":run-time=$durationSeconds")
            }
        } else {
            if (wasPlaying) player.media().start(videoFilePath)
            else player.media().startPaused(videoFilePath)
        }
        // Restore the position once the reloaded stream is ready (or after 3s).
        reloadJob?.cancel()
        reloadJob = CoroutineScope(Dispatchers.Main).launch {
            val deadline = System.currentTimeMillis() + RELOAD_READY_TIMEOUT_MS
            // Polls every 10 ms. After 3 s the position is restored even if the player never
            // became ready.
            while (!isPlayerReady && !isReleased && System.currentTimeMillis() < deadline) delay(10)
            if (isReleased) return@launch
            _state.update { it.copy(timestamp = resumeMs) }
            player.controls()?.setTime(resumeMs + trimStart)
            if (wasPlaying) {
                isReloading = false
                return@launch
            }
            // When paused, step one frame so the restored position is rendered.
            awaitSeekAck(resumeMs)
            if (!isReleased && !player.status().isPlaying) player.controls()?.nextFrame()
            isReloading = false
        }
    }

    /** Records a playback disruption (load, seek, trim, reload) and resets the
     * health baseline and the recovery window, so the next interval isn't judged
     * against stale numbers. */
    private fun markDisruption() {
        lastDisruptionMs = System.currentTimeMillis()
        resetHealthBaseline()
        resetRecoveryWindow()
    }

    private fun resetHealthBaseline() {
        struggleStreak = 0
        lastSampleValid = false
    }

    internal fun startHealthMonitor() {
        val mode = currentHealthMode()
        if (mode == HealthMode.NONE) return
        // No-op for NONE or when a monitor is already running. Samples once a second on Default.
        if (healthJob?.isActive == true) return
        healthMode = mode
        resetHealthBaseline()
        resetRecoveryWindow()
        healthJob = CoroutineScope(Dispatchers.Default).launch {
            while (isActive && !isReleased) {
                delay(HEALTH_SAMPLE_INTERVAL_MS)
                sampleHealth()
            }
        }
    }

    internal fun stopHealthMonitor() {
        healthJob?.cancel()
        healthJob = null
    }

    /** Picks the monitor mode: recovery while a quality drop is being measured,
     * detection when the prompt isn't opted out and a lower quality exists,
     * otherwise none. Only FRAME mode outside trimming is monitored. */
    private fun currentHealthMode(): HealthMode {
        val eligible =
            Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME &&
                !_trimmingState.value.isTrimmingVideo
        if (!eligible) return HealthMode.NONE
        val optedOut = SettingsManager.isFeatureSeen("video_quality_prompt_optout")
        val hasLowerPreset =
            SettingsManager.settings.videoPreviewQuality.lower() != null
        return when {
            // Recovery is checked before the opt-out, so an accepted drop is still measured after
            // opting out.
            recoveryPending -> HealthMode.RECOVERY
            optedOut -> HealthMode.NONE
            hasLowerPreset -> HealthMode.DETECT
            else -> HealthMode.NONE
        }
    }

    private fun sampleHealth() {
        when (healthMode) {
            HealthMode.DETECT -> sampleDetect()
            HealthMode.RECOVERY -> sampleRecovery()
            HealthMode.NONE -> stopHealthMonitor()
        }
    }

    /** Collect one interval of playback health. Returns null when the interval
     * doesn't yield a clean reading (caller resets its rolling state). */
    private fun nextSample(): HealthSample? {
        if (isReleased || !player.status().isPlaying ||
            currentPlaybackRate != NORMAL_PLAYBACK_RATE || _trimmingState.value.isTrimmingVideo
        ) {
            resetHealthBaseline()
            return null
        }
        val nowMs = System.currentTimeMillis()
        val (frames, playerMs) = playbackStats()
        // The first reading after a reset only sets the baseline and yields nothing.
        if (!lastSampleValid) {
            lastSampleWallMs = nowMs
            lastSamplePlayerMs = playerMs
            lastSampleFrames = frames
            lastSampleValid = true
            return null
        }
        val dWall = nowMs - lastSampleWallMs
        val dPlayer = playerMs - lastSamplePlayerMs
        val dFrames = frames - lastSampleFrames
        // The baseline moves even for rejected intervals, so the next one starts from this
        // reading.
        lastSampleWallMs = nowMs
        lastSamplePlayerMs = playerMs
        lastSampleFrames = frames
        // Reject disrupted intervals: a disruption in the last 2.5s leaves half-warmed
        // numbers, and a player clock leaping far ahead of the wall clock isn't a clean reading.
        val invalid = dWall <= 0L ||
            nowMs - lastDisruptionMs < HEALTH_WARMUP_MS ||
            dPlayer < 0L || dPlayer > dWall * HEALTH_MAX_ADVANCE_MULTIPLE
        if (invalid) return null
        val renderedFps = dFrames * 1000.0 / dWall
        // Example: dWall 1_000 and dPlayer 800 is below 850, so the clock is behind. 15 frames in
        // 1_000 ms is 15 fps.
        val clockBehind = dPlayer < dWall * HEALTH_BEHIND_RATIO
        return HealthSample(dWall, dPlayer, dFrames, renderedFps, clockBehind)
    }

    /** Detection: a player clock falling behind the wall clock, or a rendered
     * rate under 18 fps, counts as struggling; four struggling samples in a row
     * outside the decline cooldown raise the suggestion. */
    private fun sampleDetect() {
        val s = nextSample()
        if (s == null) {
            struggleStreak = 0
            return
        }
        val struggling = s.clockBehind || s.renderedFps < HEALTH_MIN_SMOOTH_FPS
        if (!struggling) {
            struggleStreak = 0
            return
        }
        struggleStreak++
        val inCooldown = System.currentTimeMillis() < declineCooldownUntilMs
        // The streak keeps growing during the cooldown. After four in a row, the first struggling
        // sample past the cooldown raises the suggestion.
        if (struggleStreak >= HEALTH_SUSTAINED_SAMPLES && !inCooldown) {
            fireChoppyDetected(s)
        }
    }

    /** Recovery: accumulate 10 seconds of samples after an accepted quality
     * drop, then report the result. */
    private fun sampleRecovery() {
        val s = nextSample()
        if (s == null) {
            // Any unclean interval restarts the window, so the 10 s must be unbroken.
            resetRecoveryWindow()
            return
        }
        recoveryFramesAcc += s.dFrames
        recoveryPlayerMsAcc += s.dPlayer
        recoveryWallMsAcc += s.dWall
        // This takes about ten 1 s samples.
        if (recoveryWallMsAcc >= HEALTH_RECOVERY_MS) fireRecoveryMeasured()
    }

    private fun fireChoppyDetected(sample: HealthSample) {
        // With no lower preset nothing is suggested and the monitor keeps running.
        val target = SettingsManager.settings.videoPreviewQuality.lower() ?: return
        AppFileLogger.logVerbose(
            "Playback health: sustained struggle → suggesting ${target.title} " +
                "(renderedFps=${sample.renderedFps.toInt()}, clockBehind=${sample.clockBehind})",
        )
        PlaybackHealthReporter.reportChoppyPlayback(sample.renderedFps, getFps(), sample.clockBehind)
        _qualitySuggestion.value = target
        // Sampling stops once the suggestion is raised. Dismissing without opting out restarts it.
        stopHealthMonitor()
    }

    private fun fireRecoveryMeasured() {
        val avgRenderedFps = if (recoveryWallMsAcc > 0L) {
            // Example: 240 frames over 10_000 ms is 24 fps.
            recoveryFramesAcc * 1000.0 / recoveryWallMsAcc
        } else {
            0.0
        }
        val avgClockBehind = recoveryPlayerMsAcc < recoveryWallMsAcc * HEALTH_BEHIND_RATIO
        AppFileLogger.logVerbose(
            "Playback health: sampled playback after quality drop " +
                "(avgRenderedFps=${avgRenderedFps.toInt()}, clockBehind=$avgClockBehind)",
        )
        PlaybackHealthReporter.reportPlaybackRecovered(avgRenderedFps, getFps(), avgClockBehind)
        recoveryPending = false
        resetHealthBaseline()
        resetRecoveryWindow()
        // Re-picks the mode now that recovery is done, which may switch back to detection.
        healthMode = currentHealthMode()
        if (healthMode == HealthMode.NONE) stopHealthMonitor()
    }

    private fun resetRecoveryWindow() {
        recoveryFramesAcc = 0L
        recoveryPlayerMsAcc = 0L
        recoveryWallMsAcc = 0L
    }
}
