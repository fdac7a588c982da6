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
     * Remember has no key: the first image's painter is kept for the life of this call site.
     */
    @Composable
    override fun invoke(image: ImageBitmap): Painter = remember {
        BitmapPainter(image)
    }
}
