/*
 * Passes a finished export's conversion to FFMpegUtils.convertVideo, handing every argument
 * through unchanged and renaming flip to flipVideo.
 */
package com.callelia.desktop.utils.compose

import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.utils.FFMpegUtils

internal suspend fun convertVideoWithCallback(
    video: Video,
    resultVideoPath: String,
    settings: VideoExportSettings,
    trimmingVideoStart: Long,
    trimmingVideoEnd: Long,
    flip: Boolean,
    ffmpegCallback: FFMpegUtils.FFMpegProgressCallback,
    useMillisecondAccurateTrim: Boolean
) {
    // isPreview is fixed to false, so callers of this wrapper can never request a preview
    // conversion.
    FFMpegUtils.convertVideo(
        video = video,
        resultVideoPath = resultVideoPath,
        settings = settings,
        trimmingVideoStart = trimmingVideoStart,
        trimmingVideoEnd = trimmingVideoEnd,
        flipVideo = flip,
        isPreview = false,
        ffmpegCallback = ffmpegCallback,
        useMillisecondAccurateTrim = useMillisecondAccurateTrim
    )
}
