package com.callelia.desktop.models.settings

import com.callelia.desktop.models.video.Video
import kotlinx.serialization.Serializable
import kotlin.math.max

@Serializable
enum class ExportQuality(
    val resolution: String,
    var width: Int,
    var height: Int,
    var baseBitrate: Long,
) {
    MAXIMUM("Maximum (lossless)", 3840, 2160, 35_000L),
    QUALITY_3840X2160("3840x2160", 3840, 2160, 35_000L),
    QUALITY_2560X1440("2560x1440", 2560, 1440, 16_000L),
    QUALITY_1920X1080("1920x1080", 1920, 1080, 8_000L),
    QUALITY_1280X720("1280x720", 1280, 720, 5_000L),
    QUALITY_854X480("854x480", 854, 480, 2_500L);

    /**
     * Overwrites this constant's width, height and baseBitrate, so every holder of the same entry
     * sees the new values. An empty list leaves all three at zero.
     */
    fun getMaximumQuality(videos: List<Video>) {
        var maxWidth = 0
        var maxHeight = 0
        var maxBitrate = 0L
        videos.forEach {
            maxWidth = max(maxWidth, it.metadata.width)
            maxHeight = max(maxHeight, it.metadata.height)
            // Bitrate comes from the table entry for the resolution string. Unmatched strings fall
            // back to MAXIMUM's current baseBitrate.
            maxBitrate = max(maxBitrate, fromResolution(it.metadata.resolution).baseBitrate)
        }

        val (snappedW, snappedH) = snapToStandardWidth(maxWidth, maxHeight)
        this.width = snappedW
        this.height = snappedH
        this.baseBitrate = maxBitrate
    }

    /**
     * Returns the first standard resolution whose height equals [h] and whose width is >= [w].
     * If no match is found, returns the source resolution as-is.
     */
    private fun snapToStandardWidth(w: Int, h: Int): Pair<Int, Int> {
        // Standard resolutions by width descending; pick first with the same height and a width >= w
        val standardResolutions = listOf(
            Pair(3840, 2160),
            Pair(2560, 1440),
            Pair(1920, 1080),
            Pair(1280, 720),
            Pair(854, 480)
        )
        for ((sw, sh) in standardResolutions) {
            // Height must match exactly. 1900x1080 snaps to 1920x1080, while 1920x1088 and
            // 4096x2160 stay unchanged.
            if (sh == h && sw >= w) return Pair(sw, sh)
        }
        return Pair(w, h)  // fallback if source is non-standard
    }

    companion object {
        fun fromResolution(resolution: String): ExportQuality {
            return entries.find { it.resolution == resolution } ?: MAXIMUM
        }
    }
}
