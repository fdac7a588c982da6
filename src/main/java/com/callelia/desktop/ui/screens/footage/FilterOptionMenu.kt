package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.callelia.desktop.ui.controls.FootageFilterDropdownMenu

@Composable
internal fun FilterOptionMenu(
    footageType: FootageType,
    mediaType: FootageMediaType,
    filterOption: FootageFilterOption,
    onFilterOptionSelected: (FootageFilterOption) -> Unit,
    expandFilterOptions: MutableState<Boolean>,
) {
    // Reading expandFilterOptions.value here makes this menu recompose when the caller
    // flips the flag. Dismissing only clears it, and selections go to onFilterOptionSelected
    // unchanged.
    FootageFilterDropdownMenu(
        widthDp = 330,
        expanded = expandFilterOptions.value,
        footageType = footageType,
        mediaType = mediaType,
        filterOption = filterOption,
        onDismissRequest = remember { dismiss@{ expandFilterOptions.value = false } },
        onFilterOptionSelected = onFilterOptionSelected,
    )
}
