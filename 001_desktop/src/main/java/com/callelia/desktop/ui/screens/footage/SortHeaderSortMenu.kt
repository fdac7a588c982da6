/*
 * Shows the sort dropdown for one sort option, passing its type and order as separate arguments. A
 * flag the caller owns decides whether the menu shows, and dismissing sets that flag false.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.callelia.desktop.ui.controls.FootageSortDropdownMenu

internal class SortHeaderSortMenu(
    private val sortOption: FootageSortOption,
    private val onSortOptionSelected: (FootageSortType, FootageSortOrder?) -> Unit,
    private val expandSortOptions: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A pick arrives as a type and a possibly null order and is handed on unchanged.
        FootageSortDropdownMenu(
            anchorHeightPx = 200,
            expanded = expandSortOptions.value,
            sortType = sortOption.type,
            sortOrder = sortOption.order,
            onDismiss = remember { { expandSortOptions.value = false } },
            onOptionSelected = onSortOptionSelected,
        )
    }
}
