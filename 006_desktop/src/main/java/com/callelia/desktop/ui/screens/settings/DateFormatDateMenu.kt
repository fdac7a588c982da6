/*
 * Wraps a 200 dp wide Material DropdownMenu for the date format setting in a composable function
 * object, so the menu can be passed anywhere a () -> Unit composable is expected.
 */
package com.callelia.desktop.ui.screens.settings

import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

internal class DateFormatDateMenu(
    private val expandDate: MutableState<Boolean>,
    private val dateFormat: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Dismissing only clears expandDate; the format itself changes only through the item rows,
        // which get both states.
        DropdownMenu(expanded = expandDate.value,
            onDismissRequest = {
                expandDate.value = false
            },
            modifier = Modifier.width(200.dp),
            offset = DpOffset(0.dp, 8.dp),
            content = DateFormatDateMenuItems(dateFormat, expandDate)
        )
    }

}
