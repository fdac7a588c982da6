package com.callelia.desktop.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What `ffprobe -show_format -show_streams` prints as JSON, and what the cache keeps for a video
 * (video_<id>.json): its streams, and the container ("format") as [metadata].
 */
@Serializable
data class FFMpegVideoInfo(
    val streams: List<FFMpegStream>? = null,
    @SerialName("format") val metadata: FFMpegMetadata? = null,
)

/** The container section of ffprobe's output. Numbers stay strings, as ffprobe prints them. */
@Serializable
data class FFMpegMetadata(
    val duration: String = "",
    @SerialName("bit_rate") val bitRate: String = "",
    val size: String = "",
    val tags: FFMpegTags? = null,
)

/**
 * The container tags: those the camera writes, and the app's own flags ([isReviewed],
 * [isSavedVideo], "true"/"false"), which live only in the cache.
 */
@Serializable
data class FFMpegTags(
    @SerialName("creation_time") val creationTime: String? = null,
    val comment: String? = null,
    @SerialName("original_format") val originalFormat: String? = null,
    val isReviewed: String? = null,
    val isSavedVideo: String? = null,
)
