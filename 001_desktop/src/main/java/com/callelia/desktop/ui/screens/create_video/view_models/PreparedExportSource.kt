/*
 * Holds a file path with start and end trim offsets; millisecond-accurate trimming defaults to
 * off.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

internal data class PreparedExportSource(
    val filePath: String,
    val trimmingVideoStart: Long,
    val trimmingVideoEnd: Long,
    val useMillisecondAccurateTrim: Boolean = false
)
