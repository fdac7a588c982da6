package com.callelia.desktop.ui.screens.video_player.vlcj

/**
 * Internal, so the controller and its listener in this package can use it.
 */
internal enum class HealthMode { NONE, DETECT, RECOVERY }
