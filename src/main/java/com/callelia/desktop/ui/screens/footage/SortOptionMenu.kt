/*
 * Shows the sort dropdown, 200 dp wide, while expandSortOptions is true; dismissing sets that flag
 * back to false.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.callelia.desktop.ui.controls.FootageSortDropdownMenu

@Composable
internal fun SortOptionMenu(
    sortOption: FootageSortOption,
    onSortOptionSelected: (FootageSortType, FootageSortOrder) -> Unit,
    expandSortOptions: MutableState<Boolean>,
) {
    // sortOption is split into its type and order for the dropdown, and a selection comes back as
    // that pair rather than as a FootageSortOption.
    FootageSortDropdownMenu(
        widthDp = 200,
        expanded = expandSortOptions.value,
        sortOption = sortOption.type,
        sortOrder = sortOption.order,
        onDismissRequest = remember { dismiss@{ expandSortOptions.value = false } },
        onSortOptionSelected = onSortOptionSelected,
    )
}
