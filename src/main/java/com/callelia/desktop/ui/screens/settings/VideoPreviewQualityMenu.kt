/*
 * Shows the video preview quality dropdown, laid out like the other settings menus: expand
 * controls its visibility, and the options inside render the choices.
 */
package com.callelia.desktop.ui.screens.settings

import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.callelia.desktop.models.settings.VideoPreviewQuality

@Composable
fun VideoPreviewQualityMenu(expand: MutableState<Boolean>, quality: State<VideoPreviewQuality>) {
    DropdownMenu(
        expanded = expand.value,
        onDismissRequest = {
            expand.value = false
        },
        modifier = Modifier.width(200.dp),
        offset = DpOffset(0.dp, 8.dp),
    ) {
        // The quality is only read here. VideoPreviewQualityOptions checks the current entry and
        // closes the menu when an option is picked.
        VideoPreviewQualityOptions(quality, expand)
    }
}
