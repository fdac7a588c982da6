/*
 * Forwards FFmpeg events from the overlay precompose step to the exporter: the started process is
 * stored on it, and progress is reported under PRECOMPOSE_OVERLAY through its throttle.
 */
package com.callelia.desktop.utils.compose

import com.callelia.desktop.utils.FFMpegProgress
import com.callelia.desktop.utils.FFMpegUtils

class PrecomposeOverlaysCallback(private val exporter: FFMpegVideoExporter) :
    FFMpegUtils.FFMpegProgressCallback {
    override fun onProcessDidStart(process: Process) {
        exporter.process = process
    }

    override fun onProgress(progress: FFMpegProgress) {
        // The current wall-clock time is passed so the throttle can decide whether this report
        // goes through.
        exporter.progressThrottle.throttleUpdate(System.currentTimeMillis()) {
            // FFmpeg reports a percentage; the exporter expects a fraction in 0..1
            exporter.updateExportProgress(
                ExportOperation.PRECOMPOSE_OVERLAY,
                (progress.progress / 100.0).coerceIn(0.0, 1.0)
            )
        }
    }

    override fun onComplete() {}
}
