package com.callelia.desktop.utils.compose

import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.utils.FFMpegUtils

import java.time.Duration

/**
 * Runs `overlayWithPrecomposedVideo` for one file, reporting
 * through [callback]. [offset] and [dur] must be set by the time
 * the runner is invoked.
 */
internal class OverlaySinglePassRunner(
    private val overlayVideoPath: String,
    private val currentFilePath: String,
    private val outputPath: String,
    private val offset: Duration?,
    private val dur: Duration?,
    private val flip: Boolean,
    private val settings: VideoExportSettings,
    private val callback: OverlaySinglePassCallback,
) {
    suspend operator fun invoke() {
        // The !! assertions throw if offset or dur is still null, before ffmpeg is started, so
        // callers must set both first.
        FFMpegUtils.overlayWithPrecomposedVideo(
            overlayVideoPath,
            currentFilePath,
            outputPath,
            offset!!,
            dur!!,
            flip,
            settings,
            callback,
        )
    }
}
