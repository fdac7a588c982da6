package com.callelia.desktop.ui.screens.footage

import androidx.compose.ui.graphics.ImageBitmap
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.controls.loadFFMpeg
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the thumbnail bitmap for [video] through FFmpeg.
 */
private suspend fun CoroutineScope.stableVideoThumbnailBitmap(video: Video): ImageBitmap? =
    loadFFMpeg(video)
