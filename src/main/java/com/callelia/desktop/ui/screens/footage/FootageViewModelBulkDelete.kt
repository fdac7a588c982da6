/*
 * Deletes a batch of footage files on the IO dispatcher, then drops only the paths that actually
 * ended up in the removed set from the master lists (under mediaListLock) and from the visible
 * footage state. For videos, the unreviewed incidents among the deleted items are counted first so
 * the review counter can be lowered by that amount. Analytics, leaving selection mode and showing
 * any error happen whether or not anything was removed.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.AnalyticsProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FootageViewModel.confirmBulkDelete(isVideo: Boolean, paths: List<String>) {
    var error: String? = null
    val removed = mutableSetOf<String>()
    withContext(Dispatchers.IO) {
        // The removed set starts empty, and the steps below act only on what it holds afterwards.
        error = deleteBulkFiles(paths, removed)
    }
    if (removed.isNotEmpty()) {
        if (isVideo) {
            val removedUnreviewed = synchronized(mediaListLock) {
                // Count the unreviewed incidents being deleted so the review counter
                // drops by exactly that much.
                val removedItems = originalVideos.filter { it.filePath in removed }
                val removedUnreviewed = unreviewedIncidentCount(removedItems)
                // The count must be taken before this removal, or the filter above would find
                // nothing.
                originalVideos.removeAll { it.filePath in removed }
                removedUnreviewed
            }
            decrementIncidentsForReview(removedUnreviewed)
            _footageState.value = _footageState.value.copy(
                videos = _footageState.value.videos.filterNot { it.filePath in removed }
            )
        } else {
            synchronized(mediaListLock) { originalPhotos.removeAll { it.filePath in removed } }
            _footageState.value = _footageState.value.copy(
                photos = _footageState.value.photos.filterNot { it.filePath in removed }
            )
        }
    }
    // Record + exit bulk-selection regardless, so a partial failure still
    // tidies the UI.
    AnalyticsProfile.markProfileFlag("usedFootageBulkActions")
    // For example, 5 requested and 3 deleted is logged as count 3 and requestedCount 5.
    AnalyticsManager.trackEvent(
        AnalyticEvent.FOOTAGE_BULK_DELETE,
        hashMapOf(
            "count" to removed.size.toString(),
            "requestedCount" to paths.size.toString(),
            "mediaType" to _footageState.value.mediaType.name,
            "footageType" to footageType.name
        )
    )
    exitSelectionMode()
    error?.let { _errorMessage.value = it }
}
