/*
 * Supplies a Compose painter for a video thumbnail bitmap and keeps it across recompositions.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter

@Composable
fun VideoThumbnailPainter(image: ImageBitmap): Painter = remember(image) {
    BitmapPainter(image)
}
