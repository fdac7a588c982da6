package com.callelia.desktop.utils.compose

import com.callelia.desktop.utils.FFMpegProgress
import java.time.Instant
import kotlinx.coroutines.sync.withLock

/**
 * Updates the progress of an export step and marks it as in progress,
 * or as successful once the progress reaches 1.0
 * 
 * @param operation The export operation to update
 * @param progress Current progress value
 */
internal suspend fun FFMpegVideoExporter.updateExportProgressState(
        operation: ExportOperation,
        progress: Double
    ) {
        stateMutex.withLock {
            // Only steps whose operation matches are replaced. If none match, the list is rebuilt
            // unchanged.
            _exportOperationState.value = _exportOperationState.value.copy(
                steps = _exportOperationState.value.steps.map { exportState ->
                    // Find the matching operation
                    if (exportState.operation == operation) {
                        // The timestamp is reset to the current epoch second on every update. A
                        // progress of 1.0 or more, such as 1.02, gives SUCCESS, so callers must
                        // pass the 0-1.0 scale. A raw 5.0 would mark the step done at once.
                        exportState.copy(
                            timestamp = Instant.now().epochSecond,
                            progress = FFMpegProgress(
                                progress = progress
                            ),
                            // Completed once progress reaches 1.0
                            result = if (progress >= 1.0) {
                                FFMpegOperationResult.SUCCESS
                            } else {
                                FFMpegOperationResult.IN_PROGRESS
                            }
                        )
                    } else {
                        exportState
                    }
                }
            )
        }
    }
