/*
 * Draws the passing-distance tramlines into a transparent PNG with Java2D, using a pinhole
 * projection onto a flat road. The focal length in pixels comes from the video width and the lens'
 * horizontal field of view, and the horizon is fixed at mid-height. project maps a sideways offset
 * and a distance ahead to a pixel. runCatching turns any exception while drawing or writing into a
 * null result.
 */
package com.callelia.desktop.utils.compose

import com.callelia.desktop.models.settings.FEET_PER_METRE
import com.callelia.desktop.models.settings.UnitsSystem
import com.callelia.desktop.models.settings.VideoTramlineSettings
import com.callelia.desktop.utils.FileUtils
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.tan

/** The farthest point of the lines drawn, in metres behind (or ahead of) the camera. */
private const val FAR_METRES = 40.0

/**
 * Draws the tramlines for a [videoWidth] × [videoHeight] video: on each side of the bike, the line
 * on the road at the passing distance, seen from a camera [VideoTramlineSettings.cameraHeightCm]
 * above the road with its lens' field of view, looking along the road. The image is transparent
 * but for the lines (and their distance labels), at [overrideOpacity]. With [cache] it is kept in
 * the export folder as tramline_overlay_opaque.png (fully opaque) or tramline_overlay_preview.png;
 * without, in a temporary file. Null when it can't be written.
 */
fun generateTramlineOverlayImage(
    videoWidth: Int,
    videoHeight: Int,
    tramlineSettings: VideoTramlineSettings,
    overlaySizeScale: Float,
    cache: Boolean,
    overrideOpacity: Float,
    unitsMeasurement: UnitsSystem,
): File? = runCatching {
    val image = BufferedImage(videoWidth, videoHeight, BufferedImage.TYPE_INT_ARGB)
    val graphics = image.createGraphics()
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    // Applies to everything drawn afterwards; values outside 0..1 are clamped, so 1.2 draws fully
    // opaque.
    graphics.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, overrideOpacity.coerceIn(0f, 1f))

    // Focal length in pixels: a width of 1920 and a 90° field of view give 960 / tan 45° = 960.
    val focal = videoWidth / 2.0 / tan(Math.toRadians(tramlineSettings.cameraModel.horizontalFieldOfView / 2))
    val height = tramlineSettings.cameraHeightCm / 100
    val horizon = videoHeight / 2.0
    // The nearest road point in view is at the bottom edge of the picture.
    val nearMetres = focal * height / (videoHeight - horizon)
    // Half the handlebar width (in centimetres, so / 200 gives metres) plus the tramline width:
    // how far out from the centre each line sits.
    val reach = tramlineSettings.handlebarWidthCm / 200 + tramlineSettings.tramlineWidth.metres
    val centre = tramlineSettings.centerOffsetCm / 100
    // x moves from the centre by focal × lateral / distance and y drops below the horizon by focal
    // × height / distance, so far points converge on the horizon.
    fun project(lateral: Double, distance: Double) =
        (videoWidth / 2.0 + focal * lateral / distance).toInt() to (horizon + focal * height / distance).toInt()

    graphics.color = Color(0xFF, 0xD4, 0x00)
    graphics.stroke = BasicStroke(4f * overlaySizeScale, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
    // The font follows the overlay scale but never drops below 8 points.
    graphics.font = Font("SansSerif", Font.BOLD, (28 * overlaySizeScale).toInt().coerceAtLeast(8))
    val label = if (unitsMeasurement == UnitsSystem.METRIC) "${tramlineSettings.tramlineWidth.metres} m"
    else "%.1f ft".format(tramlineSettings.tramlineWidth.metres * FEET_PER_METRE)
    listOf(centre - reach, centre + reach).forEach { lateral ->
        val (nearX, nearY) = project(lateral, nearMetres)
        val (farX, farY) = project(lateral, FAR_METRES)
        graphics.drawLine(nearX, nearY, farX, farY)
        if (tramlineSettings.showTramlineLabels) {
            // Labels sit at 1.5 times the nearest distance, centred on their line and 8 px above
            // it.
            val (labelX, labelY) = project(lateral, nearMetres * 1.5)
            graphics.drawString(label, labelX - graphics.fontMetrics.stringWidth(label) / 2, labelY - 8)
        }
    }
    graphics.dispose()

    val file = if (cache) {
        // Opaque and translucent renders get separate names, so one doesn't overwrite the other's
        // image.
        FileUtils.tempVideoExportFolder.resolve(if (overrideOpacity >= 1f) "tramline_overlay_opaque.png" else "tramline_overlay_preview.png")
    } else {
        // Uncached images go to the system temp folder and are deleted when the JVM exits.
        File.createTempFile("tramline_overlay_", ".png").apply { deleteOnExit() }
    }
    ImageIO.write(image, "png", file)
    file
}.getOrNull()
