/*
 * Defines what a playback backend offers: read-only flows for playback, trimming and
 * unsupported-video state, and commands for loading, transport, seeking, volume, speed, frame
 * stepping, snapshots, rotation, fullscreen and trimming. load reports completion through its
 * callback.
 */
package com.callelia.desktop.ui.screens.video_player.controller

import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.video_player.state.VideoPlayerState
import com.callelia.desktop.ui.screens.video_player.state.VideoPlayerTrimmingState

import kotlinx.coroutines.flow.StateFlow

interface VideoPlayerController {

    val state: StateFlow<VideoPlayerState>

    val trimmingState: StateFlow<VideoPlayerTrimmingState>

    val unsupportedVideoState: StateFlow<Boolean>

    fun load(video: Video, onLoadComplete: () -> Unit)

    fun play()

    fun pause()

    fun stop()

    fun dispose()

    /**
     * force defaults to false, so callers may omit it.
     */
    fun seekTo(timestamp: Long, force: Boolean = false)

    fun setVolume(value: Float)

    fun setPlaybackSpeed(value: Double)

    fun toggleSound()

    fun rewind(offset: Long)

    fun nextFrame(frame: Int)

    fun takeSnapshot()

    fun rotateVideo()

    fun toggleFullScreen()

    fun reset()

    fun confirmTrimmingVideo()

    fun startTrimmingVideo()

    fun stopTrimmingVideo()

    fun trimming(from: Long, to: Long)

    fun updatePreviewTrimming(from: Long, to: Long)
}
