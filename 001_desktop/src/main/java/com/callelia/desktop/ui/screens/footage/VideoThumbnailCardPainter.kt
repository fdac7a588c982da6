package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter

internal object VideoThumbnailCardPainter : @Composable (
    ImageBitmap,
) -> Painter {
    /**
     * Remember is keyed on the image: an image's painter is kept until another image is given.
     */
    @Composable
    override fun invoke(image: ImageBitmap): Painter = remember(image) {
        BitmapPainter(image)
    }
}
