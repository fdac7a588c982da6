package com.callelia.desktop.utils.compose

internal suspend fun FFMpegVideoExporter.updateConvertVideoFailure() {
    // updateExportResult takes the same mutex as the progress callback, but runs on the caller's
    // dispatcher.
    updateExportResult(
        ExportOperation.CONVERT_VIDEO,
        FFMpegOperationResult.FAILURE
    )
}
