/*
 * Wraps an ImageBitmap in a BitmapPainter, keyed on the image, so recompositions with the same
 * image reuse one painter.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter

@Composable
internal fun PhotoThumbnailCardPainter(image: ImageBitmap): Painter {
    return remember(image) { BitmapPainter(image) }
}
