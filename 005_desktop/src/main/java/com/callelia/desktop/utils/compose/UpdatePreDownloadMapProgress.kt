package com.callelia.desktop.utils.compose

import kotlinx.coroutines.sync.withLock

/**
 * Updates the pre-download map progress
 * 
 * @param progress The download progress
 * @receiver The FFMpegVideoExporter instance
 */
internal suspend fun FFMpegVideoExporter.updatePreDownloadMapProgress(progress: Double) {
    // The map preparation step's progress is written while holding stateMutex, so it cannot
    // interleave with other state writes.
    stateMutex.withLock {
        updateExportProgress(ExportOperation.PREPARE_MAP, progress)
    }
}
