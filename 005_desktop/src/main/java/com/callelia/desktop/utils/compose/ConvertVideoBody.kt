/*
 * Extends FFMpegVideoExporter with a suspend step that hands a video, its export settings and
 * trimming bounds to FFMpegUtils.convertVideo, which reports through ffmpegCallback.
 */
package com.callelia.desktop.utils.compose

import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.utils.FFMpegUtils

internal suspend fun FFMpegVideoExporter.convertVideoBody(
    video: Video,
    resultVideoPath: String,
    settings: VideoExportSettings,
    trimmingVideoStart: Long,
    trimmingVideoEnd: Long,
    ffmpegCallback: FFMpegUtils.FFMpegProgressCallback,
) {
    // All arguments pass through unchanged, so convertVideo alone interprets the trimming bounds
    // and settings.
    FFMpegUtils.convertVideo(video, resultVideoPath, settings, trimmingVideoStart, trimmingVideoEnd, ffmpegCallback)
}
