/*
 * Lets the share screen hand input back when it closes.
 */
package com.callelia.desktop.ui.screens.share

/** Told when the share screen closes, so the screen under it takes the player's input back. */
interface ShareVideoViewModelListener {
    fun sharedScreenClosed()
}
