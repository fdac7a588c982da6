package com.callelia.desktop.models

import kotlinx.serialization.Serializable

/** Where an exported video starts, kept in export_videos_locations.json. */
@Serializable
data class SavedVideoGeoPoint(
    val lat: Double,
    val lon: Double,
    val videoFileName: String,
)
