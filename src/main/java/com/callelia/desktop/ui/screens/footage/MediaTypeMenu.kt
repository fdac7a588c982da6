package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.callelia.desktop.ui.controls.FootageMediaTypeDropdownMenu

@Composable
internal fun MediaTypeMenu(
    mediaType: FootageMediaType,
    onMediaTypeSelected: (FootageMediaType) -> Unit,
    expandMediaTypeDelegate: MutableState<Boolean>,
) {
    // The open state lives in the caller's MutableState. Dismissal sets it false, while choices go
    // straight to onMediaTypeSelected.
    FootageMediaTypeDropdownMenu(
        widthDp = 200,
        expanded = expandMediaTypeDelegate.value,
        mediaType = mediaType,
        onDismissRequest = remember { dismiss@{ expandMediaTypeDelegate.value = false } },
        onMediaTypeSelected = onMediaTypeSelected,
    )
}
