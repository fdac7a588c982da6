/*
 * Copies I/O progress into the footage state's sync progress, but only while work is unfinished.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.IOProgress

import kotlinx.coroutines.flow.FlowCollector

internal class FootageProgressCollector(
    private val viewModel: FootageViewModel,
) : FlowCollector<IOProgress> {
    override suspend fun emit(value: IOProgress) {
        viewModel._footageState.value =
            viewModel._footageState.value.copy(
                syncProgress =
                    value.takeIf {
                        // Stored as null when there are no tasks or all are done: 0 of 0 or 5 of 5
                        // clears it, while 3 of 5 keeps it.
                        it.totalTasks > 0 && it.completedTasks < it.totalTasks
                    },
            )
    }
}
