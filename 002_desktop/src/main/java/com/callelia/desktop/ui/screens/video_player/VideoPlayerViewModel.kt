package com.callelia.desktop.ui.screens.video_player

const val S_TO_MS_LONG = 1_000L
/**
 * Built from S_TO_MS_LONG: 15 * 1_000 = 15_000 ms, that is 15 seconds.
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
/**
 * Splits scrub lag into three bands: below 500 ms, 500 to 1200 ms, and above.
 */
private const val SCRUB_LAG_HIGH_MS = 1200L
private const val SCRUB_DRAIN_MS_MIN = 150L
private const val SCRUB_DRAIN_MS_MID = 200L
private const val SCRUB_DRAIN_MS_MAX = 350L
