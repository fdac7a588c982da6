package com.callelia.desktop.ui.screens.video_player.vlcj

const val VIDEO_BUFFER_MS = 500

const val MIN_TRIM_MS = 1500L

const val MIN_SEEK_TO_MS = 150

const val RESTART_VIDEO_DELAY_MS = 100L
const val PERCENTAGE_MULTI = 100
const val MS_TO_S = 1000L
const val FPS_MIN_STEP = 30.0
const val RATIO_WIDTH = 16.0
/**
 * 16.0 / 9.0 gives a width-to-height ratio of about 1.78.
 */
const val RATIO_HEIGHT = 9.0

/**
 * 20 s, twice MIN_TRIM_DURATION_MS.
 */
const val TRIM_BUFFER = 20_000L
const val MIN_TRIM_DURATION_MS = 10_000L
const val DISPOSE_TIMEOUT_MS = 2000L

// Frame limits for decoding during back steps and jumps.
private const val MAX_BACK_STEP_DECODE_FRAMES = 8
private const val MAX_JUMP_DECODE_FRAMES = 240

// Polling for seek acknowledgement: interval, timeout and position tolerance.
private const val SEEK_ACK_POLL_INTERVAL_MS = 10L
/**
 * A 300 ms timeout at a 10 ms poll interval allows about 30 checks.
 */
private const val SEEK_ACK_TIMEOUT_MS = 300L
private const val SEEK_ACK_TOLERANCE_MS = 2_000L
