/*
 * As a DisposableEffectResult, it passes Compose's effect cleanup on to the view model's
 * onDispose.
 */
package com.callelia.desktop.ui.screens.settings

import androidx.compose.runtime.DisposableEffectResult

class FirmwareCheckDisposable(
    private val viewModel: FirmwareCheckViewModel,
) : DisposableEffectResult {

    override fun dispose() {
        viewModel.onDispose()
    }
}
