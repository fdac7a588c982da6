package com.callelia.desktop.utils.compose

import com.callelia.desktop.utils.FFMpegProgress
import com.callelia.desktop.utils.FFMpegUtils

/**
 * Stores the started ffmpeg process on the exporter and forwards
 * throttled progress to [updateExportProgress] under the
 * [ExportOperation.GENERATE_BUMPER_VIDEO] step. onComplete does nothing.
 */
internal class CalleliaBumperGenerateCallback(
    private val exporter: FFMpegVideoExporter
) : FFMpegUtils.FFMpegProgressCallback {
    /**
     * Each new process replaces the previously stored one on the exporter, so the exporter only
     * ever holds the latest ffmpeg run.
     */
    override fun onProcessDidStart(process: Process?) { exporter.process = process }
    override fun onProgress(progress: FFMpegProgress) {
        val currentTime = System.currentTimeMillis()
        with(exporter.progressThrottle) {
            throttleUpdate(currentTime) {
                // ffmpeg reports percent; dividing by 100 gives a 0–1 fraction, so 45 becomes
                // 0.45.
                exporter.updateExportProgress(
                    ExportOperation.GENERATE_BUMPER_VIDEO,
                    progress.copy(progress = progress.progress.toDouble() / 100)
                )
            }
        }
    }
    override fun onComplete() {}
}
