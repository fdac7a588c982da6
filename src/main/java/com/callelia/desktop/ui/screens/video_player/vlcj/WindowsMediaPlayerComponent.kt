/*
 * Embeds VLC's video surface on Windows. Like the macOS component, it reports a double-click with
 * the player's width as a percentage of its screen, computed by the shared helper below.
 */
package com.callelia.desktop.ui.screens.video_player.vlcj

import java.awt.Component
import java.awt.event.MouseEvent
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

/**
 * The SWING-mode player on Windows: VLC draws into this embedded component. A double-click
 * reports how much of the screen width the player takes, in percent.
 */
class WindowsMediaPlayerComponent : EmbeddedMediaPlayerComponent() {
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

/** The component's width as a percentage of the width of the screen it is on. */
internal fun screenWidthPercent(component: Component): Int {
    // A component not yet on a screen has no graphics configuration, and then 0 is reported.
    val screenWidth = component.graphicsConfiguration?.bounds?.width ?: return 0
    // Integer division truncates: a 1000-pixel player on a 1920-pixel screen gives 52.
    return component.width * 100 / screenWidth
}
