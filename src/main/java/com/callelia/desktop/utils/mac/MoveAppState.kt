package com.callelia.desktop.utils.mac

/**
 * Where moving the app out of its disk image stands. An empty [moveApplicationError] means no
 * failure; all false means there is nothing to offer.
 */
data class MoveAppState(
    val isRunningFromDMG: Boolean = false,
    val isApplicationCopied: Boolean = false,
    val isApplicationCopying: Boolean = false,
    val moveApplicationError: String = "",
)
