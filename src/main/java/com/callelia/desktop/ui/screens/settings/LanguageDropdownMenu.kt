/*
 * Shows the language picker as a dropdown that opens and closes with expandState. It hands both
 * states to LanguageMenuItems to build the entries.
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
 * Dismissing the menu, for example by clicking outside it, only collapses it and leaves
 * languageState unchanged.
 */
@Composable
fun LanguageDropdownMenu(expandState: MutableState<Boolean>, languageState: MutableState<String>) {
    val menuWidth = 200.dp

    // The dismiss lambda is remembered so recompositions reuse the same instance. The 8.dp
    // vertical offset places the menu slightly below its anchor.
    DropdownMenu(
        modifier = Modifier.width(menuWidth),
        expanded = expandState.value,
        onDismissRequest = remember{{ expandState.value = false }},
        offset = DpOffset(0.dp, 8.dp),
        content = { LanguageMenuItems(languageState, expandState).invoke(this) }
    )

}
