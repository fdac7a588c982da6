/*
 * Shows the time-format choices in a 200 dp wide dropdown. A caller-owned flag controls whether it
 * is open. Both shared states pass to TimeFormatMenuItems, which clears the flag and writes the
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
 * The DropDownMenu for selecting the time format, shown while
 * [expandTime] is set.
 */
internal class TimeFormatDropdownMenu(
    private val expandTime: MutableState<Boolean>,
    private val timeFormat: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Dismissing only clears the flag and keeps the current format. The 8 dp offset places the
        // menu slightly below its anchor.
        DropdownMenu(
            expanded = expandTime.value,
            offset = DpOffset(0.dp, 8.dp),
            onDismissRequest = remember { { expandTime.value = false } },
            modifier = Modifier.width(200.dp),
            content = { TimeFormatMenuItems(timeFormat, expandTime).invoke(this) },
        )
    }
}
