/*
 * Suspending wrapper that hands sourceVideo, the startMs..endMs span, outputFilePath and the
 * callback unchanged to FFMpegUtils.trimWithStreamCopy.
 */
package com.callelia.desktop.utils.compose

import com.callelia.desktop.models.video.Video
import com.callelia.desktop.utils.FFMpegUtils

internal suspend fun trimWithStreamCopyLocalJob(
    sourceVideo: Video,
    outputFilePath: String,
    startMs: Long,
    endMs: Long,
    callback: TrimWithStreamCopyProgressCallback
) {
    FFMpegUtils.trimWithStreamCopy(
        sourceVideo,
        outputFilePath,
        startMs,
        endMs,
        callback
    )
}
