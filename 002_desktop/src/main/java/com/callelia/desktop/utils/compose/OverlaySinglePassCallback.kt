package com.callelia.desktop.utils.compose

import com.callelia.desktop.utils.FFMpegProgress
import com.callelia.desktop.utils.FFMpegUtils

/**
 * Callback for the single-pass `overlayWithPrecomposedVideo` op.
 * Stores the started ffmpeg process on the exporter and forwards
 * throttled progress under [ExportOperation.ADD_OVERLAY].
 */
internal class OverlaySinglePassCallback(
    private val exporter: FFMpegVideoExporter
) : FFMpegUtils.FFMpegProgressCallback {
    /**
     * Overwrites the exporter's process with the newly started one.
     */
    override fun onProcessDidStart(process: Process?) { exporter.process = process }
    override fun onProgress(progress: FFMpegProgress) {
        val currentTime = System.currentTimeMillis()
        with(exporter.progressThrottle) {
            throttleUpdate(currentTime) {
                // Only updates let through by the throttle arrive here; percent is scaled to a
                // fraction, 50 giving 0.5.
                exporter.updateExportProgress(
                    ExportOperation.ADD_OVERLAY,
                    progress.copy(progress = progress.progress.toDouble() / 100)
                )
            }
        }
    }
    override fun onComplete() {}
}
