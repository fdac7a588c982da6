package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.callelia.desktop.ui.controls.FootageMediaTypeDropdownMenu

class SortHeaderMediaTypeMenuContent(
    private val mediaType: FootageMediaType,
    private val onMediaTypeSelected: (FootageMediaType) -> Unit,
    private val expandMediaTypeDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Delegated read, so this recomposes when the shared flag flips.
        val expanded by expandMediaTypeDelegate
        // Dismiss clears the flag. Closing after a pick is left to onMediaTypeSelected.
        FootageMediaTypeDropdownMenu(
            200,
            expanded = expanded,
            mediaType = mediaType,
            onDismissRequest = { expandMediaTypeDelegate.value = false },
            onMediaTypeSelected = onMediaTypeSelected,
        )
    }
}
