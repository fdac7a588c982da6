package com.callelia.desktop.utils.compose

import com.callelia.desktop.utils.FFMpegProgress

/**
 * Represents the progress state of a single export operation step.
 *
 * @property updatedAtSeconds Update timestamp of this step
 * @property action Title of the operation
 * @property description Additional message with operation details
 * @property progress Current FFmpeg progress state
 * @property operation The specific export operation type
 * @property result Result of the operation, null while not set
 * @property failedMessage Error message if the operation failed
 * @property startTimeMs Timestamp when the operation started
 * @property elapsedSeconds Seconds elapsed during operation execution
 */
data class ExportOperationStepProgress(
    val updatedAtSeconds: Long = 0,
    val action: String = "",
    val description: String = "",
    var progress: FFMpegProgress,
    val operation: ExportOperation,
    var result: FFMpegOperationResult?,
    var failedMessage: String? = null,
    val startTimeMs: Long = 0,
    val elapsedSeconds: Long = 0
)
