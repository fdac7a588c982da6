/*
 * Renders one lazy-list row for an activity, marking it selected or loading by comparing ids with
 * the shared calendar state; clicks are passed to the callback, not applied here.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.callelia.desktop.models.strava.StravaActivity

private class ActivityListItemContent(
    private val activities: List<StravaActivity>,
    private val state: StravaCalendarState,
    private val onActivitySelected: (StravaActivity) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val activity = activities[index]
        val selected = state.selectedActivity?.id == activity.id
        // The loading indicator shows only on the row matching the selected activity, not on every
        // row while a load runs.
        val isLoading = state.isActivityLoading && activity.id == state.selectedActivity?.id

        ActivityRow(
            activity = activity,
            selected = selected,
            isLoading = isLoading,
            onClick = { onActivitySelected(activity) }
        )
    }
}
