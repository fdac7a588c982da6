/*
 * Serializable enum of dashboard metrics, each with a fixed index and a title.
 */
package com.callelia.desktop.models.settings

import kotlinx.serialization.Serializable

@Serializable
enum class MetricsDashboard(val index: Int) {
    CADENCE(0), ELEVATION(1), GRADIENT(2), HR(3), POWER(4), SPEED(5);

    /**
     * With no else branch, a new constant will not compile until it is given a title here.
     */
    val title: String
        get() = when (this) {
            CADENCE -> "Cadence"
            ELEVATION -> "Elevation"
            GRADIENT -> "Gradient"
            HR -> "Heart Rate"
            POWER -> "Power"
            SPEED -> "Speed"
        }
}
