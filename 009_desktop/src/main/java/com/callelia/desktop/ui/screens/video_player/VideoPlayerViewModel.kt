/*
 * Backs the video player screen. It picks a playback backend from a constant flag, loads the given
 * video into it, and copies the backend's unsupported-video flag into its own state flow for the
 * UI. Sharing pauses playback, asks for YouTube sign-in if needed, blocks double-click and
 * keyboard input on the player, then pushes a share screen onto the main router. That screen calls
 * sharedScreenClosed to restore the input. onDestroy must be called to stop the collecting
 * coroutine and dispose the player.
 */
package com.callelia.desktop.ui.screens.video_player

import com.alphicc.brick.Component
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.Constants
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.router as mainRouter
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.ui.screens.share.ShareVideoScreen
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

class VideoPlayerViewModel(
    private val router: TreeRouter,
    val video: Video
) : ShareVideoViewModelListener {

    /**
     * Chosen once at construction: USE_VLC true selects the VLC backend, otherwise the JavaFX one.
     */
    val controller: ComponentPlayerRenderer = when {
        Constants.USE_VLC -> VlcComponentPlayerController()
        else -> JfxComponentController()
    }

    private val _isVideoUnsupported = MutableStateFlow(false)
    val isVideoUnsupported: StateFlow<Boolean> = _isVideoUnsupported

    /**
     * Runs on Dispatchers.Main and is cancelled in onDestroy.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main)

    init {
        observeUnsupportedVideo()
    }

    // Mirrors the player's unsupported-video state into this view model
    private fun observeUnsupportedVideo() {
        // Collection lasts until viewModelScope is cancelled. A StateFlow only delivers changed
        // values, so repeats of the same flag are not re-sent.
        viewModelScope.launch { controller.player.unsupportedVideoState.collect { _isVideoUnsupported.value = it } }
    }

    fun onConfirmDownloadCodec() {
        // Clears only this view model's copy of the flag; the player's own state is overwritten
        // here only when it next emits.
        _isVideoUnsupported.value = false
        onBackClicked()
        // The install script starts after back navigation has been requested.
        HEVC.runInstallHEVCScript(300L)
    }

    fun onCancelDownloadCodec() {
        _isVideoUnsupported.value = false
        onBackClicked()
    }

    fun componentPlayerRenderer(): ComponentPlayerRenderer = controller

    fun load() {
        // Each branch calls load on the smart-cast concrete type with an empty completion
        // callback. Any other renderer type loads nothing.
        when (controller) {
            is JfxComponentController -> controller.load(video) {}
            is VlcComponentPlayerController -> controller.load(video) {}
        }
    }

    fun onDestroy() {
        viewModelScope.cancel()
        // The scope is cancelled before disposal, so collection of the player's flow stops first.
        controller.player.dispose()
    }

    fun shareVideo() {
        when (controller) {
            is JfxComponentController -> controller.pause()
            is VlcComponentPlayerController -> controller.pause()
        }

        when {
            AuthManager.isYoutubeLoggedIn -> showShareVideo()
            else -> {
                // Sign-in runs in a new IO-dispatcher scope outside viewModelScope, so onDestroy
                // does not cancel it. On success, showShareVideo then runs on that IO thread.
                CoroutineScope(Dispatchers.IO).launch {
                    val isSuccessfulSignIn = AuthManager.launchSignInWithYouTube()
                    if (isSuccessfulSignIn) showShareVideo()
                }
            }
        }
    }

    fun editVideo() {
        Screens.editVideo(video = video)
    }

    fun onBackClicked() {
        router.backChild()
    }

    private fun showShareVideo() {

        // Input is turned off so double clicks and keys do not reach the paused player while the
        // share screen is on top.
        when (controller) {
            is JfxComponentController -> {
                controller.enableDoubleClick = false
                controller.enableKeyboardClick = false
            }

            is VlcComponentPlayerController -> {
                controller.enableDoubleClick = false
                controller.enableKeyboardClick = false
            }
        }

        // The factory builds ShareVideoViewModel from the TreeRouter argument and passes this view
        // model as its listener. The second lambda calls onDestroy on it when the component is
        // torn down.
        val shareScreen = Component(
            "ShareVideo",
            { _, argument ->
                val router = argument.get<TreeRouter>()
                ShareVideoViewModel(router, video, this@VideoPlayerViewModel)
            },
            {
                it.get<ShareVideoViewModel>().onDestroy()
            }
        ) { ShareVideoScreen(it.get()) }
        mainRouter.addChild(shareScreen, mainRouter)
    }

    override fun sharedScreenClosed() {
        // Restores the input disabled in showShareVideo.
        when (controller) {
            is JfxComponentController -> {
                controller.enableDoubleClick = true
                controller.enableKeyboardClick = true
            }

            is VlcComponentPlayerController -> {
                controller.enableDoubleClick = true
                controller.enableKeyboardClick = true
            }
        }
    }

    class VideoScreenParams(
        val router: TreeRouter,
        val video: Video
    )
}
