/*
 * Holds plain value types for ffmpeg and export progress, plus a small time-based throttle for
 * progress callbacks.
 */
package com.callelia.desktop.utils.compose

import com.callelia.desktop.utils.FFMpegProgress

/** An ffmpeg job the editor waits on (a merge): its files, progress, and whether it still runs. */
data class FFMpegOperationState(
    val inputFiles: String,
    val args: String,
    val outputFile: String,
    val progress: FFMpegProgress,
    val isRunning: Boolean,
    val errorMessage: String?,
)

/** The steps of an export, in the order they are shown. */
data class ExportOperationState(
    val steps: List<ExportOperationStepProgress> = emptyList(),
)

/** Lets a progress update through at most once per [intervalMs]. */
class ProgressThrottle(private val intervalMs: Long) {
    private var lastUpdateMs = 0L

    fun reset() {
        lastUpdateMs = 0L
    }

    fun throttleUpdate(now: Long, block: () -> Unit) {
        // Skipped calls are dropped, not delayed: with intervalMs 200 and a last run at 1000,
        // calls at 1100 and 1150 do nothing and a call at 1250 runs.
        if (now - lastUpdateMs < intervalMs) return
        lastUpdateMs = now
        block()
    }
}
