/*
 * Adapts the view model to a (Long) -> Unit callback that passes each elapsed-millisecond value to
 * rewindOnTimeline.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

private class RewindOnTimelineHandler(val viewModel: CreateVideoViewModel) : (Long) -> Unit {
    override fun invoke(clipElapsedMs: Long) {
        viewModel.rewindOnTimeline(clipElapsedMs)
    }
}
