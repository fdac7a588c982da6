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
    expandFilterOptionsDelegate: MutableState<Boolean>,
) {
    // Reading expandFilterOptionsDelegate.value here makes this menu recompose when the caller
    // flips the flag. Dismissing only clears it, and selections go to onFilterOptionSelected
    // unchanged.
    FootageFilterDropdownMenu(
        widthDp = 330,
        expanded = expandFilterOptionsDelegate.value,
        footageType = footageType,
        mediaType = mediaType,
        filterOption = filterOption,
        onDismissRequest = remember { dismiss@{ expandFilterOptionsDelegate.value = false } },
        onFilterOptionSelected = onFilterOptionSelected,
    )
}
