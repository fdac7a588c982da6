/*
 * Wraps FileUtils' progress copy in one Compose state object. startCopy resets the status and
 * marks it as copying, the progress callback updates the counts, and the completion callback marks
 * it finished with its result. cancelCopy and reset put back the empty status.
 */
package com.callelia.desktop.utils.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.callelia.desktop.utils.FileUtils

/** The copy of one file into the export folder, with its progress for the screen. */
class CopyFileState {
    data class Status(
        val source: String = "",
        val destination: String = "",
        val progress: Int = 0,
        val copiedBytes: Long = 0,
        val totalBytes: Long = 0,
        val remainingTime: Long = 0,
        val isCopying: Boolean = false,
        val isFinished: Boolean = false,
        val isSuccess: Boolean = false,
    )

    /**
     * Every change replaces the whole Status through copy, so screens reading state recompose on
     * each callback.
     */
    var state by mutableStateOf(Status())
        private set

    fun startCopy(source: String, destination: String) {
        state = Status(source = source, destination = destination, isCopying = true)
        FileUtils.copyFileWithProgress(
            sourcePath = source,
            destinationPath = destination,
            onProgress = { progress, copiedBytes, totalBytes, remainingTime ->
                state = state.copy(progress = progress, copiedBytes = copiedBytes, totalBytes = totalBytes, remainingTime = remainingTime)
            },
            onComplete = { success -> state = state.copy(isCopying = false, isFinished = true, isSuccess = success) },
        )
    }

    fun cancelCopy() {
        FileUtils.cancelCopyFile()
        // Cleared rather than marked as failed, so after a cancel the screen shows no copy at all.
        state = Status()
    }

    fun reset() {
        state = Status()
    }
}
