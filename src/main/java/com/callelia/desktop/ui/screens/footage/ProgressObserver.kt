/*
 * Sends device progress for one key into a ProgressCollector on the view model, suspending while
 * it collects.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.DeviceIOManager

class ProgressObserver(
    private val key: String,
    private val viewModel: FootageViewModel,
) {
    suspend fun observe() {
        DeviceIOManager.progressFlow(key).collect(ProgressCollector(viewModel))
    }
}
