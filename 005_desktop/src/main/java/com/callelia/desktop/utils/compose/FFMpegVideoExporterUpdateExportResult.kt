/*
 * Records a result and timestamp on every step matching the operation, under the same mutex as
 * progress updates; the step's progress value is left as it was.
 */
package com.callelia.desktop.utils.compose

import java.time.Instant
import kotlinx.coroutines.sync.withLock

internal suspend fun FFMpegVideoExporter.updateExportResult(operation: ExportOperation, result: FFMpegOperationResult) = stateMutex.withLock {
    val updatedSteps = _exportOperationState.value.steps.map { current ->
        if (current.operation == operation) {
            current.copy(
                updatedEpochSeconds = Instant.now().epochSecond,
                operationResult = result,
                errorMessage = if (result == FFMpegOperationResult.FAILURE) operation.failedMessage else null
            )
        } else {
            current
        }
    }
    _exportOperationState.value = _exportOperationState.value.copy(steps = updatedSteps)
}
