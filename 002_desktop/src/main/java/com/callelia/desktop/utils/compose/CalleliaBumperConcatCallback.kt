package com.callelia.desktop.utils.compose

import com.callelia.desktop.utils.FFMpegProgress
import com.callelia.desktop.utils.FFMpegUtils

/**
 * Callback for concatenating the bumper with the video. Stores the
 * started ffmpeg process on the exporter and forwards every progress
 * update, unthrottled, under [ExportOperation.CONCAT_WITH_BUMPER].
 */
internal class CalleliaBumperConcatCallback(
    private val exporter: FFMpegVideoExporter
) : FFMpegUtils.FFMpegProgressCallback {
    override fun onProcessDidStart(process: Process?) { exporter.process = process }
    override fun onProgress(progress: FFMpegProgress) {
        // Not throttled, so every update reaches the exporter. Percent becomes a fraction: 80 is
        // sent as 0.8.
        exporter.updateExportProgress(
            ExportOperation.CONCAT_WITH_BUMPER,
            progress.copy(progress = progress.progress.toDouble() / 100)
        )
    }
    override fun onComplete() {}
}
