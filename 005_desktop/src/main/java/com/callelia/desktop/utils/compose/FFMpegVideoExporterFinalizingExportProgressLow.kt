/*
 * Reports the FINALIZING stage at 0.3 progress while holding stateMutex.
 */
package com.callelia.desktop.utils.compose

import kotlinx.coroutines.sync.withLock

private suspend fun FFMpegVideoExporter.finalizingExportProgressLow() = stateMutex.withLock {
    updateExportProgress(ExportOperation.FINALIZING, 0.3)
}
