package com.callelia.desktop.ui.screens.video_player.vlcj

/** One health-probe sample: renderer count deltas over a wall-clock window plus the
 *  position delta, and the rendered fps over that window. */
internal data class HealthSample(
    val dWall: Long,
    val dPlayer: Long,
    val dFrames: Long,
    val renderedFps: Double,
    val clockBehind: Boolean,
)
