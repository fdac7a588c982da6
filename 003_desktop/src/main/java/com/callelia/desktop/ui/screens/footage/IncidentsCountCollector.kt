/*
 * Publishes this device's entry from each emitted count map: a missing entry gives 0, and no
 * device key changes nothing.
 */
package com.callelia.desktop.ui.screens.footage

import kotlinx.coroutines.flow.FlowCollector

class IncidentsCountCollector(
    private val viewModel: FootageViewModel,
) : FlowCollector<Map<String, Int>> {
    override suspend fun emit(value: Map<String, Int>) {
        val key = viewModel.deviceKey() ?: return
        viewModel._incidentsForReview.value = value[key] ?: 0
    }
}
