/*
 * Copies the given videos one at a time into an export folder and publishes per-file progress and
 * the count of successful copies on the view model. It then records a profile flag and an
 * analytics event. Progress is reset to null whether the loop finishes or throws.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.AnalyticsProfile
import com.callelia.desktop.models.video.Video

import java.io.File

class FootageBulkSave(
    private val videos: List<Video>,
    private val viewModel: FootageViewModel,
    private val exportLocation: String,
) {
    suspend fun run() {
        try {
            var savedCount = 0
            // currentIndex is 1-based, so the second of four videos shows 2 of 4.
            videos.forEachIndexed { index, video ->
                viewModel._bulkSaveProgress.value = BulkSaveProgress(
                    fileName = video.name,
                    currentIndex = index + 1,
                    total = videos.size,
                    0,
                )

                val srcPath = video.filePath
                // Built from the bare file name, so videos that share a name target the same path.
                val destPath = "$exportLocation/${video.name}"

                // Don't copy a file onto itself; skip it.
                if (File(srcPath).absolutePath == File(destPath).absolutePath) return@forEachIndexed

                // A false result is not counted and does not stop the loop.
                if (viewModel.copyFileAwaiting(srcPath, destPath)) {
                    savedCount++
                    viewModel.lastBulkSaveDestination = destPath
                }
            }

            if (savedCount > 0) {
                // Publish the count for the screen.
                viewModel._bulkSavedCount.value = savedCount
            }

            AnalyticsProfile.markProfileFlag("usedFootageBulkActions")
            // Sent even when nothing was saved; requestedCount includes skipped files.
            AnalyticsManager.trackEvent(
                AnalyticEvent.FOOTAGE_BULK_SAVE,
                hashMapOf(
                    "count" to savedCount.toString(),
                    "requestedCount" to videos.size.toString(),
                    "footageType" to viewModel.footageType.name,
                )
            )
        } finally {
            // Always clear the progress, also on failure.
            viewModel._bulkSaveProgress.value = null
        }
    }
}
