package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.StravaReader
import com.callelia.desktop.models.strava.StravaActivity

import java.time.LocalDate

/** Fetches the Strava activities of every date range, one range after another. */
internal suspend fun fetchStravaActivities(syncRanges: List<Pair<LocalDate, LocalDate>>): List<StravaActivity> =
    syncRanges.flatMap { (from, to) -> StravaReader.getStravaActivities(from, to) }
