/*
 * Decoding models for GeoJSON geocoding answers, plus the address line shown for a place. Every
 * field has a default, so answers that lack keys still decode. fullAddress builds the single line
 * that the map picker lists and shows for the selection.
 */
package com.callelia.desktop.ui.screens.share.map_picker

import kotlinx.serialization.Serializable

/** A geocoding answer: the places found, best first, as GeoJSON features. */
@Serializable
data class GeoCodingResponse(val features: List<Feature> = emptyList())

/** One place found by [GeoCodingService]: its point, `[longitude, latitude]`, and its address parts. */
@Serializable
data class Feature(
    val geometry: Geometry? = null,
    val properties: Properties? = null,
) {
    @Serializable
    data class Geometry(val coordinates: List<Double> = emptyList())

    @Serializable
    data class Properties(
        val name: String? = null,
        val street: String? = null,
        val housenumber: String? = null,
        val city: String? = null,
        val state: String? = null,
        val country: String? = null,
    )

    /** The place's name and address parts that are known, comma-separated (each once); null when none is. */
    fun fullAddress(): String? {
        val parts = properties ?: return null
        /**
         * Street and house number are joined with a space, for example "Main St 5". With neither,
         * ifEmpty turns the text into null, so listOfNotNull drops it below.
         */
        val street = listOfNotNull(parts.street, parts.housenumber).joinToString(" ").ifEmpty { null }
        return listOfNotNull(parts.name, street, parts.city, parts.state, parts.country)
            .distinct()
            .joinToString(", ")
            .ifEmpty { null }
    }
}
