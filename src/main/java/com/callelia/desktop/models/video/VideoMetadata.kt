package com.callelia.desktop.models.video

import com.callelia.desktop.models.device.DeviceType

/**
 * What the app knows of a video file, read through ffprobe. Times are epoch milliseconds:
 * [firstFrameInMillis] and [lastFrameInMillis] in local wall-clock time, [likelyCreatedInMillis] in
 * UTC. The formatted fields are ready for display; [incidentMarkTime] is in seconds from the start.
 */
data class VideoMetadata(
    val width: Int,
    val height: Int,
    val resolution: String,
    val firstFrameInMillis: Long,
    val lastFrameInMillis: Long,
    val likelyCreatedInMillis: Long,
    val durationInMillis: Long,
    val duration: String,
    val fileSizeInBytes: Long,
    val formattedFileSize: String,
    val bitRateInBits: Long,
    val formattedBitRate: String,
    val formattedFrameRate: String?,
    val videoCodecName: String? = null,
    val audioCodecName: String? = null,
    val deviceType: DeviceType? = null,
    val incidentMarkTime: Long? = null,
    val dspFirmware: String? = null,
    val isEIS: Boolean? = null,
    val isReviewed: Boolean? = null,
    val isSavedVideo: Boolean? = null,
)
