/*
 * Drives the video player screen: it builds a VLC or JavaFX renderer from Constants.USE_VLC and
 * turns the player's unsupported-video signal into a flag the screen observes. Sharing pauses
 * playback, signs into YouTube first when needed, then pushes a ShareVideo component onto the main
 * router with this view model as its listener. While that screen is open the player's double-click
 * and keyboard input stay disabled, until sharedScreenClosed restores them. onDestroy ends the
 * collector and releases the player.
 */
package com.callelia.desktop.ui.screens.video_player

import com.alphicc.brick.Component
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.Constants
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.models.share.ShareOption
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.router as mainRouter
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.ui.screens.share.ShareVideoViewModel
import com.callelia.desktop.ui.screens.share.ShareVideoViewModelListener
import com.callelia.desktop.ui.screens.video_player.component.ComponentPlayerRenderer
import com.callelia.desktop.ui.screens.video_player.jfx.JfxComponentController
import com.callelia.desktop.ui.screens.video_player.vlcj.VlcComponentPlayerController
import com.callelia.desktop.utils.win.HEVC

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class VideoPlayerViewModel(private val router: TreeRouter, val video: Video) :
    ShareVideoViewModelListener {
    class VideoScreenParams(val router: TreeRouter, val video: Video)

    /**
     * Every later branch smart-casts this value to one of these two types, so a renderer of any
     * other type would make load, pause and the input toggles do nothing.
     */
    val controller: ComponentPlayerRenderer = if (Constants.USE_VLC) VlcComponentPlayerController() else JfxComponentController()

    private val _isVideoUnsupported = MutableStateFlow(false)
    val isVideoUnsupported: StateFlow<Boolean> = _isVideoUnsupported

    /**
     * Hosts only the unsupported-video collector and is cancelled in onDestroy.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main)

    init {
        observeUnsupportedVideo()
    }

    fun componentPlayerRenderer(): ComponentPlayerRenderer = controller

    fun onDestroy() {
        // Cancelling before dispose stops the collector from reading a player that is being
        // released.
        viewModelScope.cancel()
        controller.player.dispose()
    }

    private fun observeUnsupportedVideo() {

        viewModelScope.launch {
            // Only true is copied, so the flag stays raised even if the player later reports
            // false; only the two codec dialog handlers clear it.
            controller.player.unsupportedVideoState.collect { isVideoUnsupported ->
                if (isVideoUnsupported) {
                    _isVideoUnsupported.value = true
                }
            }
        }
    }

    fun onConfirmDownloadCodec() {
        // Clears the flag first so the codec prompt goes away, then pops this screen off its
        // router before starting the HEVC install script.
        _isVideoUnsupported.value = false
        onBackClicked()
        HEVC.runInstallHEVCScript(300L)
    }

    fun onCancelDownloadCodec() {
        _isVideoUnsupported.value = false
        onBackClicked()
    }

    fun load() {
        if (controller is JfxComponentController) {
            controller.load(video, {

            })
        } else if (controller is VlcComponentPlayerController) {
            controller.load(video, {

            })
        }
    }

    fun shareVideo(option: ShareOption) {
        if (controller is JfxComponentController) {
            controller.pause()
        } else if (controller is VlcComponentPlayerController) {
            controller.pause()
        }

        if (option == ShareOption.YOUTUBE) {
            if (AuthManager.isYoutubeLoggedIn()) {
                showShareVideo(option)
            } else {
                // Sign-in runs in a scope not tied to viewModelScope; if it returns false the
                // share screen is not opened.
                CoroutineScope(Dispatchers.IO).launch {
                    val isSuccessfulSignIn = AuthManager.launchSignInWithYouTube()
                    if (isSuccessfulSignIn) {
                        showShareVideo(option)
                    }
                }
            }
        } else if (option == ShareOption.UP_RIDE) {
            showShareVideo(option)
        }
    }

    fun editVideo() {
        Screens.editVideo(video)
    }

    fun onBackClicked() {
        router.backChild()
    }

    private fun showShareVideo(option: ShareOption) {
        if (controller is JfxComponentController) {
            controller.setEnableDoubleClick(false)
            controller.setEnableKeyboardClick (false)
        } else if (controller is VlcComponentPlayerController) {
            controller.setEnableDoubleClick(false)
            controller.setEnableKeyboardClick (false)
        }
        val shareScreen = Component("ShareVideo", {
            _, argument ->

            if (argument.rawData is TreeRouter) {
                // The main router passes itself as the argument in addChild below, so the share
                // view model receives that router for its own navigation.
                ShareVideoViewModel(argument.rawData as TreeRouter, video, option, this)
            } else {
                throw IllegalArgumentException("Argument type incorrect")
            }
        }, {
            if (it.rawData is ShareVideoViewModel) {
                (it.rawData as ShareVideoViewModel).onDestroy()
            } else {
                throw IllegalArgumentException("Argument type incorrect")
            }
        }) { _, _ ->
        }

        mainRouter.addChild(shareScreen, mainRouter)
    }

    override fun sharedScreenClosed() {
        if (controller is JfxComponentController) {
            controller.setEnableDoubleClick(true)
            controller.setEnableKeyboardClick(true)
        } else if (controller is VlcComponentPlayerController) {
            controller.setEnableDoubleClick(true)
            controller.setEnableKeyboardClick(true)
        }
    }
}
