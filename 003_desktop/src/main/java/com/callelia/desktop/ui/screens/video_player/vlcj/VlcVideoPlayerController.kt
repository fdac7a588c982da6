package com.callelia.desktop.ui.screens.video_player.vlcj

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
