/*
 * Emits one DropDownRowItem for each entry of SettingsManager.availableTimeFormats and marks the
 * active entry with a check icon. A click closes the menu through expandTime, stores the choice in
 * timeFormat so the check moves on recomposition, and passes the choice to
 * SettingsManager.updateTimeFormatter.
 */
package com.callelia.desktop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.ic_check_small
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.ui.controls.DropDownRowItem

// Entries of the time format dropdown; the current format is matched case-insensitively.
internal class DateFormatTimeMenuItems(
    private val timeFormat: MutableState<String>,
    private val expandTime: MutableState<Boolean>
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        for (format in SettingsManager.availableTimeFormats) {
            // The label is lowercased, so a format such as HH:mm shows as hh:mm, but the original
            // string is what gets stored and sent to the manager.
            DropDownRowItem(
                format.lowercase(),
                null,
                Res.drawable.ic_check_small,
                selected = format.lowercase() == timeFormat.value.lowercase(),
                onClick = {
                    expandTime.value = false
                    timeFormat.value = format
                    SettingsManager.updateTimeFormatter(format)
                },
            )
        }
    }

}
