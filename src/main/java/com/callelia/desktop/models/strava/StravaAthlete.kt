package com.callelia.desktop.models.strava

import kotlinx.serialization.Serializable

/** The signed-in Strava athlete, as Strava's athlete address returns it. */
@Serializable
data class StravaAthlete(
    val id: Long,
    val firstname: String? = null,
    val lastname: String? = null,
)
