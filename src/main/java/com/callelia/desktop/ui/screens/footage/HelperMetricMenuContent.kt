/*
 * Fills a dropdown with one row per available helper metric, giving each row the check icon and a
 * flag for whether it equals the current selection, and sends clicks to the callback; an empty
 * list adds no rows.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.ic_check_small
import com.callelia.desktop.ui.controls.DropDownRowItem

internal class HelperMetricMenuContent(
    private val available: List<HelperMetric>,
    private val selected: HelperMetric,
    private val onMetricSelected: (HelperMetric) -> Unit,
) {
    /**
     * Each click handler is remembered per callback and metric, so recomposition reuses it until
     * either changes.
     */
    @Composable
    public operator fun invoke(dropdownScope: ColumnScope) {
        // Each available metric gets one row, and the row equal to the selected metric is marked.
        available.forEach { metric ->
            DropDownRowItem(
                metric.label,
                null,
                Res.drawable.ic_check_small,
                selected == metric,
                onClick = remember(onMetricSelected, metric) { { onMetricSelected(metric) } },
            )
        }
    }
}
