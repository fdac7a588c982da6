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
        // The captured list is written back only while it is still the one shown, onto the current
        // state, so progress, view mode or list changes made after the capture are kept.
        if (viewModel._footageState.value.videos === currentState.videos) {
            viewModel._footageState.value = viewModel._footageState.value.copy(videos = updatedVideos)
        }
        viewModel.optimisticReplaceReviewed(currentVideo.filePath, newReviewed)

        // Bump the shared incidents store.
        val delta = if (newReviewed) -1 else +1
        viewModel.deviceKey()?.let { IncidentsReviewStore.delta(it, delta) }
    }
}
