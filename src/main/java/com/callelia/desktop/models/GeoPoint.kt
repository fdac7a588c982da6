package com.callelia.desktop.models

import java.time.LocalDateTime

/** A point of an activity's route, with its time and the heading of travel in degrees. */
data class GeoPoint(
    val latitude: Double,
    val longitude: Double,
    val time: LocalDateTime,
    val bearing: Double,
)
