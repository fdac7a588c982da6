/*
 * Export frame rates: a fixed 30, 60 or 120 frames per second, or auto-detected.
 */
package com.callelia.desktop.models.settings

import kotlinx.serialization.Serializable

/** The frame rate of an export; [AUTO_DETECT] keeps the source's. */
@Serializable
enum class ExportFrameRate {
    AUTO_DETECT,
    FPS_30,
    FPS_60,
    FPS_120,
}
