/*
 * Immutable screen state for browsing a month of Strava activities, selecting one, and pairing it
 * with matched video segments; the chosen segment is derived from the list and index instead of
 * stored.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.strava.StravaActivity
import java.time.LocalDate
import java.time.YearMonth

data class StravaCalendarState(
    val selectedMonth: YearMonth = YearMonth.now(),
    val isMonthLoading: Boolean = false,
    val errorMessage: String? = null,
    val monthActivities: List<StravaActivity> = emptyList(),
    val selectedDate: LocalDate? = null,
    val selectedActivity: StravaActivity? = null,
    val selectedActivityData: ActivityData? = null,
    val isActivityLoading: Boolean = false,
    val matchedSegments: List<StravaCalendarVideoSegment> = emptyList(),
    val selectedSegmentIndex: Int = -1,
    val helperMetricEnabled: Boolean = false,
    val selectedHelperMetric: HelperMetric? = null,
) {
    /**
     * getOrNull yields null for the default index -1 or any index past the end, for example index
     * 2 with two segments.
     */
    val selectedSegment: StravaCalendarVideoSegment?
        get() = matchedSegments.getOrNull(selectedSegmentIndex)
}
