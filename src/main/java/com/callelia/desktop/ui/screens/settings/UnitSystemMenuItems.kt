/*
 * Builds the imperial and metric rows of a dropdown from the current unitState. Each click first
 * sets expandState to false to close the menu, then passes the choice to the view model's
 * changeUnitSystem. The rows never write unitState themselves, so the check mark moves only when
 * that state changes.
 */
package com.callelia.desktop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.ic_check_small
import com.callelia.desktop.generated.resources.imperial
import com.callelia.desktop.generated.resources.metric
import com.callelia.desktop.models.settings.UnitsSystem
import com.callelia.desktop.ui.controls.DropDownRowItem

/**
 * Shows two fixed entries; the check icon marks whichever one equals unitState, so at most one
 * appears selected.
 */
@Composable
fun ColumnScope.UnitSystemMenuItems(
    unitState: State<UnitsSystem>,
    viewModel: SettingsScreenViewModel,
    expandState: MutableState<Boolean>,
) {
    // Picking imperial when it is already current still closes the menu and calls changeUnitSystem
    // again, since nothing here skips a repeat.
    DropDownRowItem(
        name = null,
        res = Res.string.imperial,
        resIcon = Res.drawable.ic_check_small,
        showSelectedIcon = unitState.value == UnitsSystem.IMPERIAL,
        onClick = {
            expandState.value = false
            viewModel.changeUnitSystem(UnitsSystem.IMPERIAL)
        }
    )

    // If unitState is METRIC, only this row gets the check icon.
    DropDownRowItem(
        name = null,
        res = Res.string.metric,
        resIcon = Res.drawable.ic_check_small,
        showSelectedIcon = unitState.value == UnitsSystem.METRIC,
        onClick = {
            expandState.value = false
            viewModel.changeUnitSystem(UnitsSystem.METRIC)
        }
    )

}
