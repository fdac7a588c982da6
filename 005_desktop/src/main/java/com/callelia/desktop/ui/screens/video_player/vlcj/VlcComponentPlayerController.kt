/*
 * Wraps a VlcVideoPlayerController: it exposes that player's AWT component and forwards every
 * VideoPlayerController call to it. It also makes itself the WindowManager key listener so
 * keyboard shortcuts drive playback. Fullscreen callbacks from the Mac or Windows component are
 * debounced through a 500 ms flag reset on the Main dispatcher.
 */
package com.callelia.desktop.ui.screens.video_player.vlcj

import com.callelia.desktop.WindowManager
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.video_player.component.ComponentPlayerRenderer
import com.callelia.desktop.ui.screens.video_player.controller.VideoPlayerController
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.extensions.isWindows

import java.awt.Component
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Any VideoPlayerController member not overridden here goes straight to player; load and dispose
 * are overridden to manage the key listener first.
 */
class VlcComponentPlayerController(override val player: VlcVideoPlayerController = VlcVideoPlayerController())
    : ComponentPlayerRenderer, VideoPlayerController by player, WindowManager.WindowManagerKeyListener {

    private val viewModelScope = CoroutineScope(Dispatchers.Main)

    /**
     * Cleared for 500 ms after each fullscreen toggle, so a repeated callback in that window
     * cannot flip the mode straight back.
     */
    override var enableDoubleClick: Boolean = true
    /**
     * When false, every key handler below returns without acting.
     */
    override var enableKeyboardClick: Boolean = true

    /**
     * The first access happens in init, so the player's component is fetched during construction.
     */
    override val component: Component by lazy {
        player.component
    }

    /**
     * Only the Mac and Windows component types get the fullscreen callback; any other component
     * type has none wired.
     */
    init {
        val component = this.component
        when (component) {
            is MacMediaPlayerComponent -> component.setOnFullScreenToggled(::onFullScreenToggled)
            is WindowsMediaPlayerComponent -> component.setOnFullScreenToggled(::onFullScreenToggled)
        }
    }

    fun show() {
        val component = this.component
        when (component) {
            is MacMediaPlayerComponent -> component.setIsVisible(true)
            is WindowsMediaPlayerComponent -> component.setIsVisible(true)
        }
    }

    /**
     * With a callback, saves a 1280x720 snapshot to a temp file before hiding. Any old file is
     * deleted first. On an exception the trace is printed, the callback is skipped, and the
     * component is still hidden.
     */
    fun hide(onImageComplete: ((File) -> Unit)? = null) {
        onImageComplete?.let {
            try {
                val snapshot = FileUtils.getTempFile("vlc_snapshot.png")
                if (snapshot.exists()) {
                    snapshot.delete()
                }
                player.player.snapshots().save(snapshot, 1280, 720)
                onImageComplete.invoke(snapshot)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        val component = this.component
        when (component) {
            is MacMediaPlayerComponent -> component.setIsVisible(false)
            is WindowsMediaPlayerComponent -> component.setIsVisible(false)
        }
    }

    override fun load(video: Video, onLoadComplete: () -> Unit) {
        // Registered before delegating, so shortcuts work while the video loads.
        WindowManager.setKeyListener(this)

        if (isWindows()) {
            WindowManager.fixJFXLayout()
        }

        player.load(video, onLoadComplete)
    }

    /**
     * In fullscreen, only percent below 85 exits: 90 does nothing, 80 toggles. Outside fullscreen,
     * any percent enters. Each toggle disables double-click for 500 ms.
     */
    private fun onFullScreenToggled(percent: Int) {
        if (!enableDoubleClick) return

        if (player.getState().value.isFullScreen) {
            if (percent < 85) {
                enableDoubleClick = false
                viewModelScope.launch {
                    delay(500)
                    enableDoubleClick = true
                }
                player.toggleFullScreen()
            }
        } else {
            enableDoubleClick = false
            viewModelScope.launch {
                delay(500)
                enableDoubleClick = true
            }
            player.toggleFullScreen()
        }
    }

    override fun dispose() {
        // The listener is cleared before the player is disposed, so no key event reaches a
        // disposed player.
        WindowManager.setKeyListener(null)
        player.dispose()
    }

    override fun removeKeyListener() {
        WindowManager.setKeyListener(null)
    }

    override fun resumeKeyListener() {
        WindowManager.setKeyListener(this)
    }

    /**
     * Chooses pause or play from the current state value, so space acts as a toggle.
     */
    override fun onSpacePressed() {
        if (!enableKeyboardClick) return
        println("player onSpacePressed()")
        if (player.getState().value.isPlaying) {
            println("player pause()")
            player.pause()
        } else {
            println("player play()")
            player.play()
        }
    }

    override fun onEscPressed() {
        if (!enableKeyboardClick) return
        // Escape only leaves fullscreen; it never enters it.
        if (player.getState().value.isFullScreen) {
            player.toggleFullScreen()
        }
        println("player onEscPressed()")
    }

    override fun onPrevFrame() {
        if (!enableKeyboardClick) return
        println("player onPrevFrame()")
        // Steps one frame back, the same call onNextFrame makes with +1.
        player.nextFrame(-1)
    }

    override fun onNextFrame() {
        if (!enableKeyboardClick) return
        println("player onNextFrame()")
        player.nextFrame(1)
    }

    override fun onJumpBackward() {
        if (!enableKeyboardClick) return
        println("player onJumpBackward()")
        // Jumps by -10 through the same rewind call that onJumpForward makes with +10.
        player.rewind(-10)
    }

    override fun onJumpForward() {
        if (!enableKeyboardClick) return
        println("player onJumpForward()")
        player.rewind(10)
    }
}
