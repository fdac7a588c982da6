/*
 * Relays FFmpeg events to the exporter, storing the started process on it and reporting progress
 * under ADD_BUMPER.
 */
package com.callelia.desktop.utils.compose

import com.callelia.desktop.utils.FFMpegProgress
import com.callelia.desktop.utils.FFMpegUtils

class AddCalleliaBumperCallback(private val exporter: FFMpegVideoExporter) : FFMpegUtils.FFMpegProgressCallback {
    override fun onProcessDidStart(process: Process?) {
        exporter.process = process
    }

    override fun onProgress(progress: FFMpegProgress) {
        // Scales percent to a fraction: 50 becomes 0.5.
        exporter.updateExportProgress(ExportOperation.ADD_BUMPER, progress.copy(progress = progress.progress / 100.0))
    }

    override fun onComplete() {}
}
