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
     * Built once per call site: remember has no key, so later images reuse the first painter.
     */
    @Composable
    override fun invoke(image: ImageBitmap): Painter = remember {
        BitmapPainter(image)
    }
}
