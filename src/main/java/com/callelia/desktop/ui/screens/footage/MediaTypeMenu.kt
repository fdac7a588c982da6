/*
 * Shows the media-type dropdown, 200 dp wide, open while the caller's expandMediaType flag is
 * true, and hands each choice to onMediaTypeSelected unchanged.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.callelia.desktop.ui.controls.FootageMediaTypeDropdownMenu

@Composable
internal fun MediaTypeMenu(
    mediaType: FootageMediaType,
    onMediaTypeSelected: (FootageMediaType) -> Unit,
    expandMediaType: MutableState<Boolean>,
) {
    // Remembered without keys, the dismiss lambda keeps writing to the state object it was given
    // on first composition.
    FootageMediaTypeDropdownMenu(
        widthDp = 200,
        expanded = expandMediaType.value,
        mediaType = mediaType,
        onDismissRequest = remember { dismiss@{ expandMediaType.value = false } },
        onMediaTypeSelected = onMediaTypeSelected,
    )
}
