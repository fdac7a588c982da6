package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter

internal object PhotoThumbnailCardPainter : @Composable (
    ImageBitmap,
) -> Painter {
    /**
     * Built once per image: remember is keyed on it, so a later image gets its own painter.
     */
    @Composable
    override fun invoke(image: ImageBitmap): Painter = remember(image) {
        BitmapPainter(image)
    }
}
