/*
 * Hands the videos to buildExportSourceFile and returns its PreparedExportSource unchanged, with
 * no extra steps.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.models.video.Video

internal suspend fun CreateVideoViewModel.prepareExportSource(
    videosToExport: List<Video>
): PreparedExportSource {
    return buildExportSourceFile(videosToExport)
}
