/*
 * Forwards each emitted player state to the view model as its current second, shifting by the trim
 * start unless trimming is active.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.ui.screens.video_player.state.VideoPlayerState
import kotlinx.coroutines.flow.FlowCollector

class VideoControllerStateCollector(
    private val viewModel: CreateVideoViewModel
) : FlowCollector<VideoPlayerState> {
    override suspend fun emit(newState: VideoPlayerState) {
        if (viewModel.controller.player.trimmingState.value.isTrimmingVideo) {
            viewModel.updateCurrentSecond(newState.timestamp)
        } else {
            // A timestamp of 5 with trimmingStart 3 gives second 8.
            viewModel.updateCurrentSecond(newState.timestamp + newState.trimmingStart)
        }
    }
}
