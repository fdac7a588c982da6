/*
 * Takes each emitted media type and stores it with a view mode re-checked against that type. It
 * then drops the selection and its anchor and re-runs filtering and sorting.
 */
package com.callelia.desktop.ui.screens.footage

import kotlinx.coroutines.flow.FlowCollector

class FootageMediaTypeCollector(
    private val viewModel: FootageViewModel,
) : FlowCollector<FootageMediaType> {
    override suspend fun emit(value: FootageMediaType) {
        val sanitizedViewMode =
            viewModel.sanitizeViewMode(viewModel._footageState.value.viewMode, value)
        viewModel._footageState.value = viewModel._footageState.value.copy(
            mediaType = value,
            viewMode = sanitizedViewMode,
        )
        // Clear multi-selection on category switch.
        viewModel._selectedFilePaths.value = emptySet()
        viewModel.selectionAnchorPath = null
        // Runs last, once the new media type is already in the footage state.
        viewModel.filterAndSort()
    }
}
