package com.callelia.desktop.ui.screens.create_video.view_models

import kotlin.ranges.coerceAtLeast

/**
 * A video's logical trimmed window, as resolved by normalizedTrim.
 *
 * **Sentinel**: `trimEndMs == 0` means "no end trim set".  We map it to
 * `trimStartMs..fullDuration` rather than treating the literal value as an end point.
 */
internal data class NormalizedClipTrim(
    val fullDurationMs: Long,
    val startMs: Long,
    val endMs: Long
) {
    /**
     * Stays non-negative even if built with end before start.
     */
    val trimmedDurationMs: Long
        get() = (endMs - startMs).coerceAtLeast(0)

    val isTrimmed: Boolean
        get() = startMs > 0 || endMs < fullDurationMs

    /**
     * Uses >= so an end at or past the full duration counts as untrimmed.
     */
    val isEndUntrimmed: Boolean
        get() = endMs >= fullDurationMs

    val isStartUntrimmed: Boolean
        get() = startMs <= 0
}
