package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.ui.screens.Screens
import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles [Screens.EditVideosRequest] events: stores the request's source screen, if any,
 * and forwards the videos to [CreateVideoViewModel.addVideosToTimeline]. No-op on `null`.
 */
class EditVideosCollector(private val viewModel: CreateVideoViewModel) : FlowCollector<Screens.EditVideosRequest?> {
    override suspend fun emit(value: Screens.EditVideosRequest?) {
        // A null sourceScreen keeps the earlier stored source screen; the videos are still added.
        value?.let { req ->
            req.sourceScreen?.let { screen -> viewModel._editorSourceScreen.value = screen }
            viewModel.addVideosToTimeline(req.videos)
        }
    }
}
