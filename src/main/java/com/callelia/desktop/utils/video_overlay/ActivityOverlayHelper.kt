/*
 * Computes the single scale factor that the overlay composables use for their sizes.
 */
package com.callelia.desktop.utils.video_overlay

/**
 * How big the overlays are drawn for a video: designed for 1080 lines, they grow and shrink with
 * the exported video's height, and keep [baseScale] in the editor's preview.
 */
class ActivityOverlayHelper {
    private companion object {
        const val DESIGN_HEIGHT = 1080f
    }

    var scale: Float = 1f
        private set

    fun calculateScaleFactor(videoWidth: Int, videoHeight: Int, baseScale: Float, isExport: Boolean) {
        // Uses the smaller side, so a portrait 1080 × 1920 export also gives 1.0. A zero size, or
        // the preview, keeps baseScale.
        scale = if (isExport && videoWidth > 0 && videoHeight > 0) baseScale * minOf(videoHeight, videoWidth) / DESIGN_HEIGHT else baseScale
    }
}
