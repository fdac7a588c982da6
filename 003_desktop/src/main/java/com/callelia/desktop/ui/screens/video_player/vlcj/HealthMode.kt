package com.callelia.desktop.ui.screens.video_player.vlcj

/**
 * Declared private, so only code in this file can refer to it.
 */
private enum class HealthMode { NONE, DETECT, RECOVERY }
