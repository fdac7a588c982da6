/*
 * Stand-in for the tiled map library ovh.plrapps.mapcompose, which no registry here serves.
 * What the app calls on a MapState: tile layers, paths and markers, where the map looks and how
 * it may be moved.
 */
package ovh.plrapps.mapcompose.api

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import kotlin.math.pow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.withContext
import ovh.plrapps.mapcompose.core.TileStreamProvider
import ovh.plrapps.mapcompose.ui.state.MapState
import ovh.plrapps.mapcompose.ui.state.MarkerData
import ovh.plrapps.mapcompose.ui.state.PathData

/** Adds a layer of tiles drawn over the layers added before; returns its id. */
fun MapState.addLayer(tileStreamProvider: TileStreamProvider): String = addTileLayer(tileStreamProvider)

/** Removes the layer and forgets its tiles. */
fun MapState.removeLayer(layerId: String) = removeTileLayer(layerId)

/** The points of a path, in normalized map coordinates (x, y). */
class PathDataBuilder internal constructor() {
    internal val points = mutableListOf<Pair<Double, Double>>()

    fun addPoints(points: List<Pair<Double, Double>>) {
        this.points += points
    }
}

/**
 * Draws a line through the points [builder] adds, [width] wide, over the paths of lower
 * [zIndex]; it replaces a path with the same [id]. A click near a [clickable] path goes to the
 * [onPathClick] callback.
 */
fun MapState.addPath(
    id: String,
    width: Dp,
    color: Color,
    clickable: Boolean = true,
    zIndex: Float,
    builder: PathDataBuilder.() -> Unit,
) {
    val points = PathDataBuilder().apply(builder).points
    paths[id] = PathData(points.toList(), width, color, clickable, zIndex)
}

fun MapState.removePath(id: String) {
    paths.remove(id)
}

fun MapState.removeAllPaths() {
    paths.clear()
}

/**
 * [onClick] gets the id of the clickable path clicked (the one with the highest zIndex when they
 * overlap) and the clicked map point.
 */
fun MapState.onPathClick(onClick: (id: String, x: Double, y: Double) -> Unit) {
    pathClickListener = onClick
}

/**
 * Shows [c] at map point ([x], [y]), moved by [relativeOffset] times its own size. A [clickable]
 * marker keeps the clicks on it from reaching the paths below.
 */
fun MapState.addMarker(
    id: String,
    x: Double,
    y: Double,
    relativeOffset: Offset,
    zIndex: Float,
    clickable: Boolean,
    c: @Composable () -> Unit,
) {
    markers[id] = MarkerData(x, y, relativeOffset, zIndex, clickable, c)
}

fun MapState.removeMarker(id: String) {
    markers.remove(id)
}

/**
 * Moves the view so that map point ([x], [y]) is at [screenOffset] (given as minus the share of
 * the viewport's width and height: -0.5, -0.5 is the centre) at [destScale] (a Float or a Double,
 * kept within minScale..maxScale). With [animationSpec] the move is animated, else it is done at
 * once, as it is too while no MapUI shows the map. Another move or a gesture stops it: then this
 * throws a CancellationException.
 */
suspend fun MapState.scrollTo(
    x: Double,
    y: Double,
    destScale: Number = currentScale,
    animationSpec: AnimationSpec<Float>? = null,
    screenOffset: Offset = Offset(-0.5f, -0.5f),
) {
    val toScale = clampScale(destScale.toDouble())
    val at = Offset(-screenOffset.x * viewport.width, -screenOffset.y * viewport.height)
    val (toX, toY) = centerFor(x, y, at, toScale)
    val clock = frameClock
    move {
        // With no animationSpec this stub jumps to the new view at once, unlike MapCompose, whose
        // scrollTo animates with a default spring spec and leaves instant jumps to snapScrollTo.
        if (animationSpec == null || clock == null || currentScale <= 0.0) {
            setView(toX, toY, toScale)
        } else {
            withContext(clock) {
                val fromX = centerX
                val fromY = centerY
                val fromScale = currentScale
                animate(0f, 1f, animationSpec = animationSpec) { t, _ ->
                    setView(fromX + (toX - fromX) * t, fromY + (toY - fromY) * t, fromScale * (toScale / fromScale).pow(t.toDouble()))
                }
            }
        }
    }
}

/** The map point at the centre of the viewport. */
val MapState.centroidX: Double
    get() = centerX

val MapState.centroidY: Double
    get() = centerY

/**
 * The map point at the centre of the viewport (x, y), each time the map has come to rest
 * somewhere else: not during a drag, a fling or an animation. The first is the current one.
 */
fun MapState.centroidSnapshotFlow(): Flow<Pair<Double, Double>> =
    snapshotFlow { if (movingCount == 0) Pair(centerX, centerY) else null }
        .filterNotNull()
        .distinctUntilChanged()

val MapState.scale: Float
    get() = currentScale.toFloat()

val MapState.minScale: Double
    get() = minimumScale

val MapState.maxScale: Double
    get() = maximumScale

/** Tiles are loaded this many pixels beyond each side of the viewport too, ready for a pan. */
fun MapState.setPreloadingPadding(padding: Int) {
    preloadingPadding = padding
}

/** A drag stops where the pointer is let go, without gliding on. */
fun MapState.disableFlingPan() {
    flingPanEnabled = false
}

/** Each wheel step zooms at once, without gliding to its scale. */
fun MapState.disableFlingZoom() {
    flingZoomEnabled = false
}

/** Tiles show as soon as they are decoded, without fading in. */
fun MapState.disableFadeIn() {
    fadeInEnabled = false
}

/** The map stays north up: a two-finger turn no longer rotates it, and a rotation is undone. */
fun MapState.disableRotation() {
    rotationEnabled = false
    rotation = 0f
}
