/*
 * Stores each emitted grid size in the footage state after clamping it to
 * MIN_GRID_SIZE..MAX_GRID_SIZE, so no out-of-range value reaches the state.
 */
package com.callelia.desktop.ui.screens.footage

import kotlin.ranges.coerceIn
import kotlinx.coroutines.flow.FlowCollector

internal class FootageSizeCollector(
    private val viewModel: FootageViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel._footageState.value =
            viewModel._footageState.value.copy(
                gridSize = value.coerceIn(MIN_GRID_SIZE, MAX_GRID_SIZE),
            )
    }
}
