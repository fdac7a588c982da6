package com.callelia.desktop.utils.compose

import com.callelia.desktop.models.video.Video
import kotlinx.coroutines.sync.withLock

/**
 * A null video records FAILURE, otherwise SUCCESS. Holding the lock keeps resultVideo and the
 * reported result in step.
 */
private suspend fun FFMpegVideoExporter.finalizingExportResult(
    video: Video?,
) = stateMutex.withLock {
    resultVideo = video
    if (resultVideo != null) {
        updateExportResult(ExportOperation.FINALIZING, FFMpegOperationResult.SUCCESS)
    } else {
        updateExportResult(ExportOperation.FINALIZING, FFMpegOperationResult.FAILURE)
    }
}
