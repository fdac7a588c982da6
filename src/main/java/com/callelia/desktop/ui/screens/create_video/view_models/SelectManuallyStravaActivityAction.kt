/*
 * Converts a Strava activity that the user picked by hand into activity data and stores it on the
 * view model as the manual selection. A lost connection or an I/O error becomes a dialog error
 * instead of propagating. When videos are already loaded and the conversion gave data, the view
 * model re-runs its activity matching. The loading marker is then cleared, and analytics record
 * the attempt and its outcome.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.error
import com.callelia.desktop.generated.resources.no_internet_connection
import com.callelia.desktop.generated.resources.no_internet_connection_strava
import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.AnalyticsProfile
import com.callelia.desktop.managers.StravaReader
import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.strava.StravaActivity
import com.callelia.desktop.network.NoInternetConnection
import com.callelia.desktop.utils.compose.DialogError

import java.io.IOException

internal class SelectManuallyStravaActivityAction(
    private val activity: StravaActivity,
    private val viewModel: CreateVideoViewModel,
) {
    suspend fun run() {
        var succeeded = false
        var activityData: ActivityData? = null
        try {
            activityData = StravaReader.convertStravaActivity(activity)
            // The flag marks the data as chosen by the user. A null result skips the flag and
            // stores null as the selection.
            activityData?.isManualSelected = true
            viewModel._manuallySelectedStravaActivity.value = activityData
            succeeded = true
        } catch (e: NoInternetConnection) {
            viewModel._dialogError.value = DialogError(
                text = Res.string.no_internet_connection,
                subTitle = Res.string.no_internet_connection_strava,
                message = e.message,
            )
        } catch (e: IOException) {
            viewModel._dialogError.value = DialogError(
                text = Res.string.error,
                message = e.message,
            )
        }
        if (viewModel._videos.value.isNotEmpty() && activityData != null) {
            viewModel.findAssociatedActivity(true)
        }
        // This is cleared whether or not the conversion worked, so the list stops showing the
        // activity as loading.
        viewModel._loadingStravaListActivityId.value = null
        AnalyticsProfile.markProfileFlag("usedManualActivitySelect")
        // succeeded stays false only when an exception was caught, so a null conversion still
        // counts as a success.
        AnalyticsManager.trackEvent(
            AnalyticEvent.MANUALLY_SELECT_ACTIVITY,
            hashMapOf(
                "strava" to true.toString(),
                "succeeded" to succeeded.toString(),
                "matchedVideo" to viewModel.overlaySettings.value.activityOffset.toString(),
                "candidateCount" to viewModel._activities.value.size.toString(),
                "activityType" to (activity.type ?: "unknown"),
            ),
        )
    }
}
