/*
 * Forwards the videos to export to buildExportSourceFile and returns its path, which may be null.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.models.video.Video

private suspend fun CreateVideoViewModel.exportSourcePath(
    videosToExport: List<Video>,
): String? {
    return buildExportSourceFile(videosToExport)
}
