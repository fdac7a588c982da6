/*
 * Renders a 200dp-wide menu, shifted 8dp down, whose visibility comes entirely from the
 * caller-owned expand flag.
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
 * Dismissing sets expand to false; remember keeps one lambda across recompositions. The items come
 * from LanguageMenuContent, which gets both states.
 */
@Composable
internal fun LanguageDropdown(
    expand: MutableState<Boolean>,
    language: MutableState<String>
) = DropdownMenu(
    expanded = expand.value,
    onDismissRequest = remember { { expand.value = false } },
    modifier = Modifier.width(200.dp),
    offset = DpOffset(0.dp, 8.dp),
    content = LanguageMenuContent(language, expand)
)
