package com.callelia.desktop.models.video

import java.time.Duration

/**
 * One overlay image of an export.
 *
 * @property path the PNG file; empty until the image is made
 * @property duration the second of the trimmed video that the image belongs to (for a single
 * overlay over the whole video, that video's length)
 * @property indexChunk the chunk that holds this overlay
 * @property indexInChunk its place in that chunk
 */
data class VideoOverlay(
    var path: String,
    val duration: Duration,
    val indexChunk: Int,
    val indexInChunk: Int,
)
