package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.settings.UnitsSystem

/** Grid size bounds. */
const val MIN_GRID_SIZE = 2
const val MAX_GRID_SIZE = 10

/** [ActivityData] stores speed in m/s. */
private const val MPS_TO_KMH = 3.6
/**
 * Applied after the km/h step: 10 m/s gives 36 km/h, about 22.37 mph.
 */
private const val KMH_TO_MPH = 0.62137
/** Minimum number of route points required to draw a Strava segment as a polyline. */
private const val STRAVA_SEGMENT_MIN_ROUTE_POINTS = 2

/** Unit suffix for a helper metric's value, respecting the metric/imperial setting. */
fun HelperMetric.unit(units: UnitsSystem): String = when (this) {
    HelperMetric.HEART_RATE -> "bpm"
    HelperMetric.POWER -> "W"
    // Every setting other than METRIC is labelled mph, matching convertSpeedFromMps.
    HelperMetric.SPEED -> if (units == UnitsSystem.METRIC) "km/h" else "mph"
    // Elevation stays in metres under imperial units; its series is never converted.
    HelperMetric.ELEVATION -> "m"
}

/** Picks one metric's series from an [ActivityData], converted for display (speed becomes km/h or mph). */
fun ActivityData.helperMetricSeries(metric: HelperMetric, units: UnitsSystem): List<Double> {
    val raw = when (metric) {
        HelperMetric.HEART_RATE -> heartRate
        HelperMetric.POWER -> watts
        HelperMetric.SPEED -> velocity
        HelperMetric.ELEVATION -> altitude
    }.map { it.value.toDouble() }
    // Only speed is rescaled; heart rate, power and elevation pass through as stored.
    return if (metric == HelperMetric.SPEED) {
        raw.map { convertSpeedFromMps(it, units) }
    } else {
        raw
    }
}

private fun convertSpeedFromMps(mps: Double, units: UnitsSystem): Double {
    val kmh = mps * MPS_TO_KMH
    return if (units == UnitsSystem.METRIC) kmh else kmh * KMH_TO_MPH
}

/** Metrics whose series carry non-zero data for this activity, in enum order. */
fun ActivityData.availableHelperMetrics(): List<HelperMetric> =
    HelperMetric.entries.filter { metric -> helperMetricSeries(metric, UnitsSystem.METRIC).any { it != 0.0 } }

/** Whether this segment carries enough route points to be drawn as a polyline on the map. */
fun StravaCalendarVideoSegment.hasRoute(): Boolean = route.size >= STRAVA_SEGMENT_MIN_ROUTE_POINTS
