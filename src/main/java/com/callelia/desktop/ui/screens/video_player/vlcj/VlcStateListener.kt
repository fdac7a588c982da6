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
            timestamp = controller._state.value.duration,
        ) }
    }

    override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) {
        // Time events are dropped while the player is being released or reloaded, and while a seek
        // waits to land or a backward step runs, so the shown position does not jump away from the
        // target.
        if (controller.isReleased || controller.isReloading) return
        if (controller.pendingSeekFrameEnabled || controller.suppressPlayingStateUpdates) return
        // State time is relative to startTime and never negative: newTime 12000 with startTime
        // 10000 gives 2000.
        val newTimestamp = (newTime - controller.startTime).coerceAtLeast(0L)
        controller._state.update { it.copy(
            timestamp = newTimestamp,
        ) }

        if (controller._trimmingState.value.isTrimmingVideo) {
            // The trim bounds are compared with the raw player time, not the startTime-relative
            // value.
            when {
                newTime < controller._trimmingState.value.previewTrimmingStart -> mediaPlayer.controls().pause()
                newTime >= controller._trimmingState.value.previewTrimmingEnd -> mediaPlayer.controls().pause()
            }
        }
    }

    /** VLC could not open or decode the media: the player offers the codec install. */
    override fun error(mediaPlayer: MediaPlayer) {
        AppFileLogger.logVerbose("VLC player error")
        controller._unsupportedVideoState.value = true
    }
}
