package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.utils.FFMpegProgress
import com.callelia.desktop.utils.FFMpegUtils
import kotlin.ranges.coerceIn

/**
 * Converts FFmpeg's 0–100% output during merge into part of the export bar.
 * The merge step maps to the range between [base] and [base] + [weight].
 */
internal class ExportProgressCallback(
    private val base: Double,
    private val weight: Double,
    private val viewModel: CreateVideoViewModel
) : FFMpegUtils.FFMpegProgressCallback {
    override fun onProgress(progress: FFMpegProgress) {
        // Clamping keeps stray FFmpeg percentages inside the slice. With base 0.5, weight 0.4 and
        // FFmpeg at 50%, the bar shows 0.5 + 0.5 × 0.4 = 0.7.
        val p = (progress.progress / 100.0).coerceIn(0.0, 1.0)
        val merge = (base + p * weight).coerceIn(0.0, 1.0)
        viewModel._ffMpegVideoExporter.value.updateGenerateChunksProgress(merge)
    }

    /**
     * Only progress feeds the bar, so start and completion are ignored.
     */
    override fun onProcessDidStart(process: Process?) {}
    override fun onComplete() {}
}
