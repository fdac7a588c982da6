/*
 * Adapts onMapStyleSelected into a callback object that forwards each chosen MapStyle.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.models.settings.MapStyle

private object MapStyleSelectedHandler : (MapStyle) -> Unit {
    override public operator fun invoke(style: MapStyle) {
        onMapStyleSelected(style)
    }
}
