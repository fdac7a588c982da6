/*
 * Each emitted media type is stored in the footage state together with a view mode sanitized for
 * it. Filtering and sorting are then rerun.
 */
package com.callelia.desktop.ui.screens.footage

import kotlinx.coroutines.flow.FlowCollector

internal class FootageMediaTypeCollector(
    private val viewModel: FootageViewModel,
) : FlowCollector<FootageMediaType> {
    override suspend fun emit(value: FootageMediaType) {
        // The stored view mode is checked against the incoming media type, not the current one.
        val sanitized = viewModel.sanitizeViewMode(viewModel._footageState.value.viewMode, value)
        viewModel._footageState.value =
            viewModel._footageState.value.copy(
                mediaType = value,
                viewMode = sanitized,
            )
        viewModel.filterAndSort()
    }
}
