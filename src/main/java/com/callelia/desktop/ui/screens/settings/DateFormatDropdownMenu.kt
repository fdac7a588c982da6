/*
 * Shows the date-format choices in a 200 dp wide dropdown. A caller-owned flag controls whether it
 * is open. Both shared states pass to DateFormatMenuItems, which clears the flag and writes the
 * chosen format when a row is clicked.
 */
package com.callelia.desktop.ui.screens.settings

import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/**
 * The DropDownMenu for selecting the date format, shown while
 * [expandDate] is set.
 */
internal class DateFormatDropdownMenu(
    private val expandDate: MutableState<Boolean>,
    private val dateFormat: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Dismissing the menu only clears the flag and leaves the stored format as it was. The 8
        // dp offset places the menu slightly below its anchor.
        DropdownMenu(
            expanded = expandDate.value,
            offset = DpOffset(0.dp, 8.dp),
            onDismissRequest = remember { { expandDate.value = false } },
            modifier = Modifier.width(200.dp),
            content = { DateFormatMenuItems(dateFormat, expandDate).invoke(this) },
        )
    }
}
