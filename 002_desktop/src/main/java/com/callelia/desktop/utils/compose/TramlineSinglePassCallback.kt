package com.callelia.desktop.utils.compose

import com.callelia.desktop.utils.FFMpegProgress
import com.callelia.desktop.utils.FFMpegUtils

/**
 * Callback for the single-pass `overlayPictureArray` op. Stores the
 * started ffmpeg process on the exporter and forwards throttled
 * progress under [ExportOperation.ADD_OVERLAY]; onComplete does nothing.
 */
internal class TramlineSinglePassCallback(
    private val exporter: FFMpegVideoExporter
) : FFMpegUtils.FFMpegProgressCallback {
    /**
     * Overwrites the exporter's process with this run's process.
     */
    override fun onProcessDidStart(process: Process?) { exporter.process = process }
    override fun onProgress(progress: FFMpegProgress) {
        val currentTime = System.currentTimeMillis()
        with(exporter.progressThrottle) {
            throttleUpdate(currentTime) {
                // Sent only when the throttle allows; percent is scaled to a fraction, 25 becoming
                // 0.25.
                exporter.updateExportProgress(
                    ExportOperation.ADD_OVERLAY,
                    progress.copy(progress = progress.progress.toDouble() / 100)
                )
            }
        }
    }
    override fun onComplete() {}
}
