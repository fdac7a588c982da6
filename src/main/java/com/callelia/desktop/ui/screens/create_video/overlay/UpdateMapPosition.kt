/*
 * Passes a map position to the map view model unchanged, from a suspending function that
 * coroutines can call.
 */
package com.callelia.desktop.ui.screens.create_video.overlay

import com.callelia.desktop.models.GeoPoint
import com.callelia.desktop.ui.screens.create_video.view_models.MapViewModel

suspend fun updateMapPosition(
    mapViewModel: MapViewModel,
    position: GeoPoint
) {
    mapViewModel.updateCoordinatesAsync(position = position)
}
