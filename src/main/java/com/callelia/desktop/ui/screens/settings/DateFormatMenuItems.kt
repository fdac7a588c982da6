/*
 * Emits one checkable row for each entry of SettingsManager.availableDateFormats. The check icon
 * appears on the row whose text matches the current dateFormat state, ignoring case. Clicking a
 * row closes the menu, stores the entry in the shared state and passes it to SettingsManager.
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
 * The date-format options "RowItems" for the date dropdown.
 */
internal class DateFormatMenuItems(
    private val dateFormat: MutableState<String>,
    private val expandDate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        // Labels are shown in lowercase but the entry is stored as given, so an entry "DD.MM.YYYY"
        // is listed as "dd.mm.yyyy" and saved as "DD.MM.YYYY".
        SettingsManager.availableDateFormats.forEach { item ->
            DropDownRowItem(
                name = item.lowercase(),
                res = null,
                resIcon = Res.drawable.ic_check_small,
                showSelectedIcon = item.lowercase() ==
                    dateFormat.value.lowercase(),
                onClick = remember(item) {
                    {
                        // remember(item) keeps one click lambda per entry across recompositions.
                        // The flag and the state are written before the manager call, so they are
                        // already updated even if that call throws.
                        expandDate.value = false
                        dateFormat.value = item
                        SettingsManager.updateDateFormatter(item)
                    }
                },
            )
        }
    }
}
