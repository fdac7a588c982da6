/*
 * Wraps an ImageBitmap in a BitmapPainter, remembered by image, so a new painter is built only
 * when a different image is passed.
 */
package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter

@Composable
internal fun VideoCardPainter(image: ImageBitmap): Painter {
    return remember(image) { BitmapPainter(image) }
}
