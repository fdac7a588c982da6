package com.callelia.desktop.ui.screens.create_video.view_models

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.sin

// Spherical Mercator projection; coordinates outside the valid range map to the origin
fun doProjection(latitude: Double, longitude: Double): Pair<Double, Double> {
    if (abs(latitude) > 90 || abs(longitude) > 180) return 0.0 to 0.0

    val earthRadius = 6378137.0
    val x = earthRadius * (longitude * (Math.PI / 180))
    val latitudeRadians = latitude * (Math.PI / 180)
    // At latitude ±90 the ratio is infinite or zero, so y is infinite.
    val y = earthRadius / 2.0 * ln((1.0 + sin(latitudeRadians)) / (1.0 - sin(latitudeRadians)))

    return x to y
}

// Western edge of the projected plane (-PI * earth radius)
const val MAP_X_0 = -2.0037508342789248E7

fun normalize(t: Double, min: Double, max: Double): Double {
    // For example, 5 in [0, 10] gives 0.5; values outside the range fall below 0 or above 1.
    return (t - min) / (max - min)
}
