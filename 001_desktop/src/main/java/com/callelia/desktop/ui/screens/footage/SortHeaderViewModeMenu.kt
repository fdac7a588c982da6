/*
 * Shows the view mode dropdown from an expanded flag the caller owns. Dismissing sets the flag
 * false, and nothing here sets it true. View mode, footage type and media type may each be null
 * and are passed through as given.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.callelia.desktop.ui.controls.FootageViewModeDropdownMenu

internal class SortHeaderViewModeMenu(
    private val viewMode: FootageViewMode?,
    private val footageType: FootageType?,
    private val mediaType: FootageMediaType?,
    private val onViewModeSelected: (FootageViewMode?) -> Unit,
    private val showStravaCalendarNew: Boolean,
    private val expandViewMode: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The showStravaCalendarNew flag and the selection callback, which accepts a null mode,
        // reach the menu unchanged.
        FootageViewModeDropdownMenu(
            anchorHeightPx = 220,
            expanded = expandViewMode.value,
            viewMode = viewMode,
            footageType = footageType,
            mediaType = mediaType,
            onDismiss = remember { { expandViewMode.value = false } },
            onViewModeSelected = onViewModeSelected,
            showStravaCalendarNew = showStravaCalendarNew,
        )
    }
}
