/*
 * Forwards each call of this function object to the view model's onToggleExpanded.
 */
package com.callelia.desktop.ui.screens.settings

private class ToggleExpandedAction(
    private val viewModel: FirmwareCheckViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.onToggleExpanded()
    }
}
