package com.callelia.desktop.utils.compose

import java.time.Duration
import kotlinx.coroutines.sync.withLock

/**
 * Sets up the state for merging videos
 * 
 * @param outputFilePath The path where the merged video will be saved
 * @param totalDuration The total duration of all videos to be merged
 * @receiver The FFMpegVideoExporter instance
 */
internal suspend fun FFMpegVideoExporter.startMergeOutput(
    outputFilePath: String,
    totalDuration: Duration?
) {
    stateMutex.withLock {
        // A null totalDuration throws NullPointerException here and leaves the previous merge
        // state in place. The new state stays initializing with no result until applyMergeResult
        // runs.
        mergeOperationState = FFMpegOperationState(
            inputFiles = "",
            args = "",
            outputFile = outputFilePath,
            progress = initialOperationProgress.copy(total = totalDuration!!),
            isInitializing = true,
            result = null
        )
    }
}
