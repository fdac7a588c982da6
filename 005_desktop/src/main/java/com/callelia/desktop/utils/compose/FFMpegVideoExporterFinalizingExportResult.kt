package com.callelia.desktop.utils.compose

import com.callelia.desktop.models.video.Video

/**
 * A null video records FAILURE, otherwise SUCCESS. updateExportResult takes the state lock
 * itself.
 */
private suspend fun FFMpegVideoExporter.finalizingExportResult(
    video: Video?,
) {
    resultVideo = video
    if (resultVideo != null) {
        updateExportResult(ExportOperation.FINALIZING, FFMpegOperationResult.SUCCESS)
    } else {
        updateExportResult(ExportOperation.FINALIZING, FFMpegOperationResult.FAILURE)
    }
}
