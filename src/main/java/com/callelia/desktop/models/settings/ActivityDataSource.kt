/*
 * Serializable enum of activity data sources, each with a fixed index and a display title.
 */
package com.callelia.desktop.models.settings

import kotlinx.serialization.Serializable

@Serializable
enum class ActivityDataSource(val index: Int) {
    STRAVA(0), FIT(1), NONE(2);

    val title: String
        get() = when (this) {
            STRAVA -> "Strava"
            FIT -> "GPX / Fit file"
            NONE -> "None"
        }
}
