/*
 * Shows the language dropdown, whose visibility the caller controls through the shared expand flag
 * and whose entries come from LanguageMenuItems.
 */
package com.callelia.desktop.ui.screens.settings

import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

@Composable
fun LanguageMenuContent(expand: MutableState<Boolean>, language: MutableState<String>) {
    // A dismiss only clears expand and leaves language as it was; the menu has a fixed 200 dp
    // width and sits 8 dp below its anchor.
    DropdownMenu(
        expanded = expand.value,
        onDismissRequest = {
            expand.value = false
        },
        modifier = Modifier.width(200.dp),
        offset = DpOffset(0.dp, 8.dp),
    ) {
        LanguageMenuItems(language, expand)
    }
}
