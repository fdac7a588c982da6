/*
 * Wraps the view model's startLastOpenedFadeTimer as a plain no-argument function value.
 */
package com.callelia.desktop.ui.screens.footage

internal class FootageViewModelFadeTimerReference(
    private val receiver: FootageViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.startLastOpenedFadeTimer()
    }
}
