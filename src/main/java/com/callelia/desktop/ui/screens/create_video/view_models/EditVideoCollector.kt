package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.ui.screens.Screens
import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles [Screens.EditVideoRequest] events: stores the request's source screen, if any,
 * then hands off to [CreateVideoViewModel.startEditVideo]. No-op on `null`.
 */
class EditVideoCollector(private val viewModel: CreateVideoViewModel) : FlowCollector<Screens.EditVideoRequest?> {
    override suspend fun emit(value: Screens.EditVideoRequest?) {
        // A null sourceScreen leaves the previously stored source screen in place; it is never
        // cleared here.
        value?.let { req ->
            req.sourceScreen?.let { screen -> viewModel._editorSourceScreen.value = screen }
            viewModel.startEditVideo(req.video, startInTrimming = req.startInTrimming)
        }
    }
}
