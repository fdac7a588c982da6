/*
 * Emits one checkable row for each entry of SettingsManager.availableTimeFormats. The check icon
 * appears on the row whose text matches the timeFormat state, ignoring case. Clicking a row closes
 * the menu, saves the entry in the shared state and passes it to
 * SettingsManager.updateTimeFormatter.
 */
package com.callelia.desktop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.ic_check_small
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.ui.controls.DropDownRowItem

/**
 * The time-format options "RowItems" for the time dropdown.
 */
internal class TimeFormatMenuItems(
    private val timeFormat: MutableState<String>,
    private val expandTime: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        // Labels are lowercased only for display, so an entry "HH:mm" is listed as "hh:mm" but
        // stored as "HH:mm".
        SettingsManager.availableTimeFormats.forEach { item ->
            DropDownRowItem(
                name = item.lowercase(),
                res = null,
                resIcon = Res.drawable.ic_check_small,
                showSelectedIcon = item.lowercase() ==
                    timeFormat.value.lowercase(),
                onClick = remember(item) {
                    {
                        // remember(item) gives each entry a stable click lambda. The flag and the
                        // state change before the manager call, so both are already set even if
                        // that call fails.
                        expandTime.value = false
                        timeFormat.value = item
                        SettingsManager.updateTimeFormatter(item)
                    }
                },
            )
        }
    }
}
