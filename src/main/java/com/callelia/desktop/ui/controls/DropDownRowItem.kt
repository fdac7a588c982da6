/*
 * Draws one clickable menu row: a fixed check-mark slot followed by a left-aligned label. The
 * footage menus use it for every choice.
 */
package com.callelia.desktop.ui.controls

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.painterResource

/**
 * One row of a settings or filter menu: its text ([name], or [res] when name is null) and, on the
 * selected row, the [resIcon] check mark.
 */
@Composable
fun DropDownRowItem(
    name: String?,
    res: StringResource?,
    resIcon: DrawableResource,
    showSelectedIcon: Boolean,
    onClick: () -> Unit,
) {
    DropdownMenuItem(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The Box keeps its 16 dp even when the icon is absent. The text of every row
            // therefore starts at the same place whether or not the row is checked.
            Box(modifier = Modifier.size(16.dp)) {
                if (showSelectedIcon) {
                    Image(painter = painterResource(resIcon), contentDescription = null, modifier = Modifier.size(16.dp))
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            // res is passed only when name is null, so RegularText never gets both. With name
            // "Grid" and any res, only "Grid" is shown.
            RegularText(text = name, textResId = res.takeIf { name == null }, fontSize = 14, textAlign = TextAlign.Start)
        }
    }
}
