/*
 * Adapts onColorSchemeSelected into a callback object taking a SegmentColorScheme.
 */
package com.callelia.desktop.ui.screens.footage

private object ColorSchemeSelectedHandler : (SegmentColorScheme) -> Unit {
    override public operator fun invoke(scheme: SegmentColorScheme) {
        onColorSchemeSelected(scheme)
    }
}
