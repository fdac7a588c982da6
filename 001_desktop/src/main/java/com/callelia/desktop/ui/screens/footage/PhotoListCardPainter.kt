package com.callelia.desktop.ui.screens.footage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter

internal object PhotoListCardPainter : @Composable (
    ImageBitmap,
) -> Painter {
    /**
     * Remember has no key, so the painter built from the first image is reused at this call site.
     */
    @Composable
    override fun invoke(image: ImageBitmap): Painter = remember {
        BitmapPainter(image)
    }
}
