package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.models.video.Video
import java.io.File

/**
 * [bulkSaveVideos] — copies [videos] from their source
 * paths to [exportLocation], surfacing per-file progress to
 * [_bulkSaveProgress] and emitting an analytics event at the end.
 *
 * Files whose destination already matches the source are skipped.
 */
internal suspend fun FootageViewModel.bulkSaveVideos(videos: List<Video>, exportLocation: String) {
    try {
        var copiedCount = 0
        // The index is 1-based: the third of five files reports index 3, total 5.
        videos.forEachIndexed { index, video ->
            _bulkSaveProgress.value = BulkSaveProgress(
                fileName = video.name,
                currentIndex = index + 1,
                total = videos.size,
                progress = 0
            )
            val targetPath = "$exportLocation/${video.name}"
            // Absolute paths are compared, so a relative export location that resolves to the
            // source is still skipped.
            val isSameFile = File(video.filePath).absolutePath == File(targetPath).absolutePath
            // Same-file entries never start a copy, and failed copies are not counted.
            if (!isSameFile && copyFileAwaiting(video.filePath, targetPath)) {
                copiedCount++
                lastBulkSaveDestination = targetPath
            }
        }
        // Left untouched when nothing was copied, so an earlier count is not replaced by zero.
        if (copiedCount > 0) _bulkSavedCount.value = copiedCount
        AnalyticsManager.trackEvent(
            AnalyticEvent.FOOTAGE_BULK_SAVE,
            hashMapOf(
                "count" to copiedCount.toString(),
                "requestedCount" to videos.size.toString(),
                "footageType" to footageType.name
            )
        )
    } finally {
        // Cleared even on an exception or cancellation, so progress never stays visible.
        _bulkSaveProgress.value = null
    }
}
