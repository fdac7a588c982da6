/*
 * Shows the view-mode dropdown, 220 dp wide, while expandViewMode is true; dismissing resets the
 * flag, and a chosen mode goes to onViewModeSelected unchanged.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.callelia.desktop.ui.controls.FootageViewModeDropdownMenu

@Composable
internal fun ViewModeMenu(
    viewMode: FootageViewMode,
    footageType: FootageType,
    mediaType: FootageMediaType,
    onViewModeSelected: (FootageViewMode) -> Unit,
    showStravaCalendarNew: Boolean,
    expandViewMode: MutableState<Boolean>,
) {
    // footageType, mediaType and showStravaCalendarNew are not read here, only forwarded to the
    // dropdown as given.
    FootageViewModeDropdownMenu(
        widthDp = 220,
        expanded = expandViewMode.value,
        viewMode = viewMode,
        footageType = footageType,
        mediaType = mediaType,
        onDismissRequest = remember { dismiss@{ expandViewMode.value = false } },
        onViewModeSelected = onViewModeSelected,
        showStravaCalendarNew = showStravaCalendarNew,
    )
}
