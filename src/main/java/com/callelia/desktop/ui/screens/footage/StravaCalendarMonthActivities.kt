/*
 * Fetches one calendar month's Strava activities by giving StravaReader the month's first and last
 * day, so a 30-day month passes days 1 and 30.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.StravaReader
import com.callelia.desktop.models.strava.StravaActivity

import java.time.YearMonth

internal suspend fun fetchStravaActivities(month: YearMonth): List<StravaActivity> =
    StravaReader.getStravaActivities(
        month.atDay(1),
        month.atEndOfMonth(),
    )
