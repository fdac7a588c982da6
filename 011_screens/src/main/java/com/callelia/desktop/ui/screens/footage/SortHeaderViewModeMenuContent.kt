/*
 * Renders the view mode dropdown for the current view mode, footage type and media type, and
 * passes showStravaCalendarNew through unchanged. Its open flag lives in expandViewMode, which it
 * shares with the caller. Reading that flag through the delegate recomposes the menu whenever it
 * changes, and dismissing the menu writes false.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.callelia.desktop.ui.controls.FootageViewModeDropdownMenu

class SortHeaderViewModeMenuContent(
    private val viewMode: FootageViewMode,
    private val footageType: FootageType,
    private val mediaType: FootageMediaType,
    private val onViewModeSelected: (FootageViewMode) -> Unit,
    private val showStravaCalendarNew: Boolean,
    private val expandViewMode: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val expanded by expandViewMode
        FootageViewModeDropdownMenu(
            220,
            expanded = expanded,
            viewMode = viewMode,
            footageType = footageType,
            mediaType = mediaType,
            onDismissRequest = { expandViewMode.value = false },
            onViewModeSelected = onViewModeSelected,
            showStravaCalendarNew = showStravaCalendarNew,
        )
    }
}
