/*
 * Paints VLC's frames into a lightweight Swing component on macOS and turns a double-click into a
 * callback that carries the player's share of the screen width.
 */
package com.callelia.desktop.ui.screens.video_player.vlcj

import java.awt.event.MouseEvent
import uk.co.caprica.vlcj.player.component.CallbackMediaPlayerComponent

/**
 * The SWING-mode player on macOS, where a heavyweight video surface can't be embedded: VLC's
 * pictures are painted into this Swing component. A double-click reports how much of the screen
 * width the player takes, in percent.
 */
class MacMediaPlayerComponent : CallbackMediaPlayerComponent() {
    /**
     * Null until set, so a double-click before then does nothing.
     */
    private var onFullScreenToggled: ((Int) -> Unit)? = null

    fun setOnFullScreenToggled(callback: (Int) -> Unit) {
        onFullScreenToggled = callback
    }

    fun setIsVisible(visible: Boolean) {
        isVisible = visible
    }

    override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount == 2) onFullScreenToggled?.invoke(screenWidthPercent(this))
    }
}
