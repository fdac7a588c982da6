package com.callelia.desktop.ui.screens.footage

import kotlinx.coroutines.flow.FlowCollector

// The stored mode is normalised against the current media type. Entering the
// Strava calendar mode primes the calendar.
private class FootageViewModeCollector(private val viewModel: FootageViewModel) : FlowCollector<FootageViewMode> {
    override suspend fun emit(mode: FootageViewMode) {
        // The normalised mode, not the requested one, is what gets stored and tested below.
        val normalisedMode = viewModel.sanitizeViewMode(mode, viewModel._footageState.value.mediaType)
        viewModel._footageState.value = viewModel._footageState.value.copy(viewMode = normalisedMode)
        // Priming runs after the state write, so it sees the calendar mode already set.
        if (normalisedMode == FootageViewMode.STRAVA_CALENDAR) viewModel.primeStravaCalendar()
    }
}
