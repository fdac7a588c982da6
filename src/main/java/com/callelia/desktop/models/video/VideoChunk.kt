package com.callelia.desktop.models.video

import java.time.Duration

/**
 * A span of an export's trimmed video, with one overlay slot per second.
 *
 * @property start where the span starts in the trimmed video
 * @property end [start] + [duration]
 * @property path the file the span is written to
 */
data class VideoChunk(
    val index: Int,
    val start: Duration,
    val duration: Duration,
    val end: Duration,
    val path: String,
    var overlays: MutableList<VideoOverlay> = mutableListOf(),
)
