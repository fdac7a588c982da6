package com.callelia.desktop.utils.compose

import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.video.VideoOverlay
import com.callelia.desktop.utils.FFMpegUtils

import java.time.Duration

/**
 * Runs the single-pass `overlayPictureArray([overlay])` operation
 * for one (overlay, file) pair, reporting through [callback].
 * [offset] and [dur] must be set by the time the runner is invoked.
 */
internal class TramlineSinglePassRunner(
    private val overlay: VideoOverlay,
    private val currentFilePath: String,
    private val outputPath: String,
    private val offset: Duration?,
    private val dur: Duration?,
    private val flip: Boolean,
    private val settings: VideoExportSettings,
    private val callback: TramlineSinglePassCallback,
) {
    suspend operator fun invoke() {
        // The single overlay is wrapped in a one-element list. The boolean before flip is always
        // true here. The !! assertions throw when offset or dur is null.
        FFMpegUtils.overlayPictureArray(
            listOf(overlay),
            currentFilePath,
            outputPath,
            offset!!,
            dur!!,
            true,
            flip,
            settings,
            callback,
        )
    }
}
