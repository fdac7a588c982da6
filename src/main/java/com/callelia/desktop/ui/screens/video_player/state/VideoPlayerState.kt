/*
 * Holds the video player screen's UI state; the defaults describe a player that is loading and
 * paused, at half volume and normal speed.
 */
package com.callelia.desktop.ui.screens.video_player.state

import com.callelia.desktop.models.video.Video

/**
 * Most fields are val and change through copy, but isVideoEditor, trimmingStart, trimmingEnd and
 * isVideoInfoShow are var and can be set in place.
 */
data class VideoPlayerState(
    val isLoading: Boolean = true,
    val isPlaying: Boolean = false,
    val isRotate: Boolean = false,
    val isMuted: Boolean = false,
    val playbackSpeed: Double = 1.0,
    val volume: Float = 0.5f,
    val timestamp: Long = 0L,
    val duration: Long = 0L,
    val isSnapshotInProgress: Boolean = false,
    val isFullScreen: Boolean = false,
    var isVideoEditor: Boolean = false,
    var trimmingStart: Long = 0L,
    var trimmingEnd: Long = 0L,
    val video: Video? = null,
    val isTrimmingEnabled: Boolean = false,
    val isSaveVideo: Boolean = false,
    var isVideoInfoShow: Boolean = false,
)
