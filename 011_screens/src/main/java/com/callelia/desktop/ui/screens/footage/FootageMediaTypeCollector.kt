package com.callelia.desktop.ui.screens.footage

import kotlinx.coroutines.flow.FlowCollector

// Switching the media type normalises the stored view mode and clears the
// selection before the list is filtered again.
private class FootageMediaTypeCollector(private val viewModel: FootageViewModel) : FlowCollector<FootageMediaType> {
    override suspend fun emit(type: FootageMediaType) {
        // Normalised against the incoming type, because the stored state still holds the old media
        // type here.
        val normalisedViewMode = viewModel.sanitizeViewMode(viewModel._footageState.value.viewMode, type)
        viewModel._footageState.value = viewModel._footageState.value.copy(mediaType = type, viewMode = normalisedViewMode)
        viewModel._selectedFilePaths.value = emptySet()
        // Cleared along with the selection so a later range selection cannot start from a stale
        // path.
        viewModel.selectionAnchorPath = null
        viewModel.filterAndSort()
    }
}
