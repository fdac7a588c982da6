/*
 * Wraps a VlcVideoPlayerController for screens that embed a native video component, delegating the
 * VideoPlayerController calls to it. In SWING mode it wires double-click fullscreen toggling from
 * the Mac or Windows component. show and hide switch that component's visibility and do nothing in
 * FRAME mode. load registers the controller with WindowManager as the key listener, and the key
 * handlers forward playback commands to the wrapped player while enableKeyboardClick is true.
 */
package com.callelia.desktop.ui.screens.video_player.vlcj

import com.callelia.desktop.Constants
import com.callelia.desktop.VLCDisplayMode
import com.callelia.desktop.WindowManager
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.video_player.component.ComponentPlayerRenderer
import com.callelia.desktop.ui.screens.video_player.controller.VideoPlayerController
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.extensions.isWindows

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VlcComponentPlayerController(
    override val player: VlcVideoPlayerController = VlcVideoPlayerController(),
) : ComponentPlayerRenderer,
    VideoPlayerController by player, WindowManager.WindowManagerKeyListener {

    /**
     * Lazy, but in SWING mode init reads it, so the component is created during construction.
     */
    override val component by lazy { player.component }

    /**
     * Runs on the Main dispatcher, so enableDoubleClick is reset on the UI thread.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main)
    /**
     * Set to false for 500 ms after each toggle, so repeated clicks in that window are ignored.
     */
    override var enableDoubleClick = true
    override var enableKeyboardClick = true

    init {
        // Only SWING mode registers the toggle callbacks, so in other modes onFullScreenToggled is
        // never reached.
        if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.SWING) {
            if (component is MacMediaPlayerComponent) {
                (component as MacMediaPlayerComponent).setOnFullScreenToggled {
                    onFullScreenToggled(it)
                }
            } else if (component is WindowsMediaPlayerComponent) {
                (component as WindowsMediaPlayerComponent).setOnFullScreenToggled {
                    onFullScreenToggled(it)
                }
            }
        }
    }

    fun show() {
        if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
            return
        }

        if (component is MacMediaPlayerComponent) {
            (component as MacMediaPlayerComponent).setIsVisible(true)
        } else if (component is WindowsMediaPlayerComponent) {
            (component as WindowsMediaPlayerComponent).setIsVisible(true)
        }
    }

    fun hide(onImageComplete: ((File) -> Unit)? = null) {
        if (Constants.VLC_DISPLAY_MODE == VLCDisplayMode.FRAME) {
            return
        }

        onImageComplete?.let {
            try {
                // Any earlier snapshot is removed first, so a file that exists afterwards comes
                // from this save.
                val file = FileUtils.getTempFile("vlc_snapshot.png")
                if (file.exists()) {
                    file.delete()
                }

                // Saves at 1280x720 before the component is hidden below.
                player.player.snapshots().save(file, 1280, 720)

                // Reached only if save did not throw; on failure the stack trace is printed and
                // hiding still continues.
                onImageComplete(file)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        if (component is MacMediaPlayerComponent) {
            (component as MacMediaPlayerComponent).setIsVisible(false)
        } else if (component is WindowsMediaPlayerComponent) {
            (component as WindowsMediaPlayerComponent).setIsVisible(false)
        }
    }

    override fun load(video: Video, autoPlay: Boolean, onLoadComplete: () -> Unit) {
        // Registered before loading so that key presses route here as soon as playback starts.
        WindowManager.keyListener = this
        if (isWindows() && Constants.VLC_DISPLAY_MODE == VLCDisplayMode.SWING) {
            WindowManager.fixJFXLayout()
        }

        this.player.load(video, autoPlay, onLoadComplete)
    }

    /**
     * While in fullscreen, only a percent below 85 toggles; for example, 90 is ignored. Outside
     * fullscreen, any value enters fullscreen.
     */
    private fun onFullScreenToggled(percent: Int) {
        if (!enableDoubleClick) {
            return
        }

        if (this.player.state.value.isFullScreen) {
            if (percent < 85) {
                enableDoubleClick = false
                viewModelScope.launch {
                    delay(500L)
                    enableDoubleClick = true
                }
                this.player.toggleFullScreen()
            }
        } else {
            enableDoubleClick = false
            viewModelScope.launch {
                delay(500L)
                enableDoubleClick = true
            }
            this.player.toggleFullScreen()
        }
    }

    /**
     * The listener is cleared before the player is disposed, so no key event reaches a disposed
     * player.
     */
    override fun dispose() {
        WindowManager.keyListener = null
        player.dispose()
    }

    override fun removeKeyListener() {
        WindowManager.keyListener = null
    }

    override fun resumeKeyListener() {
        WindowManager.keyListener = this
    }

    override fun onSpacePressed() {
        // Every key handler checks this same flag, so clearing it disables all shortcuts at once.
        if (!enableKeyboardClick) {
            return
        }

        println("player onSpacePressed()")
        if (player.state.value.isPlaying) {
            println("player pause()")
            player.pause()
        } else {
            println("player play()")
            player.play()
        }
    }

    override fun onEscPressed() {
        if (!enableKeyboardClick) {
            return
        }
        if (player.state.value.isFullScreen) {
            player.toggleFullScreen()
        }

        println("player onEscPressed()")
    }

    override fun onPrevFrame() {
        if (!enableKeyboardClick) {
            return
        }

        println("player onPrevFrame()")
        // The sign picks the direction: -1 steps one frame back and 1 steps one frame forward.
        player.nextFrame(-1)
    }

    override fun onNextFrame() {
        if (!enableKeyboardClick) {
            return
        }

        println("player onNextFrame()")
        player.nextFrame(1)
    }

    override fun onJumpBackward() {
        if (!enableKeyboardClick) {
            return
        }

        println("player onJumpBackward()")
        // rewind takes a signed amount: -10 jumps backward here, and onJumpForward passes 10.
        player.rewind(-10L)
    }

    override fun onJumpForward() {
        if (!enableKeyboardClick) {
            return
        }

        println("player onJumpForward()")
        player.rewind(10L)
    }
}
