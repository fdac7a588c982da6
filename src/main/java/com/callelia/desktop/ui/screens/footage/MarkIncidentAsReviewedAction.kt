package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.IncidentsReviewStore
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.models.video.VideoMetadata

import java.io.File

/**
 * index must point at currentVideo within currentState.videos, or another entry gets replaced.
 */
class MarkIncidentAsReviewedAction(
    private val currentVideo: Video,
    private val newReviewed: Boolean,
    private val currentState: FootageState,
    private val viewModel: FootageViewModel,
    private val index: Int,
) {
    suspend fun run() {
        val file = File(currentVideo.filePath)
        Video.setReviewedStatus(file, newReviewed)

        val updatedVideos = currentState.videos.toMutableList()
        updatedVideos[index] = currentVideo.copy(
            metadata = currentVideo.metadata.copy(isReviewed = newReviewed),
        )
        // The new state is built from the captured currentState, so state changes made after that
        // capture are replaced.
        viewModel._footageState.value = currentState.copy(videos = updatedVideos)
        viewModel.optimisticReplaceReviewed(currentVideo.filePath, newReviewed)

        // Bump the shared incidents store.
        val delta = if (newReviewed) -1 else +1
        viewModel.deviceKey()?.let { IncidentsReviewStore.delta(it, delta) }
    }
}
