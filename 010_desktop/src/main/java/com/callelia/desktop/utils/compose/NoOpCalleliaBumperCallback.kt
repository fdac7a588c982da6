/*
 * Hands the started FFmpeg process to the exporter and ignores every later event.
 */
package com.callelia.desktop.utils.compose

import com.callelia.desktop.utils.FFMpegProgress
import com.callelia.desktop.utils.FFMpegUtils

class NoOpCalleliaBumperCallback(private val exporter: FFMpegVideoExporter) : FFMpegUtils.FFMpegProgressCallback {
    override fun onProcessDidStart(process: Process?) {
        exporter.process = process
    }

    /**
     * Progress is dropped, so no ADD_BUMPER updates reach the exporter.
     */
    override fun onProgress(progress: FFMpegProgress) {}

    override fun onComplete() {}
}
