/*
 * Marks every step whose operation matches as in progress, with the new progress and the current
 * time, holding stateMutex so concurrent updates can't overwrite each other.
 */
package com.callelia.desktop.utils.compose

import com.callelia.desktop.utils.FFMpegProgress
import java.time.Instant
import kotlinx.coroutines.sync.withLock

internal suspend fun FFMpegVideoExporter.updateExportProgress(operation: ExportOperation, progress: FFMpegProgress) = stateMutex.withLock {
    val updatedSteps = _exportOperationState.value.steps.map { current ->
        if (current.operation == operation) {
            current.copy(
                updatedEpochSeconds = Instant.now().epochSecond,
                progress = progress,
                operationResult = FFMpegOperationResult.IN_PROGRESS
            )
        } else {
            current
        }
    }
   // Assigns a whole new state copy so observers see the change; if no step matches, the steps
   // keep the same content.
   _exportOperationState.value = _exportOperationState.value.copy(steps = updatedSteps)
}
