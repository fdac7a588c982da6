/*
 * Turns an ImageBitmap into a BitmapPainter, rebuilding it only when the image argument changes
 * and reusing it otherwise.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter

@Composable
internal fun VideoThumbnailCardPainter(image: ImageBitmap): Painter {
    return remember(image) { BitmapPainter(image) }
}
