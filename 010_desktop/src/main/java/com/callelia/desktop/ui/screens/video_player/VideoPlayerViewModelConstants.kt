package com.callelia.desktop.ui.screens.video_player

const val SECONDS = 60

// ---- Scrub restart tuning ----
/** Drain durations used when restarting playback after a scrub. */
private const val SCRUB_DRAIN_MS_MIN = 150L
/**
 * These are lower than the create-video screen's values of 500 and 1,000 ms.
 */
private const val SCRUB_DRAIN_MS_MID = 300L
private const val SCRUB_DRAIN_MS_MAX = 500L

/** Lag thresholds in ms that pick the drain duration. */
private const val SCRUB_LAG_MID_MS = 400L
private const val SCRUB_LAG_HIGH_MS = 800L

/**
 * Declared as Long, so arithmetic with it is done in Long.
 */
const val S_TO_MS_LONG = 1000L
const val START_TIME = 15000L
const val LEN_OF_ARRAY = 50L
const val INCIDENT_SEEK_DELAY_MS = 50L
const val SHORT_DELAY_MS = 25L
const val LONG_DELAY_MS = 500L
const val PERCENTAGE_VAL = 100.0
