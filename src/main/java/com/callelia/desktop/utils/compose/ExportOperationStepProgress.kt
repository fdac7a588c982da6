package com.callelia.desktop.utils.compose

import com.callelia.desktop.utils.FFMpegProgress

/**
 * Represents the progress state of a single export operation step.
 *
 * @property updateTime Update timestamp of this step
 * @property title Title of the operation
 * @property message Additional message with operation details
 * @property progressState Current FFmpeg progress state
 * @property operation The specific export operation type
 * @property resultState Result of the operation, null while not set
 * @property failedMessage Error message if the operation failed
 * @property startTimeMs Timestamp when the operation started
 * @property elapsedSeconds Seconds elapsed during operation execution
 */
data class ExportOperationStepProgress(
    val updateTime: Long = 0,
    val title: String = "",
    val message: String = "",
    var progressState: FFMpegProgress,
    val operation: ExportOperation,
    var resultState: FFMpegOperationResult?,
    var failedMessage: String? = null,
    val startTimeMs: Long = 0,
    val elapsedSeconds: Long = 0
)
