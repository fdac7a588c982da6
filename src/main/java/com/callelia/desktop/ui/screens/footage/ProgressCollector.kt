/*
 * Feeds IOProgress updates into the footage state's syncProgress, keeping each update while tasks
 * remain and clearing it once all finish or none exist.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.IOProgress

import kotlinx.coroutines.flow.FlowCollector

class ProgressCollector(
    private val viewModel: FootageViewModel,
) : FlowCollector<IOProgress> {
    override suspend fun emit(value: IOProgress) {
        // Only show progress while tasks are still outstanding.
        val showProgress = value.totalTasks > 0 && value.completedTasks < value.totalTasks
        // Example: 3 of 3 done, or 0 total, stores null; 1 of 3 stores the update.
        viewModel._footageState.value = viewModel._footageState.value.copy(
            syncProgress = if (showProgress) value else null,
        )
    }
}
