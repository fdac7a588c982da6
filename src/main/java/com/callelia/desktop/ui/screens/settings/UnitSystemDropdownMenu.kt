/*
 * Shows a 200 dp dropdown of unit-system items that opens and closes with the caller's
 * expandState, with UnitSystemMenuItems given the same state, current unit and view model.
 */
package com.callelia.desktop.ui.screens.settings

import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.callelia.desktop.models.settings.UnitsSystem

@Composable
fun UnitSystemDropdownMenu(
    expandState: MutableState<Boolean>,
    unitState: State<UnitsSystem>,
    viewModel: SettingsScreenViewModel,
) {
    val menuWidth = 200.dp

    DropdownMenu(
        modifier = Modifier.width(menuWidth),
        expanded = expandState.value,
        onDismissRequest = remember{ { expandState.value = false } },
        offset = DpOffset(0.dp, 8.dp),
        content = {
            UnitSystemMenuItems(unitState, viewModel, expandState)
        }
    )

}
