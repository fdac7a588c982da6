/*
 * Fixed tramline distances and their labels, plus the foot and inch conversion factors the
 * settings share.
 */
package com.callelia.desktop.models.settings

import kotlinx.serialization.Serializable

/** The passing distance the tramlines mark on each side of the bike, in metres. */
@Serializable
enum class TramlineWidth(val metres: Double) {
    ONE_METRE(1.0),
    ONE_AND_A_HALF_METRES(1.5),
    TWO_METRES(2.0);

    /**
     * Metric prints the raw Double, "1.0 m". Imperial converts and rounds to one decimal: 1.5 ×
     * 3.28084 gives "4.9 ft".
     */
    fun title(unit: UnitsSystem): String =
        if (unit == UnitsSystem.METRIC) "$metres m" else "%.1f ft".format(metres * FEET_PER_METRE)
}

internal const val FEET_PER_METRE = 3.28084
/**
 * About 0.3937, so multiplying centimetres by this gives inches.
 */
internal const val INCHES_PER_CENTIMETRE = 1 / 2.54
