/*
 * Renders one activity row by index, deriving its video count and selection and loading flags from
 * calendar state before delegating to ActivityRow.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.callelia.desktop.models.strava.StravaActivity

internal class ActivityListItemContent(
    private val activities: List<StravaActivity>,
    private val state: StravaCalendarState,
    private val onActivitySelected: (StravaActivity) -> Unit,
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within activities, or this lookup throws.
        val activity = activities[index]
        ActivityRow(
            activity = activity,
            videoCount = state.matchedVideoCountByActivity[activity.id] ?: 0,
            selected = state.selectedActivity?.let { it.id == activity.id } == true,
            loadingDetail = state.isActivityLoading && state.selectedActivity?.id == activity.id,
            onClick = { onActivitySelected(activity) },
        )
    }
}
