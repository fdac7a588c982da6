/*
 * Adapts FFmpeg trim events for the exporter. The started process is stored on the exporter,
 * progress goes to the supplied lambda, and completion writes SUCCESS or FAILURE into the shared
 * AtomicReference for the caller to read.
 */
package com.callelia.desktop.utils.compose

import com.callelia.desktop.utils.FFMpegProgress
import com.callelia.desktop.utils.FFMpegUtils

import java.io.File
import java.util.concurrent.atomic.AtomicReference

class TrimWithStreamCopyProgressCallback(
    private val exporter: FFMpegVideoExporter,
    private val onProgress: (FFMpegProgress) -> Unit,
    private val result: AtomicReference<FFMpegOperationResult>,
    private val outputFilePath: String
) : FFMpegUtils.FFMpegProgressCallback {
    override fun onProcessDidStart(process: Process) {
        exporter.process = process
    }

    override fun onProgress(progress: FFMpegProgress) {
        onProgress.invoke(progress)
    }

    override fun onComplete() {
        // Success is judged only by whether the output file exists, not by an exit code.
        result.set(if (File(outputFilePath).exists()) FFMpegOperationResult.SUCCESS else FFMpegOperationResult.FAILURE)
    }
}
