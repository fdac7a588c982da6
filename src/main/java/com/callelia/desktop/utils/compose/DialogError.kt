package com.callelia.desktop.utils.compose

import org.jetbrains.compose.resources.StringResource

/** An error for the user: its title, a line under it, and the error's own message if there is one. */
data class DialogError(
    val text: StringResource,
    val subTitle: StringResource? = null,
    val message: String? = null,
)
