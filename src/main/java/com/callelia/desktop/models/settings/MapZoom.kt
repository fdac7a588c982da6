/*
 * Serializable enum of map zoom choices, each with a fixed index, a title and a zoom level.
 */
package com.callelia.desktop.models.settings

import kotlinx.serialization.Serializable

@Serializable
enum class MapZoom(val index: Int) {
    STREET(0), NEIGHBORHOOD(1), SUBURB(2), CITY(3);

    val title: String
        get() = when (this) {
            STREET -> "Street"
            NEIGHBORHOOD -> "Neighborhood"
            SUBURB -> "Suburb"
            CITY -> "City"
        }

    val level: Float
        get() = when (this) {
            STREET -> 1.2F
            NEIGHBORHOOD -> 0.8F
            SUBURB -> 0.6F
            else -> 0.4F
        }
}
