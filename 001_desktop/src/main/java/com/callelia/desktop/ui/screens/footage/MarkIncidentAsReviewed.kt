package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.IncidentsReviewStore
import com.callelia.desktop.models.video.Video

import java.io.File

/**
 * Mark an incident as reviewed/unreviewed in both the metadata and state.
 * Uses device-scoped cache.
 */
internal suspend fun FootageViewModel.markIncidentAsReviewed(
    currentVideo: Video,
    newReviewed: Boolean,
    currentState: FootageState,
    index: Int,
) {
    // The reviewed flag is written to the file before the in-memory list changes.
    Video.setReviewedStatus(File(currentVideo.filePath), newReviewed)

    val updatedVideos = currentState.videos.toMutableList()
    // The index must point at currentVideo within currentState.videos.
    updatedVideos[index] =
        currentVideo.copy(
            metadata = currentVideo.metadata.copy(isReviewed = newReviewed),
        )
    // The snapshot's list is written back only while it is still the one shown, onto the current
    // state, so changes made after the snapshot are kept.
    if (_footageState.value.videos === currentState.videos)
        _footageState.value =
            _footageState.value.copy(videos = updatedVideos)

    optimisticReplaceReviewed(currentVideo.filePath, newReviewed)
    // Reviewing lowers the pending count by one, and unreviewing raises it by one.
    val deltaPending = if (newReviewed) -1 else 1
    // Without a device key, the pending count is left unchanged.
    deviceKey()?.let { IncidentsReviewStore.delta(it, deltaPending) }
}
