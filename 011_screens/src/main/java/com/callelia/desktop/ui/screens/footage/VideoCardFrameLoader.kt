/*
 * Loads one frame bitmap for a video card by suspending on loadFFMpeg.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.ui.graphics.ImageBitmap
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.controls.loadFFMpeg

suspend fun loadVideoCardFrame(video: Video): ImageBitmap = loadFFMpeg(video)
