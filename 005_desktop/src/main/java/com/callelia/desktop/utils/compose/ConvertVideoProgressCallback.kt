package com.callelia.desktop.utils.compose

import com.callelia.desktop.utils.FFMpegProgress
import com.callelia.desktop.utils.FFMpegUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Progress callback for the video conversion. Each state change is
 * applied on the Main dispatcher while holding the state mutex, which
 * updateExportProgress and updateExportResult take themselves.
 */
class ConvertVideoProgressCallback(
    private val exporter: FFMpegVideoExporter,
) : FFMpegUtils.FFMpegProgressCallback {

    /**
     * Stores the process as given, null included, replacing any earlier one.
     */
    override fun onProcessDidStart(process: Process?) {
        exporter.process = process
    }

    /**
     * A reported 42.5 becomes 0.425.
     */
    override fun onProgress(progress: FFMpegProgress) {
        // Progress arrives as a percentage; convert it to a fraction.
        val updatedProgress = progress.copy(progress = progress.progress / 100.0)

        // Launching lets the ffmpeg callback return at once instead of waiting for the lock.
        exporter.viewModelScope.launch(Dispatchers.Main) {
            exporter.updateExportProgress(
                ExportOperation.CONVERT_VIDEO,
                updatedProgress
            )
        }
    }

    override fun onComplete() {
        // Also launched rather than run inline, so success is recorded asynchronously.
        exporter.viewModelScope.launch(Dispatchers.Main) {
            exporter.updateExportResult(
                ExportOperation.CONVERT_VIDEO,
                FFMpegOperationResult.SUCCESS
            )
        }
    }
}
