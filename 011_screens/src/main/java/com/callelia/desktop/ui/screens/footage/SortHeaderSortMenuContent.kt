/*
 * Renders the sort dropdown by splitting the held sortOption into its type and order for the menu.
 * The chosen pair comes back through onSortOptionSelected, and dismissing the menu resets the
 * shared expandSortOptions flag to false.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.callelia.desktop.ui.controls.FootageSortDropdownMenu

class SortHeaderSortMenuContent(
    private val sortOption: FootageSortOption,
    private val onSortOptionSelected: (FootageSortType, FootageSortOrder) -> Unit,
    private val expandSortOptions: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val expanded by expandSortOptions
        FootageSortDropdownMenu(
            200,
            expanded = expanded,
            sortType = sortOption.type,
            sortOrder = sortOption.order,
            onDismissRequest = { expandSortOptions.value = false },
            onSortOptionSelected = onSortOptionSelected,
        )
    }
}
