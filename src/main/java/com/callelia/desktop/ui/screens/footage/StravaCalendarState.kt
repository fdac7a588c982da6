/*
 * Holds the Strava calendar's month view and the drill-down from a day to an activity and then to
 * one of its matched video segments. The selected segment is derived from the index rather than
 * stored.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.strava.StravaActivity
import java.time.LocalDate
import java.time.YearMonth

/**
 * State for the monthly Strava activity calendar.
 */
data class StravaCalendarState(
    val selectedMonth: YearMonth = YearMonth.now(),
    val isMonthLoading: Boolean = false,
    val errorMessage: String? = null,
    val monthActivities: List<StravaActivity> = emptyList(),
    val matchedVideoCountByActivity: Map<Long, Int> = emptyMap(),
    val selectedDate: LocalDate? = null,
    val selectedActivity: StravaActivity? = null,
    val selectedActivityData: ActivityData? = null,
    val isActivityLoading: Boolean = false,
    val matchedSegments: List<StravaCalendarVideoSegment> = emptyList(),
    val selectedSegmentIndex: Int = -1,
    val helperMetricEnabled: Boolean = false,
    val selectedHelperMetric: HelperMetric? = null
) {
    /**
     * Any out-of-range index, including the default -1, gives null: with two segments, index 2
     * yields null.
     */
    val selectedSegment: StravaCalendarVideoSegment?
        get() = matchedSegments.getOrNull(selectedSegmentIndex)
}
