package com.callelia.desktop.ui.controls

import org.jetbrains.compose.resources.StringResource

/** A question for the user: its title, its text and, when it is not a plain OK, the confirm button's word. */
data class ConfirmDialog(
    val titleKey: StringResource,
    val messageKey: StringResource,
    val confirmKey: StringResource? = null,
)
