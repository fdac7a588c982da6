/*
 * Cleanup that a DisposableEffect runs when it leaves composition or its keys change.
 */
package com.callelia.desktop.ui.screens.video_player

import androidx.compose.runtime.DisposableEffectResult

import com.callelia.desktop.WindowManager

class VideoPlayerDisposable(private val viewModel: VideoPlayerViewModel) : DisposableEffectResult {
    /**
     * Pauses playback first, then clears the global video-screen flag on WindowManager.
     */
    override fun dispose() {
        viewModel.controller.player.pause()
        WindowManager.isVideoScreen = false
    }
}
