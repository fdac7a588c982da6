/*
 * Receives the chosen place's coordinates and address from the picker.
 */
package com.callelia.desktop.ui.screens.share.map_picker

/** Told the place confirmed in the map picker. */
interface MapPickerViewModelListener {
    fun didConfirmCoordinates(lat: Double, lng: Double, address: String)
}
