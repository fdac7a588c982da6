package com.callelia.desktop.ui.screens.create_video.view_models

/**
 * Start/end offsets in ms for a two-clip export from [getFramePerfectTwoClipExportWindow],
 * measured on the timeline of both clips joined together.
 */
data class FramePerfectTwoClipExportWindow(
    val trimmingVideoStart: Long,
    val trimmingVideoEnd: Long,
)
