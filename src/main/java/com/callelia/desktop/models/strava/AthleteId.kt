package com.callelia.desktop.models.strava

import kotlinx.serialization.Serializable

/** The athlete of an activity, as Strava's activity list gives it: only the id. */
@Serializable
data class AthleteId(
    val id: Long,
)
