package com.callelia.desktop.ui.screens.footage

import kotlinx.serialization.Serializable

/** Colour schemes for Strava route segments. */
@Serializable
enum class SegmentColorScheme(val title: String) {
    /**
     * Serialized by constant name, so renaming one stops earlier saved values decoding.
     */
    BLACK_GRAY("Black & gray"),
    RAINBOW("Rainbow"),
    UPRIDE_YELLOW_GRAY("UpRide yellow & gray"),
}
