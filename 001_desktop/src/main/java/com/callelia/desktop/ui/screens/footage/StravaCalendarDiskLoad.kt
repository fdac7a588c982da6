/*
 * Exposes the view model's Strava calendar disk cache as a list of activities.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.models.strava.StravaActivity

internal fun FootageViewModel.loadStravaCalendarDisk(): List<StravaActivity> = loadStravaCalendarDiskCache()
