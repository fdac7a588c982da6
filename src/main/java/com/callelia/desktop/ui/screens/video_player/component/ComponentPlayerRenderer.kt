/*
 * Lets the video screen hold every kind of player through one type; the two input flags are var,
 * so they can be switched while the player is shown.
 */
package com.callelia.desktop.ui.screens.video_player.component

import com.callelia.desktop.ui.screens.video_player.controller.VideoPlayerController
import java.awt.Component

/**
 * A player shown in the window: its [player], the Swing [component] it draws into (SWING and
 * NATIVE modes), and whether double-clicks and the keys reach it.
 */
interface ComponentPlayerRenderer {
    val player: VideoPlayerController
    val component: Component
    var enableDoubleClick: Boolean
    var enableKeyboardClick: Boolean

    fun removeKeyListener()
    fun resumeKeyListener()
}
