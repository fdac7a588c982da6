/*
 * Applies an emitted view mode to the footage state after sanitizing it against the current media
 * type. If the result is the Strava calendar, it also makes sure a month is selected and syncs
 * recent activities.
 */
package com.callelia.desktop.ui.screens.footage

import kotlinx.coroutines.flow.FlowCollector

internal class FootageViewModeCollector(
    private val viewModel: FootageViewModel,
) : FlowCollector<FootageViewMode> {
    override suspend fun emit(value: FootageViewMode) {
        val sanitized = viewModel.sanitizeViewMode(value, viewModel._footageState.value.mediaType)
        viewModel._footageState.value = viewModel._footageState.value.copy(viewMode = sanitized)
        // Tests the sanitized mode, since sanitizing may replace the requested one.
        if (sanitized == FootageViewMode.STRAVA_CALENDAR) {
            viewModel.ensureStravaCalendarMonthSelected()
            viewModel.syncStravaCalendarRecent()
        }
    }
}
