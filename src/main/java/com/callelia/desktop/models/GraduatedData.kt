package com.callelia.desktop.models

/** One sample of an activity metric, and its [grade]: 0 (lowest) to 4 (highest) of the activity's range. */
data class GraduatedData(
    val value: Double,
    val grade: Int,
)
