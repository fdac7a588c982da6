/*
 * Renders the media type dropdown for the current media type and passes selections straight to
 * onMediaTypeSelected. Dismissing writes false into the shared expandMediaType state, and this
 * class never sets it to true.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.callelia.desktop.ui.controls.FootageMediaTypeDropdownMenu

class SortHeaderMediaTypeMenuContent(
    private val mediaType: FootageMediaType,
    private val onMediaTypeSelected: (FootageMediaType) -> Unit,
    private val expandMediaType: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val expanded by expandMediaType
        FootageMediaTypeDropdownMenu(
            200,
            expanded = expanded,
            mediaType = mediaType,
            onDismissRequest = { expandMediaType.value = false },
            onMediaTypeSelected = onMediaTypeSelected,
        )
    }
}
