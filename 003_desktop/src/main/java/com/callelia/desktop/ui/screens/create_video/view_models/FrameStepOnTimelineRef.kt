/*
 * Wraps the view model's frame-step call as an Int-to-Unit function object.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

internal class FrameStepOnTimelineRef(
    private val receiver: CreateVideoViewModel,
) : Function1<Int, Unit> {
    override fun invoke(frames: Int) = receiver.frameStepOnTimeline(frames)
}
