package com.callelia.desktop.ui.screens.video_player.vlcj

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.ui.screens.video_player.state.VideoPlayerState

import kotlinx.coroutines.flow.update

import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter

/**
 * Listens to VLC player events and updates the shared [VideoPlayerState].
 * Uses [controller] accessors (internal vars/functions) to manipulate state.
 */
internal class VlcStateListener(
    private val controller: VlcVideoPlayerController,
) : MediaPlayerEventAdapter() {
    override fun mediaPlayerReady(mediaPlayer: MediaPlayer?) {
        AppFileLogger.logVerbose("mediaPlayerReady")
        controller.isPlayerReady = true
        // Reapplies the volume held in state once the player reports it is ready.
        controller.setVolume(controller._state.value.volume)
    }

    override fun playing(mediaPlayer: MediaPlayer) {
        AppFileLogger.logVerbose("VLC player playing")
        // The health monitor starts even when updates are suppressed; only the isPlaying flag is
        // held back.
        controller.startHealthMonitor()
        if (controller.suppressPlayingStateUpdates) return
        controller._state.update { it.copy(
            isPlaying = true,
        ) }
    }

    override fun paused(mediaPlayer: MediaPlayer) {
        AppFileLogger.logVerbose("VLC player paused")
        controller.stopHealthMonitor()
        if (controller.suppressPlayingStateUpdates) return
        controller._state.update { it.copy(
            isPlaying = false,
        ) }
    }

    override fun stopped(mediaPlayer: MediaPlayer) {
        AppFileLogger.logVerbose("VLC player stopped")
        controller.stopHealthMonitor()
        // Stopping always clears isPlaying and ignores suppressPlayingStateUpdates.
        controller._state.update { it.copy(
            isPlaying = false,
        ) }
    }

    override fun finished(mediaPlayer: MediaPlayer) {
        AppFileLogger.logVerbose("VLC player finished")
        controller.stopHealthMonitor()
        // currentTime is set to duration so the position shows the end of the clip.
        controller._state.update { it.copy(
            isPlaying = false,
            currentTime = controller._state.value.duration,
        ) }
    }

    override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) {
        // Time events are dropped while the player is being released or reloaded.
        if (controller.isReleased || controller.isReloading) return
        // State time is relative to startTime: newTime 12000 with startTime 10000 gives 2000.
        val newTimestamp = newTime - controller.startTime
        controller._state.update { it.copy(
            currentTime = newTimestamp,
        ) }

        if (controller._trimmingState.value.isTrimmingVideo) {
            // The trim bounds are compared with the raw player time, not the startTime-relative
            // value.
            when {
                newTime <= controller._trimmingState.value.previewTrimmingStart -> mediaPlayer.controls().pause()
                newTime >= controller._trimmingState.value.previewTrimmingEnd -> mediaPlayer.controls().pause()
            }
        }
    }
}
