/*
 * Stores each emitted view mode after checking it against the current media type, and primes the
 * Strava calendar when the stored mode is the calendar.
 */
package com.callelia.desktop.ui.screens.footage

import kotlinx.coroutines.flow.FlowCollector

class ViewModeCollector(
    private val viewModel: FootageViewModel,
) : FlowCollector<FootageViewMode> {
    override suspend fun emit(value: FootageViewMode) {
        // Keep the view mode valid for the current media type.
        val sanitizedViewMode =
            viewModel.sanitizeViewMode(value, viewModel._footageState.value.mediaType)
        viewModel._footageState.value = viewModel._footageState.value.copy(
            viewMode = sanitizedViewMode,
        )
        // Tests the sanitized value, so a calendar request that was rejected primes nothing.
        if (sanitizedViewMode == FootageViewMode.STRAVA_CALENDAR) {
            viewModel.primeStravaCalendar()
        }
    }
}
