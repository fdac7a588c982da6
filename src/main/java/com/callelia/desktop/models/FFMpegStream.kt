/*
 * Holds one media stream entry decoded with kotlinx.serialization, mapping snake_case keys to
 * Kotlin properties; only the codec type is required, and every other field falls back to null
 * when its key is absent.
 */
package com.callelia.desktop.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Frame rate and time bases stay as raw strings, so callers must parse them themselves.
 */
@Serializable
data class FFMpegStream(
    @SerialName("codec_type") val type: String,
    val width: Int? = null,
    val height: Int? = null,
    @SerialName("avg_frame_rate") val framerate: String? = null,
    @SerialName("codec_name") val codecName: String? = null,
    val profile: String? = null,
    @SerialName("pix_fmt") val pixFmt: String? = null,
    @SerialName("codec_time_base") val codecTimeBase: String? = null,
    @SerialName("time_base") val timeBase: String? = null,
    @SerialName("color_range") val colorRange: String? = null,
    @SerialName("color_space") val colorSpace: String? = null
)
