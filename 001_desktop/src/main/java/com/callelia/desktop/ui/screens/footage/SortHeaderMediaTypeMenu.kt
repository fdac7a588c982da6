/*
 * Shows the media type dropdown, opened and closed through a flag the caller owns. This class only
 * sets that flag to false, on dismiss.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.callelia.desktop.ui.controls.FootageMediaTypeDropdownMenu

internal class SortHeaderMediaTypeMenu(
    private val mediaType: FootageMediaType,
    private val onMediaTypeSelected: (FootageMediaType) -> Unit,
    private val expandMediaType: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The dismiss lambda is remembered per call site, so recomposition reuses it. The picked
        // media type goes straight to the caller.
        FootageMediaTypeDropdownMenu(
            anchorHeightPx = 200,
            expanded = expandMediaType.value,
            mediaType = mediaType,
            onDismiss = remember { { expandMediaType.value = false } },
            onMediaTypeSelected = onMediaTypeSelected,
        )
    }
}
