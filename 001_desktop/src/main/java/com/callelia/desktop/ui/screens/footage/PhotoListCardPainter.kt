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
     * Remember is keyed on the image, so a new image at this call site gets a new painter.
     */
    @Composable
    override fun invoke(image: ImageBitmap): Painter = remember(image) {
        BitmapPainter(image)
    }
}
