package com.callelia.desktop.ui.screens.footage

import kotlinx.coroutines.flow.FlowCollector

class ColumnCountCollector(
    private val viewModel: FootageViewModel,
) : FlowCollector<Int> {
    /**
     * Values outside 2..10 are clamped, e.g. 1 becomes 2 and 12 becomes 10.
     */
    override suspend fun emit(value: Int) {
        // Clamp defensively — this collector is the place the value becomes
        // observable to the UI.
        viewModel._footageState.value = viewModel._footageState.value.copy(
            gridSize = value.coerceIn(MIN_GRID_SIZE, MAX_GRID_SIZE),
        )
    }
}
