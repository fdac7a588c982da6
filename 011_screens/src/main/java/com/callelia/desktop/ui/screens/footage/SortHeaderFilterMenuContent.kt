/*
 * Renders the footage filter dropdown from fixed footage type, media type and filter option
 * values. Its open state is a MutableState shared with the caller: the caller opens the menu by
 * setting it to true, and this class only ever writes false, on dismiss.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.callelia.desktop.ui.controls.FootageFilterDropdownMenu

class SortHeaderFilterMenuContent(
    private val footageType: FootageType,
    private val mediaType: FootageMediaType,
    private val filterOption: FootageFilterOption,
    private val onFilterOptionSelected: (FootageFilterOption) -> Unit,
    private val expandFilterOptions: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading the flag through the delegate makes this composable recompose whenever the
        // shared flag changes.
        val expanded by expandFilterOptions
        FootageFilterDropdownMenu(
            330,
            expanded = expanded,
            footageType = footageType,
            mediaType = mediaType,
            filterOption = filterOption,
            onDismissRequest = { expandFilterOptions.value = false },
            onFilterOptionSelected = onFilterOptionSelected,
        )
    }
}
