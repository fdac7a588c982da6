/*
 * Detaches the controller's state listener and releases VLC resources, with the path chosen by the
 * global display mode. Frame mode stops and frees the player and any factory passed in, while the
 * other mode frees only the component.
 */
package com.callelia.desktop.ui.screens.video_player.vlcj

import com.callelia.desktop.Constants
import com.callelia.desktop.VLCDisplayMode

import java.awt.Component

import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.component.CallbackMediaPlayerComponent
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

/**
 * Disposes VLC resources.
 * In frame mode the player is stopped and released along with the factory;
 * otherwise the player component is released.
 */
internal fun disposePlayer(
    player: MediaPlayer,
    controller: VlcVideoPlayerController,
    factory: MediaPlayerFactory?,
    component: Component?,
) {
    if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
        player.controls().stop()
        // Once removed, the controller's listener gets no further player events during release.
        player.events().removeMediaPlayerEventListener(controller.stateListener)
        player.release()
        factory?.release()
    } else {
        player.events().removeMediaPlayerEventListener(controller.stateListener)
        // A null or unrecognised component is left as it is, so only the listener is detached.
        when (component) {
            is CallbackMediaPlayerComponent -> component.release()
            is EmbeddedMediaPlayerComponent -> component.release()
            else -> Unit
        }
    }
}
