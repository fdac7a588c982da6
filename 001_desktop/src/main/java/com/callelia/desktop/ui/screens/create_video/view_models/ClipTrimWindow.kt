@file:JvmName("CreateVideoViewModelKt")

package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.models.video.Video
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

private const val SIGN_OUT_DELAY = 60000L
private const val MS_TO_S = 1000
private const val CLIP_BUFFER_MS = 100L
private const val MIN_TRIM_BUFFER = 10000L
private const val NEXT_CLIP_DELAY = 350L
private const val CLOSE_ADVANCED_SYNC_DELAY = 100L
private const val VIDEO_ALREADY_ADDED_DELAY = 500L
private const val MIN_PATH_LEN = 5

/** Treat playback within this many ms before logical clip end as time to advance to the next clip. */
private const val CLIP_END_EPSILON_MS = 250L

/** If seek is committed within this many ms of logical end (external slider), snap to clip start. */
private const val SEEK_NEAR_CLIP_END_MS = 400L

/**
 * After killing the previous player and creating a new one, we deliberately wait
 * before doing anything else.
 */
private const val CLIP_SWITCH_SETTLE_MS = 500L

/**
 * Number of bytes read from each end of a video file during preload.
 */
private const val PRELOAD_READ_BYTES = 4 * 1024 * 1024

private const val MS_PER_SECOND = 1000L

// ─── Scrubber drain thresholds ───────────────────────────────────────────────
/** If queued drain time is at or below this, wait only this long. */
private const val SCRUB_DRAIN_MS_MIN = 150L
/** If queued lag is between [SCRUB_LAG_MID_MS] and [SCRUB_LAG_HIGH_MS], scale drain to this. */
private const val SCRUB_DRAIN_MS_MID = 500L
/** Hard ceiling on how long we wait for in-flight jobs to drain. */
private const val SCRUB_DRAIN_MS_MAX = 1000L
/** Lower lag threshold for [SCRUB_DRAIN_MS_MID]. */
private const val SCRUB_LAG_MID_MS = 400L
/** Upper lag threshold; above it → [SCRUB_DRAIN_MS_MAX]. */
private const val SCRUB_LAG_HIGH_MS = 800L
/** Polling cadence for the play-ready gate. */
private const val PLAY_READY_POLL_MS = 200L
/** Maximum time we wait for both players to render frame-0 before force-releasing the gate. */
private const val PLAY_READY_TIMEOUT_MS = 2000L

/**
 * Clamps every field into range so callers never see an end before the start or beyond the file. A
 * negative duration becomes 0.
 */
internal fun Video.normalizedTrim(): NormalizedClipTrim {
    val fullDurationMs = metadata.durationInMillis.coerceAtLeast(0)
    val startMs = trimStartMs.coerceIn(0, fullDurationMs)
    val endMs = when {
        // This check must come first. Otherwise a 0 end with a positive start would hit the next
        // branch and collapse the window to empty.
        trimEndMs == 0L -> fullDurationMs   // sentinel: untrimmed end
        // The window becomes empty rather than inverted.
        trimEndMs < startMs -> startMs
        trimEndMs > fullDurationMs -> fullDurationMs
        else -> trimEndMs
    }
    return NormalizedClipTrim(fullDurationMs, startMs, endMs)
}

/**
 * Returns the export window when this is a 2-clip list, the first clip's end is untrimmed (full file)
 * and the second clip's start is untrimmed (full file); otherwise null.
 */
fun getFramePerfectTwoClipExportWindow(
    videos: List<Video>
): FramePerfectTwoClipExportWindow? {
    // Only exactly two clips qualify.
    if (videos.size != 2) return null
    val clip1Trim = videos[0].normalizedTrim()
    val clip2Trim = videos[1].normalizedTrim()
    // The join point must lie inside the window, so clip 1 must run to its end and clip 2 must
    // begin at its start.
    if (!clip1Trim.isEndUntrimmed || !clip2Trim.isStartUntrimmed) return null

    // Clip 2's end is offset by clip 1's full length. If clip 1 is 60000 ms starting at 15000 and
    // clip 2 ends at 20000, the window is 15000..80000.
    return FramePerfectTwoClipExportWindow(
        trimmingVideoStart = clip1Trim.startMs,
        trimmingVideoEnd = clip1Trim.fullDurationMs + clip2Trim.endMs
    )
}
