/*
 * Adapts the view model to an (Int) -> Unit callback that passes each video index to
 * frameStepOnTimeline.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

private class FrameStepOnTimelineHandler(val viewModel: CreateVideoViewModel) : (Int) -> Unit {
    override fun invoke(videoIndex: Int) {
        viewModel.frameStepOnTimeline(videoIndex)
    }
}
