/*
 * Shows the footage filter dropdown as a composable lambda whose open state lives in a flag the
 * caller owns. The flag's value decides whether the menu shows, and dismissing writes false back;
 * nothing here sets it true.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.callelia.desktop.ui.controls.FootageFilterDropdownMenu

internal class SortHeaderFilterMenu(
    private val footageType: FootageType,
    private val mediaType: FootageMediaType,
    private val filterOption: FootageFilterOption?,
    private val onFilterOptionSelected: (FootageFilterOption?) -> Unit,
    private val expandFilterOptions: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A chosen option, which may be null, goes straight to the caller's callback and leaves
        // the flag unchanged.
        FootageFilterDropdownMenu(
            anchorHeightPx = 330,
            expanded = expandFilterOptions.value,
            footageType = footageType,
            mediaType = mediaType,
            selectedFilterOption = filterOption,
            onDismiss = remember { { expandFilterOptions.value = false } },
            onOptionSelected = onFilterOptionSelected,
        )
    }
}
