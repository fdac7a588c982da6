/*
 * Draws the activity layer over a video frame for one second of the clips. The tramline image
 * fills the box first, and corner panels controlled by the overlay settings sit on top of it.
 * Every margin, font, radius and graph size is multiplied by scale, so one layout fits any render
 * size. Values come from the activity view model per second: the focus graph samples the seconds
 * around the current one onto a Canvas, and formatMetric turns recorded values into text in the
 * chosen unit system.
 */
package com.callelia.desktop.ui.screens.create_video.overlay

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callelia.desktop.models.settings.MetricsDashboard
import com.callelia.desktop.models.settings.UnitsSystem
import com.callelia.desktop.models.settings.VideoOverlaySettings
import com.callelia.desktop.ui.screens.create_video.view_models.ActivityViewModel
import com.callelia.desktop.ui.screens.create_video.view_models.MapViewModel
import com.callelia.desktop.utils.extensions.toColorInt
import ovh.plrapps.mapcompose.ui.MapUI

/** Seconds before and after the current one that the focus graph shows. */
private const val GRAPH_SPAN = 60

/**
 * The activity drawn over the video at [second] of the clips, as [settings] choose: the dashboard
 * of metrics (top left), the position (top right), the focus graph (bottom left), the map (bottom
 * right) and the [tramline] image under them. [scale] sizes it as [com.callelia.desktop.utils.video_overlay.ActivityOverlayHelper] says.
 */
@Composable
fun ActivityOverlay(
    second: Int,
    settings: VideoOverlaySettings,
    activityViewModel: ActivityViewModel,
    mapViewModel: MapViewModel,
    tramline: ImageBitmap?,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // The shared panel look is black at 55% opacity with corners of 8×scale dp; each corner block
    // adds its own padding inside it.
    val panel = Modifier.background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape((8 * scale).dp))
    BoxWithConstraints(modifier) {
        // FillBounds stretches the tramline to the box even when its aspect ratio differs.
        tramline?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds) }
        // Without activities only the tramline is drawn; this return skips every panel.
        if (!activityViewModel.hasActivities()) return@BoxWithConstraints
        val margin = (24 * scale).dp
        if (settings.showDashboard) {
            Row(Modifier.align(Alignment.TopStart).padding(margin), horizontalArrangement = Arrangement.spacedBy((12 * scale).dp)) {
                // Metrics with no data in the activity are left out. A kept metric with no value
                // at this second shows "--".
                settings.metricsDashboard.filter { activityViewModel.hasMetricDashboardData(it) }.forEach { metric ->
                    Column(panel.padding((10 * scale).dp)) {
                        Text(metric.title, color = Color.White, fontSize = (14 * scale).sp)
                        Text(formatMetric(metric, activityViewModel.getMetric(metric, second), settings.unit), color = Color.White, fontSize = (28 * scale).sp)
                    }
                }
            }
        }
        if (settings.showGPSLabels) {
            // No position at this second means no label.
            activityViewModel.getPosition(second)?.let { point ->
                Text(
                    "%.5f, %.5f".format(point.latitude, point.longitude),
                    Modifier.align(Alignment.TopEnd).padding(margin).then(panel).padding((8 * scale).dp),
                    color = Color.White,
                    fontSize = (16 * scale).sp,
                )
            }
        }
        // The graph is hidden when its metric has no data, even if the setting is on.
        if (settings.showFocusGraph && activityViewModel.hasMetricDashboardData(settings.focusGraph)) {
            Column(Modifier.align(Alignment.BottomStart).padding(margin).then(panel).padding((10 * scale).dp)) {
                Text(settings.focusGraph.title, color = Color.White, fontSize = (14 * scale).sp)
                FocusGraph(second, settings.focusGraph, activityViewModel, Color(settings.rideColor.toColorInt()), Modifier.size((320 * scale).dp, (90 * scale).dp))
            }
        }
        if (settings.showMap) {
            // The map is a square 30% of the box's smaller side; a 1920×1080 box gives a 324 dp
            // map.
            MapUI(Modifier.align(Alignment.BottomEnd).padding(margin).size(minOf(maxWidth, maxHeight) * 0.3f), state = mapViewModel.state)
        }
    }
}

/** [metric] over the seconds around [second], with a dot at [second]. */
@Composable
private fun FocusGraph(second: Int, metric: MetricsDashboard, activityViewModel: ActivityViewModel, color: Color, modifier: Modifier) {
    // Covers second−60 through second+60 inclusive, 121 samples, so index GRAPH_SPAN is the
    // current second; entries may be null.
    val values = (second - GRAPH_SPAN..second + GRAPH_SPAN).map { activityViewModel.getMetric(metric, it) }
    Canvas(modifier) {
        val known = values.filterNotNull()
        if (known.isEmpty()) return@Canvas
        val low = known.min()
        // A flat series would give a zero range, so 1.0 is used instead and every point lies at
        // the bottom edge.
        val span = (known.max() - low).takeIf { it > 0.0 } ?: 1.0
        // Index spreads evenly over the width, and value maps low→bottom, high→top. With low 10
        // and span 20, a value of 20 at index 60 lands at the centre.
        fun at(index: Int, value: Double) = Offset(size.width * index / (values.size - 1), (size.height * (1 - (value - low) / span)).toFloat())
        val path = Path()
        var started = false
        values.forEachIndexed { index, value ->
            if (value == null) return@forEachIndexed
            val point = at(index, value)
            if (started) path.lineTo(point.x, point.y) else path.moveTo(point.x, point.y)
            started = true
        }
        drawPath(path, Color.White, style = Stroke(width = 2.dp.toPx()))
        // The dot appears only when the current second itself has a value.
        values[GRAPH_SPAN]?.let { drawCircle(color, 5.dp.toPx(), at(GRAPH_SPAN, it)) }
    }
}

/** [value] (as the activity records it: m/s, m, %, bpm, rpm, W) in [unit], with its unit; "--" without one. */
fun formatMetric(metric: MetricsDashboard, value: Double?, unit: UnitsSystem): String {
    if (value == null) return "--"
    val isMetric = unit == UnitsSystem.METRIC
    return when (metric) {
        // Speed is in m/s: ×3.6 gives km/h and ×2.23694 gives mph, so 10 m/s shows "36.0 km/h" or
        // "22.4 mph".
        MetricsDashboard.SPEED -> if (isMetric) "%.1f km/h".format(value * 3.6) else "%.1f mph".format(value * 2.23694)
        // Elevation is in metres: 100 m shows "100 m" or, ×3.28084, "328 ft".
        MetricsDashboard.ELEVATION -> if (isMetric) "%.0f m".format(value) else "%.0f ft".format(value * 3.28084)
        // Gradient, heart rate, cadence and power read the same in both unit systems; "%%" prints
        // a literal percent sign.
        MetricsDashboard.GRADIENT -> "%.1f %%".format(value)
        MetricsDashboard.HR -> "%.0f bpm".format(value)
        MetricsDashboard.CADENCE -> "%.0f rpm".format(value)
        MetricsDashboard.POWER -> "%.0f W".format(value)
    }
}
