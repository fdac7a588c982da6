/*
 * Flow collector that passes each non-null emitted video to the view model's startEditVideo and
 * ignores null emissions.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.models.video.Video

import kotlinx.coroutines.flow.FlowCollector

internal class EditVideoCollector(val viewModel: CreateVideoViewModel) : FlowCollector<Video?> {
    override suspend fun emit(newState: Video?) {
        if (newState != null) {
            viewModel.startEditVideo(newState)
        }
    }
}
