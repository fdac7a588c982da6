package com.callelia.desktop.ui.screens.create_video.view_models

private const val MS_TO_S = 1000

/**
 * Buffer in milliseconds between trim in/out and clip boundaries.
 */
private const val CLIP_BUFFER_MS = 100L

/**
 * Minimum trim buffer in milliseconds.
 */
private const val MIN_TRIM_BUFFER = 10_000L
private const val NEXT_CLIP_DELAY = 350L
private const val CLOSE_ADVANCED_SYNC_DELAY = 100L
private const val VIDEO_ALREADY_ADDED_DELAY = 500L
private const val MIN_PATH_LEN = 5

// ---- Scrub restart tuning ----
/** Drain durations used when restarting playback after a scrub. */
private const val SCRUB_DRAIN_MS_MIN = 150L
/**
 * These differ from the video player's values of 300 and 500 ms.
 */
private const val SCRUB_DRAIN_MS_MID = 500L
private const val SCRUB_DRAIN_MS_MAX = 1000L

/** Lag thresholds in ms that pick the drain duration. */
private const val SCRUB_LAG_MID_MS = 400L
private const val SCRUB_LAG_HIGH_MS = 800L

/** Tolerance for treating the player as "at clip end" when advancing to the next clip. */
private const val CLIP_END_EPSILON_MS = 250L

private const val SIGN_OUT_DELAY = 60000L

/** Distance in ms from a clip's end that counts as near the end when seeking. */
private const val SEEK_NEAR_CLIP_END_MS = 400L

/** Settle time in ms after switching clips. */
private const val CLIP_SWITCH_SETTLE_MS = 500L

/** Bytes to read from a file when pre-loading a clip. */
private const val PRELOAD_READ_BYTES = 4 * 1024 * 1024

/**
 * Polling interval and timeout when waiting for the player to start playing.
 */
private const val PLAY_READY_POLL_MS = 200L
/**
 * This allows at most 10 polls of 200 ms each.
 */
private const val PLAY_READY_TIMEOUT_MS = 2_000L
