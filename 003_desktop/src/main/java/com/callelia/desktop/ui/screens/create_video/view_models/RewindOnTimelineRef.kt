/*
 * Wraps the view model's rewind call as a Long-to-Unit function object.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

internal class RewindOnTimelineRef(
    private val receiver: CreateVideoViewModel,
) : Function1<Long, Unit> {
    override fun invoke(offset: Long) = receiver.rewindOnTimeline(offset)
}
