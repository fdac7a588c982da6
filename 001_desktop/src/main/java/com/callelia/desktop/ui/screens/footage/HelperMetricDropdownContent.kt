/*
 * Fills a dropdown column with one row per available helper metric, each with its label and a
 * check icon, and hands the picked metric to the callback.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.ic_check_small
import com.callelia.desktop.ui.controls.DropDownRowItem

private class HelperMetricDropdownContent(
    private val available: List<HelperMetric>,
    private val selected: HelperMetric,
    private val onMetricSelected: (HelperMetric) -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Rows keep list order, and selection is checked by equality, so an empty list gives an
        // empty menu and equal entries all show as checked.
        available.forEach { metric ->
            DropDownRowItem(
                metric.label,
                null,
                Res.drawable.ic_check_small,
                isSelected = metric == selected,
                onClick = { onMetricSelected(metric) }
            )
        }
    }
}
