/*
 * Orders Strava activities in ascending order of the local start time that the view model derives
 * for each.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.models.strava.StravaActivity

import java.time.LocalDateTime
import java.util.Comparator

internal class StravaActivityStartComparator(
    private val viewModel: FootageViewModel,
) : Comparator<StravaActivity> {
    override fun compare(
        a: StravaActivity,
        b: StravaActivity,
    ): Int {
        // An activity with no start time becomes LocalDateTime.MIN, so it sorts before every dated
        // activity.
        val ta = viewModel.startLocalDateTimeOrNull(a) ?: LocalDateTime.MIN
        val tb = viewModel.startLocalDateTimeOrNull(b) ?: LocalDateTime.MIN
        return compareValues(ta, tb)
    }
}
