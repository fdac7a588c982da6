package com.callelia.desktop.models.strava

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An activity's streams as Strava returns them keyed by type: one sample per recorded point, all
 * of the same length. A stream the activity has no data for is absent.
 */
@Serializable
data class StravaStreamResponse(
    /** Each sample is a [latitude, longitude] pair. */
    @SerialName("latlng") val latLng: StravaStream<List<List<Double>>>? = null,
    /** Seconds from the activity's start. */
    val time: StravaStream<List<Double?>>? = null,
    /** Metres from the start. */
    val distance: StravaStream<List<Double?>>? = null,
    val watts: StravaStream<List<Double?>>? = null,
    val heartrate: StravaStream<List<Double?>>? = null,
    val cadence: StravaStream<List<Double?>>? = null,
    /** Percent. */
    @SerialName("grade_smooth") val grade: StravaStream<List<Double?>>? = null,
    /** Metres. */
    val altitude: StravaStream<List<Double?>>? = null,
    /** Metres per second. */
    @SerialName("velocity_smooth") val velocity: StravaStream<List<Double?>>? = null,
)

/** One stream: its samples. */
@Serializable
data class StravaStream<T>(
    val data: T? = null,
)
