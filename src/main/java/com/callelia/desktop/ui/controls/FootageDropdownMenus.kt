/*
 * Defines the footage screen's four dropdown menus: media type, sort, filter and view mode. All of
 * them are built on one private wrapper that fixes the width and drops the menu 8 dp below its
 * anchor. Each menu lists its choices as DropDownRowItem rows and checks a row by comparing it
 * with the current value passed in. On a click it first closes the menu through onDismissRequest,
 * then reports the pick. The menus keep no state of their own: the caller owns expanded and the
 * current values, and must pass back the new ones for the check mark to move.
 */
package com.callelia.desktop.ui.controls

import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.callelia.desktop.Colors
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.ic_check_small
import com.callelia.desktop.ui.screens.footage.FootageFilterOption
import com.callelia.desktop.ui.screens.footage.FootageMediaType
import com.callelia.desktop.ui.screens.footage.FootageSortOrder
import com.callelia.desktop.ui.screens.footage.FootageSortType
import com.callelia.desktop.ui.screens.footage.FootageType
import com.callelia.desktop.ui.screens.footage.FootageViewMode

/**
 * widthDp is a plain number of dp. The DpOffset places the menu 8 dp under its anchor and not
 * shifted sideways.
 */
@Composable
private fun FootageMenu(widthDp: Int, expanded: Boolean, onDismissRequest: () -> Unit, content: @Composable () -> Unit) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = Modifier.width(widthDp.dp),
        offset = DpOffset(0.dp, 8.dp),
    ) { content() }
}

@Composable
fun FootageMediaTypeDropdownMenu(
    widthDp: Int,
    expanded: Boolean,
    mediaType: FootageMediaType,
    onDismissRequest: () -> Unit,
    onMediaTypeSelected: (FootageMediaType) -> Unit,
) = FootageMenu(widthDp, expanded, onDismissRequest) {
    // One row per FootageMediaType entry, in declaration order, each labelled with its title.
    FootageMediaType.entries.forEach { type ->
        DropDownRowItem(type.title, null, Res.drawable.ic_check_small, type == mediaType) {
            // Dismissing comes before reporting, so the menu is already asked to close when the
            // caller reacts to the choice. Every menu here keeps this order.
            onDismissRequest()
            onMediaTypeSelected(type)
        }
    }
}

/** Name or date, each either way; the chosen type and order carry the check mark. */
@Composable
fun FootageSortDropdownMenu(
    widthDp: Int,
    expanded: Boolean,
    sortOption: FootageSortType,
    sortOrder: FootageSortOrder,
    onDismissRequest: () -> Unit,
    onSortOptionSelected: (FootageSortType, FootageSortOrder) -> Unit,
) = FootageMenu(widthDp, expanded, onDismissRequest) {
    // Each row pairs a sort type and an order with its label. A row is checked only when both the
    // type and the order match the current ones.
    val entries = listOf(
        Triple(FootageSortType.DATE, FootageSortOrder.ASCENDING, "Newest first"),
        Triple(FootageSortType.DATE, FootageSortOrder.DESCENDING, "Oldest first"),
        Triple(FootageSortType.NAME, FootageSortOrder.ASCENDING, "Name A–Z"),
        Triple(FootageSortType.NAME, FootageSortOrder.DESCENDING, "Name Z–A"),
    )
    entries.forEach { (type, order, title) ->
        DropDownRowItem(title, null, Res.drawable.ic_check_small, type == sortOption && order == sortOrder) {
            onDismissRequest()
            onSortOptionSelected(type, order)
        }
    }
}

@Composable
fun FootageFilterDropdownMenu(
    widthDp: Int,
    expanded: Boolean,
    footageType: FootageType,
    mediaType: FootageMediaType,
    filterOption: FootageFilterOption,
    onDismissRequest: () -> Unit,
    onFilterOptionSelected: (FootageFilterOption) -> Unit,
) = FootageMenu(widthDp, expanded, onDismissRequest) {
    // Only videos have a filter. For photos a single row is shown whose click only closes the
    // menu.
    if (mediaType == FootageMediaType.VIDEO) {
        val title = if (footageType == FootageType.DEVICE) "Only incidents (locked files)" else "Only locked files"
        // The row works as a toggle. Picking it sends a copy of the filter with
        // showOnlyLockedFiles flipped, so picking it again turns it off, and the option's other
        // fields are kept as they are.
        DropDownRowItem(title, null, Res.drawable.ic_check_small, filterOption.showOnlyLockedFiles) {
            onDismissRequest()
            onFilterOptionSelected(filterOption.copy(showOnlyLockedFiles = !filterOption.showOnlyLockedFiles))
        }
    } else {
        DropdownMenuItem(onClick = onDismissRequest) {
            RegularText(text = "No filters for photos", fontSize = 14, color = Colors.TextSecondary, textAlign = TextAlign.Start)
        }
    }
}

/** The Strava calendar is offered only for a device's videos; [showStravaCalendarNew] marks it new. */
@Composable
fun FootageViewModeDropdownMenu(
    widthDp: Int,
    expanded: Boolean,
    viewMode: FootageViewMode,
    footageType: FootageType,
    mediaType: FootageMediaType,
    onDismissRequest: () -> Unit,
    onViewModeSelected: (FootageViewMode) -> Unit,
    showStravaCalendarNew: Boolean,
) = FootageMenu(widthDp, expanded, onDismissRequest) {
    // The three basic modes are always listed. The calendar is appended only for DEVICE footage of
    // videos, so any other footage type or photos gives three rows. If viewMode is the calendar
    // while it is not listed, no row is checked.
    val modes = listOf(
        FootageViewMode.THUMBNAIL_DETAILS to "Thumbnails with details",
        FootageViewMode.GRID to "Grid",
        FootageViewMode.LIST to "List",
    ) + if (footageType == FootageType.DEVICE && mediaType == FootageMediaType.VIDEO) {
        listOf(FootageViewMode.STRAVA_CALENDAR to if (showStravaCalendarNew) "Strava calendar (new)" else "Strava calendar")
    } else {
        emptyList()
    }
    modes.forEach { (mode, title) ->
        DropDownRowItem(title, null, Res.drawable.ic_check_small, mode == viewMode) {
            onDismissRequest()
            onViewModeSelected(mode)
        }
    }
}
