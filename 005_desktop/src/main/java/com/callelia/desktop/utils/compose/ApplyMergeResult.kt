package com.callelia.desktop.utils.compose

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock

/**
 * Applies the result of the merge operation
 * 
 * @param result The result of the merge operation
 * @receiver The FFMpegVideoExporter instance
 */
internal suspend fun FFMpegVideoExporter.applyMergeResult(result: Ref.ObjectRef<FFMpegOperationResult>) {
    stateMutex.withLock {
        // result.element is read when this runs, so it must already be set. This also clears the
        // initializing flag.
        mergeOperationState = mergeOperationState.copy(
            isInitializing = false,
            result = result.element
        )
    }
}
