/*
 * Converts a Strava activity picked by hand into activity data, marks it as manually selected and
 * publishes it; a missing connection or any other failure shows an error dialog instead. When
 * videos are loaded and conversion succeeded, matching reruns with the current selection reset,
 * and the list's loading marker is cleared at the end.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.error
import com.callelia.desktop.generated.resources.no_internet_connection
import com.callelia.desktop.generated.resources.no_internet_connection_strava
import com.callelia.desktop.managers.StravaReader
import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.strava.StravaActivity
import com.callelia.desktop.network.NoInternetConnection
import com.callelia.desktop.utils.compose.DialogError

internal suspend fun CreateVideoViewModel.applyManualStravaSelection(activity: StravaActivity) {
    var activityData: ActivityData? = null
    try {
        activityData = StravaReader.convertStravaActivity(stravaActivity = activity)
        activityData?.manualSelected = true
        _manuallySelectedStravaActivity.value = activityData
    } catch (e: NoInternetConnection) {
        _dialogError.value = DialogError(
            messageResource = Res.string.no_internet_connection_strava,
            title = Res.string.no_internet_connection
        )
    } catch (e: Exception) {
        _dialogError.value = DialogError(
            message = e.message,
            title = Res.string.error
        )
    }

    // activityData stays null after a failed conversion, so the rematch is skipped.
    if (_videos.value.isNotEmpty() && activityData != null) {
        findAssociatedActivity(currentSelectionReset = true)
    }

    _loadingStravaListActivityId.value = null
}
