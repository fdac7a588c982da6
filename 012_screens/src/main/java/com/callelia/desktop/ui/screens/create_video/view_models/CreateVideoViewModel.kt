package com.callelia.desktop.ui.screens.create_video.view_models

/**
 * 60,000 ms is one minute.
 */
private const val SIGN_OUT_DELAY = 60_000L

/**
 * This is an Int, while MS_PER_SECOND below is a Long; both equal 1000.
 */
private const val MS_TO_S = 1000

private const val CLIP_BUFFER_MS = 100L
private const val MIN_TRIM_BUFFER = 10_000L

// Delay before moving on to the next clip.
private const val NEXT_CLIP_DELAY = 350L

// Delay before closing advanced sync.
private const val CLOSE_ADVANCED_SYNC_DELAY = 100L

// Delay used for the "video already added" message.
private const val VIDEO_ALREADY_ADDED_DELAY = 500L

private const val MIN_PATH_LEN = 5

// Tolerance around a clip's end.
private const val CLIP_END_EPSILON_MS = 250L
// Distance from a clip's end within which a seek counts as near the end.
private const val SEEK_NEAR_CLIP_END_MS = 400L

// Settle time after switching clips.
private const val CLIP_SWITCH_SETTLE_MS = 500L

/**
 * 4 * 1024 * 1024 = 4,194,304 bytes, or 4 MiB.
 */
private const val PRELOAD_READ_BYTES = 4 * 1024 * 1024

private const val MS_PER_SECOND = 1000L

// Scrub drain durations and the lag thresholds that pick between them.
private const val SCRUB_DRAIN_MS_MIN = 150L
private const val SCRUB_DRAIN_MS_MID = 500L
private const val SCRUB_DRAIN_MS_MAX = 1000L
/**
 * The 400 ms and 800 ms lag thresholds stay in ascending order, matching the ascending 150, 500
 * and 1000 ms drains.
 */
private const val SCRUB_LAG_MID_MS = 400L
private const val SCRUB_LAG_HIGH_MS = 800L

// Poll interval while waiting for playback to be ready.
private const val PLAY_READY_POLL_MS = 200L

// Maximum wait for playback to become ready.
private const val PLAY_READY_TIMEOUT_MS = 2000L
