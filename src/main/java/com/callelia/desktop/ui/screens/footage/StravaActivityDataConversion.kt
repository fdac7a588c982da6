/*
 * Hands conversion of one Strava activity to StravaReader and returns its nullable ActivityData
 * result unchanged.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.StravaReader
import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.strava.StravaActivity

internal suspend fun loadActivityData(activity: StravaActivity): ActivityData? = StravaReader.convertStravaActivity(activity)
