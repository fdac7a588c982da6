/*
 * Renders the unit-system menu at 200dp wide and shifted 8dp down, opened and closed only through
 * the caller's expand flag.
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

/**
 * unit is taken as read-only State, so this function cannot change it. It passes unit, the view
 * model and the expand flag to UnitSystemMenuContent, which builds the items. Dismissing sets
 * expand to false.
 */
@Composable
internal fun UnitSystemDropdown(
    expand: MutableState<Boolean>,
    unit: State<UnitsSystem>,
    viewModel: SettingsScreenViewModel
) = DropdownMenu(
    expanded = expand.value,
    onDismissRequest = remember { { expand.value = false } },
    modifier = Modifier.width(200.dp),
    offset = DpOffset(0.dp, 8.dp),
    content = UnitSystemMenuContent(unit, viewModel, expand)
)
