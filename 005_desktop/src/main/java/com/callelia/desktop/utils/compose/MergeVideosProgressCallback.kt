package com.callelia.desktop.utils.compose

import com.callelia.desktop.utils.FFMpegProgress
import com.callelia.desktop.utils.FFMpegUtils
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles operation state and progress updates during video merging
 * 
 * @param exporter The exporter whose state is updated
 * @param operation The operation to manage
 * @param outputFilePath The path where the merged video will be saved
 * @param result Holds the result of the merge
 */

internal class MergeVideosProgressCallback(
    private val exporter:FFMpegVideoExporter,
    private val operation: ExportOperation?,
    private val outputFilePath: String,
    private val result: Ref.ObjectRef<FFMpegOperationResult>
) : FFMpegUtils.FFMpegProgressCallback {

    override fun onProcessDidStart(process: Process) {
        // The exporter keeps a handle on the running process, replacing any earlier one.
        exporter.process = process
    }

    override fun onProgress(progress: FFMpegProgress) {
        val now = System.currentTimeMillis()
        // The current time is passed so the throttle can limit how often the block runs. With an
        // operation, 45.0 becomes 0.45 for that step; without one, the raw value goes to the merge
        // state.
        exporter.progressThrottle.throttleUpdate(now) {
            // Since operation is non-null, we can update the export progress directly
            operation?.let {
                // Convert progress from (0-100) to (0-1.0) scale
                exporter.updateExportProgress(
                    it, (progress.copy(progress = progress.progress / 100.0))
                )
            } ?: run {
                // Launch in a coroutine since applyMergeProgress is a suspend function
                exporter.viewModelScope.launch(Dispatchers.Main) {
                    exporter.applyMergeProgress(progress)
                }
            }
        }
    }

    override fun onComplete() {
        operation?.let {
            // Handle operation completion in export operation state
            val success = File(outputFilePath).exists()
            // Success is judged only by whether the output file exists.
            result.element = if (success) FFMpegOperationResult.SUCCESS else FFMpegOperationResult.FAILURE
            
            // Record the result on the export operation
            exporter.updateExportResult(it, result.element)
        } ?: run {
            // Handle operation completion in merge state
            val success = File(exporter.mergeOperationState.outputFile).exists()
            // Without an operation, the path checked is the one stored by startMergeOutput, not
            // outputFilePath.
            result.element = if (success) FFMpegOperationResult.SUCCESS else FFMpegOperationResult.FAILURE
            
            // Launch in a coroutine since applyMergeResult is a suspend function
            exporter.viewModelScope.launch(Dispatchers.Main) {
                // result is set before this launch, so applyMergeResult sees the final value.
                exporter.applyMergeResult(result)
            }
        }
    }
}
