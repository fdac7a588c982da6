/*
 * Shows the units-system dropdown. The caller owns the expand flag, and the current unit is only
 * read here. The view model is passed down to the items, so any change to the setting goes through
 * it rather than through this menu.
 */
package com.callelia.desktop.ui.screens.settings

import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.callelia.desktop.models.settings.UnitsSystem

@Composable
fun UnitSystemMenuContent(
    expand: MutableState<Boolean>,
    unit: State<UnitsSystem>,
    viewModel: SettingsScreenViewModel,
) {
    // Dismissing only closes the menu and never touches the unit.
    DropdownMenu(
        expanded = expand.value,
        onDismissRequest = {
            expand.value = false
        },
        modifier = Modifier.width(200.dp),
        offset = DpOffset(0.dp, 8.dp),
    ) {
        UnitSystemMenuItems(unit, viewModel, expand)
    }
}
