/*
 * Flow collector that sets the unsupported-video flag when true is emitted; false leaves it as is,
 * so this collector never clears it.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveUnsupportedVideoCollector(val viewModel: CreateVideoViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(newState: Boolean) {
        if (newState) {
            viewModel._isVideoUnsupported.value = true
        }
    }
}
