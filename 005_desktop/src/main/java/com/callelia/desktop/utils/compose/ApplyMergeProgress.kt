package com.callelia.desktop.utils.compose

import com.callelia.desktop.utils.FFMpegProgress
import kotlinx.coroutines.sync.withLock

/**
 * Applies the progress of the merge operation
 * 
 * @param progress The progress of the merge operation
 * @receiver The FFMpegVideoExporter instance
 */
internal suspend fun FFMpegVideoExporter.applyMergeProgress(progress: FFMpegProgress) {
    stateMutex.withLock {
        // The value is stored on the scale it arrives in. The merge path passes FFmpeg's 0-100
        // value, while export steps are converted to 0-1.0.
        mergeOperationState = mergeOperationState.copy(
            progress = FFMpegProgress(
                progress = progress.progress,
                current = progress.current,
                total = progress.total,
                estimate = progress.estimate
            )
        )
    }
}
