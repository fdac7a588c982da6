package com.callelia.desktop.ui.screens.video_player.state

/** The trim being edited: whether the trim bar is open, and its start and end in milliseconds. */
data class VideoPlayerTrimmingState(
    val isTrimmingVideo: Boolean = false,
    val previewTrimmingStart: Long = 0L,
    val previewTrimmingEnd: Long = 0L,
)
