/*
 * Declares the contract a video player backend exposes: a state flow, loading with a completion
 * callback, playback, seek and volume controls, snapshots, trimming, and flags for unsupported
 * video and the video-info toggle.
 */
package com.callelia.desktop.ui.screens.video_player.controller

import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.video_player.state.VideoPlayerState
import com.callelia.desktop.ui.screens.video_player.state.VideoPlayerTrimmingState
import kotlinx.coroutines.flow.StateFlow

interface VideoPlayerController {
    val state: StateFlow<VideoPlayerState>
    /**
     * VideoPlayerViewModel's loaded callback seeks to the incident window once the video has
     * loaded.
     */
    fun load(video: Video, autoPlay: Boolean = false, onLoadComplete: () -> Unit)

    fun play()
    fun pause()
    fun stop()
    fun dispose()

    fun seekTo(timestamp: Long, force: Boolean = false)
    fun seekToExact(timestamp: Long)
    fun setVolume(value: Float)
    fun setPlaybackSpeed(value: Double)
    fun toggleSound()

    fun rewind(offset: Long)
    fun nextFrame(frame: Int)

    fun takeSnapshot()
    fun rotateVideo()
    fun toggleFullScreen()
    fun reset()
    /**
     * VideoPlayerViewModel copies only true values from this flow into its unsupported-video
     * prompt.
     */
    val unsupportedVideoState: StateFlow<Boolean>
    fun confirmTrimmingVideo()
    fun startTrimmingVideo()
    fun startTrimmingVideoForUpride()
    fun stopTrimmingVideo()
    fun trimming(from: Long, to: Long)
    fun updatePreviewTrimming(from: Long, to: Long)
    val trimmingState: StateFlow<VideoPlayerTrimmingState>

    fun setTrimmingMode(enabled: Boolean)
    fun toggleVideoInfo()
    val savedToggleVideoInfoState: Boolean
}
