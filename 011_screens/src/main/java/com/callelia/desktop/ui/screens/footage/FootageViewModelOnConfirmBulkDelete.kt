/*
 * Only paths that the background step records in deletedPaths are dropped, first from the master
 * list under mediaListLock and then from the visible list in _footageState, so files that failed
 * to delete stay on screen. Analytics, leaving selection mode and error reporting run even when
 * nothing was deleted.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/** Deletes media files on Dispatchers.IO, then updates state and exits selection mode. */
internal suspend fun FootageViewModel.finishBulkDelete(isVideo: Boolean, paths: List<String>) {
    // Both are filled by deleteFilesInBackground and are read only after withContext returns.
    val errorMessage = Ref.ObjectRef<String>()
    val deletedPaths = mutableSetOf<String>()
    withContext(Dispatchers.IO) {
        deleteFilesInBackground(paths, deletedPaths, errorMessage)
    }
    if (deletedPaths.isNotEmpty()) {
        if (isVideo) {
            // Count unreviewed incidents among the removed videos under the lock,
            // then decrement the total once the lock is released.
            var removedUnreviewed = 0
            synchronized(mediaListLock) {
                // Filtering must come before removeAll, because the removed entries are needed to
                // count unreviewed incidents.
                val removedRaw = originalVideos.filter { file -> file.filePath in deletedPaths }
                removedUnreviewed = unreviewedIncidentCount(removedRaw)
                originalVideos.removeAll { file -> file.filePath in deletedPaths }
            }
            decrementIncidentsForReview(removedUnreviewed)
            _footageState.value = _footageState.value.copy(
                videos = _footageState.value.videos.filter { file -> file.filePath !in deletedPaths },
            )
        } else {
            synchronized(mediaListLock) {
                originalPhotos.removeAll { file -> file.filePath in deletedPaths }
            }
            _footageState.value = _footageState.value.copy(
                photos = _footageState.value.photos.filter { file -> file.filePath !in deletedPaths },
            )
        }
    }
    // count and requestedCount differ when some deletions fail: 5 requested with 3 deleted sends
    // "3" and "5".
    val deleteProps: HashMap<String, String> = hashMapOf(
        "count" to deletedPaths.size.toString(),
        "requestedCount" to paths.size.toString(),
        "mediaType" to _footageState.value.mediaType.name,
        "footageType" to footageType.name,
    )
    AnalyticsManager.trackEvent(AnalyticEvent.FOOTAGE_BULK_DELETE, deleteProps)
    exitSelectionMode()
    // A null message leaves any earlier _errorMessage in place.
    errorMessage.element?.let { mes ->
        _errorMessage.value = mes
    }
}
