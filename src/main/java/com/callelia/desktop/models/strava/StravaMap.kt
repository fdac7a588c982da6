package com.callelia.desktop.models.strava

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An activity's map in Strava's activity list: the route as an encoded polyline. */
@Serializable
data class StravaMap(
    val id: String? = null,
    @SerialName("summary_polyline") val summaryPolyline: String? = null,
    @SerialName("resource_state") val resourceState: Int? = null,
)
