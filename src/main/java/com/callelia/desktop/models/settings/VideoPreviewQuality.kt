package com.callelia.desktop.models.settings

import kotlinx.serialization.Serializable

/**
 * Preview quality preference for video playback.
 */
@Serializable
enum class VideoPreviewQuality(
    val index: Int,
) {
    /**
     * Indices must stay consecutive, rising as quality drops; lower() finds the next step by index
     * + 1, so SD_480 yields null.
     */
    FULL(0),
    HD_720(1),
    SD_480(2),
    ;

    /** Maximum frame height to render. */
    val maxRenderHeight: Int
        get() = when (this) {
            FULL -> 0      // 0 = full quality, no height limit
            HD_720 -> 720
            SD_480 -> 480
        }

    /** The next lower quality step, or null if this is already the lowest. */
    fun lower(): VideoPreviewQuality? =
        entries.firstOrNull { it.index == this.index + 1 }

    val title: String
        get() = when (this) {
            FULL -> "Full quality"
            HD_720 -> "720p"
            SD_480 -> "480p"
        }
}
