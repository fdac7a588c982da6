/*
 * Flow collector that passes each emitted player state's timestamp to the view model's
 * updateCurrentSecond, keeping the current second in step with playback.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.ui.screens.video_player.state.VideoPlayerState

import kotlinx.coroutines.flow.FlowCollector

internal class VideoControllerStateCollector(val viewModel: CreateVideoViewModel) : FlowCollector<VideoPlayerState> {
    override suspend fun emit(newState: VideoPlayerState) {
        viewModel.updateCurrentSecond(newState.timestamp)
    }
}
