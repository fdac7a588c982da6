package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter

internal object VideoListCardPainter : @Composable (
    ImageBitmap,
) -> Painter {
    /**
     * The painter is created on first composition and again for each new image, the key of
     * remember.
     */
    @Composable
    override fun invoke(image: ImageBitmap): Painter = remember(image) {
        BitmapPainter(image)
    }
}
