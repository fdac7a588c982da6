package com.callelia.desktop.utils.compose

import kotlinx.coroutines.sync.withLock

internal suspend fun FFMpegVideoExporter.updateConvertVideoFailure() {
    // Takes the same mutex as the progress callback, but runs on the caller's dispatcher.
    stateMutex.withLock {
        updateExportResult(
            ExportOperation.CONVERT_VIDEO,
            FFMpegOperationResult.FAILURE
        )
    }
}
