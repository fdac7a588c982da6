/*
 * Stand-in for the tiled map library ovh.plrapps.mapcompose, which no registry here serves.
 * The map view: it fetches the tiles of the state's layers that the view needs (off the UI
 * thread, decoded into the state's cache), draws them for the current scale and position with
 * the paths over them and the markers on top, pans by drag (gliding on after a throw), zooms by
 * the mouse wheel, pinches and turns by two fingers, and sends clicks on paths to onPathClick.
 */
package ovh.plrapps.mapcompose.ui

import androidx.compose.animation.core.FloatExponentialDecaySpec
import androidx.compose.animation.core.animateDecay
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.io.buffered
import kotlinx.io.readByteArray
import org.jetbrains.skia.Image
import ovh.plrapps.mapcompose.core.TileStreamProvider
import ovh.plrapps.mapcompose.ui.state.MapState
import ovh.plrapps.mapcompose.ui.state.MarkerData
import ovh.plrapps.mapcompose.ui.state.TileKey

private const val MAX_PARALLEL_LOADS = 6
private const val FADE_IN_NANOS = 250_000_000L
/** The coarser levels looked at for a stand-in while a tile is missing or fading in. */
private const val MAX_ANCESTOR_LEVELS = 4
/** One wheel step multiplies or divides the scale by this. */
private const val WHEEL_ZOOM_STEP = 1.25
/** How fast a wheel zoom glides to its scale: the time it takes to cover 63% of the way. */
private const val WHEEL_GLIDE_SECONDS = 0.08
private const val MIN_FLING_SPEED = 50f
/** A fling ends when it is down to this many pixels a second. */
private const val FLING_END_SPEED = 20f
/** A click this close to a thin path still hits it. */
private val MIN_PATH_REACH = 8.dp

@Composable
fun MapUI(modifier: Modifier = Modifier, state: MapState) {
    val scope = rememberCoroutineScope()
    DisposableEffect(state, scope) {
        state.frameClock = scope.coroutineContext[MonotonicFrameClock]
        onDispose { state.frameClock = null }
    }
    LaunchedEffect(state) { loadTiles(state) }

    // Ticks each frame while tiles fade in, so that their drawing follows.
    val fadeTick = remember { mutableLongStateOf(0L) }
    LaunchedEffect(state) {
        snapshotFlow { state.tiles.version }.collectLatest {
            if (state.fadeInEnabled) {
                val end = System.nanoTime() + FADE_IN_NANOS
                while (System.nanoTime() < end) {
                    withFrameNanos { fadeTick.longValue = it }
                }
            }
        }
    }
    val wheelZoom = remember(state, scope) { WheelZoom(state, scope) }

    Box(
        modifier
            .clipToBounds()
            .onSizeChanged { state.viewport = it }
            .pointerInput(state) { detectMapGestures(state, scope) }
            .pointerInput(state) { detectWheel(wheelZoom) },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            fadeTick.longValue
            state.tiles.version
            rotate(state.rotation, pivot = center) {
                drawTiles(state)
                drawPaths(state)
            }
        }
        for ((id, marker) in state.markers) {
            key(id) { Marker(state, marker) }
        }
    }
}

/**
 * Keeps a load running for each wanted tile that is not decoded yet, and stops the loads of the
 * tiles that the view has left. The loads may end on other threads than the one collecting (off
 * screen, a scene's effects can run unconfined), hence the concurrent map.
 */
private suspend fun loadTiles(state: MapState) = coroutineScope {
    val loads = ConcurrentHashMap<TileKey, Job>()
    val permits = Semaphore(MAX_PARALLEL_LOADS)
    snapshotFlow { state.wantedTiles() }.collect { wanted ->
        val leftBehind = loads.keys.filter { it !in wanted }
        leftBehind.forEach { loads.remove(it)?.cancel() }
        for (key in wanted) {
            if (loads.containsKey(key) || key in state.tiles) continue
            val layer = state.layers.firstOrNull { it.id == key.layerId } ?: continue
            loads[key] = launch {
                val image = permits.withPermit { withContext(Dispatchers.IO) { fetchTile(layer.provider, key) } }
                if (state.layers.any { it.id == key.layerId }) {
                    state.tiles.put(key, image)
                }
                loads.remove(key)
            }
        }
    }
}

/** The decoded tile, or null when the provider has none or it can't be read or decoded. */
private suspend fun fetchTile(provider: TileStreamProvider, key: TileKey): ImageBitmap? = try {
    provider.getTileStream(key.row, key.col, key.level)?.buffered()?.use { source ->
        Image.makeFromEncoded(source.readByteArray()).toComposeImageBitmap()
    }
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    null
}

/**
 * The tiles of the drawn level, in the unrotated frame. Where a tile is missing or still fading
 * in, the matching part of a decoded coarser tile is drawn under it.
 */
private fun DrawScope.drawTiles(state: MapState) {
    val range = state.visibleTiles(padding = 0) ?: return
    val now = System.nanoTime()
    for (layer in state.layers) for (row in range.rows) for (col in range.cols) {
        val entry = state.tiles[TileKey(layer.id, range.level, row, col)]
        val alpha = when {
            entry?.image == null -> 0f
            !state.fadeInEnabled -> 1f
            else -> ((now - entry.loadedAt).toFloat() / FADE_IN_NANOS).coerceIn(0f, 1f)
        }
        if (alpha < 1f) {
            drawAncestor(state, layer.id, range.level, row, col)
        }
        val image = entry?.image ?: continue
        val topLeft = tileCorner(state, range.level, col.toDouble(), row.toDouble())
        val bottomRight = tileCorner(
            state,
            range.level,
            col + image.width.toDouble() / state.tileSize,
            row + image.height.toDouble() / state.tileSize,
        )
        drawImage(
            image,
            dstOffset = topLeft,
            dstSize = IntSize(bottomRight.x - topLeft.x, bottomRight.y - topLeft.y),
            alpha = alpha,
            filterQuality = FilterQuality.Low,
        )
    }
}

private fun DrawScope.drawAncestor(state: MapState, layerId: String, level: Int, row: Int, col: Int) {
    for (up in 1..minOf(MAX_ANCESTOR_LEVELS, level)) {
        val image = state.tiles[TileKey(layerId, level - up, row shr up, col shr up)]?.image ?: continue
        val part = state.tileSize shr up
        val srcOffset = IntOffset((col - ((col shr up) shl up)) * part, (row - ((row shr up) shl up)) * part)
        if (part == 0 || srcOffset.x + part > image.width || srcOffset.y + part > image.height) return
        val topLeft = tileCorner(state, level, col.toDouble(), row.toDouble())
        val bottomRight = tileCorner(state, level, col + 1.0, row + 1.0)
        drawImage(
            image,
            srcOffset = srcOffset,
            srcSize = IntSize(part, part),
            dstOffset = topLeft,
            dstSize = IntSize(bottomRight.x - topLeft.x, bottomRight.y - topLeft.y),
            filterQuality = FilterQuality.Low,
        )
        return
    }
}

/**
 * Where the corner of tile ([col], [row]) of [level] is in the unrotated frame, rounded, so that
 * neighbouring tiles share their edges.
 */
private fun tileCorner(state: MapState, level: Int, col: Double, row: Double): IntOffset {
    val span = state.tileSize * state.levelFactor(level)
    val at = state.toUnrotated(col * span / state.fullWidth, row * span / state.fullHeight)
    return IntOffset(at.x.roundToInt(), at.y.roundToInt())
}

private fun DrawScope.drawPaths(state: MapState) {
    for (path in state.paths.values.sortedBy { it.zIndex }) {
        if (path.points.size < 2) continue
        val line = Path()
        path.points.forEachIndexed { index, (x, y) ->
            val at = state.toUnrotated(x, y)
            if (index == 0) line.moveTo(at.x, at.y) else line.lineTo(at.x, at.y)
        }
        drawPath(line, path.color, style = Stroke(path.width.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

@Composable
private fun Marker(state: MapState, marker: MarkerData) {
    val placed = Modifier
        .zIndex(marker.zIndex)
        .layout { measurable, constraints ->
            val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
            layout(placeable.width, placeable.height) {
                val at = state.toScreen(marker.x, marker.y)
                placeable.place(
                    (at.x + marker.relativeOffset.x * placeable.width).roundToInt(),
                    (at.y + marker.relativeOffset.y * placeable.height).roundToInt(),
                )
            }
        }
    // The clicks a clickable marker takes are marked consumed, and the map's click on paths skips them.
    val clicks = if (marker.clickable) {
        Modifier.pointerInput(Unit) {
            awaitEachGesture {
                awaitFirstDown().consume()
                waitForUpOrCancellation()?.consume()
            }
        }
    } else {
        Modifier
    }
    Box(placed.then(clicks)) { marker.content() }
}

/**
 * Drags pan the map (and glide on after a throw unless fling pan is off); two fingers also zoom
 * and turn it; a click that did not move goes to the clicked path, if any.
 */
private suspend fun PointerInputScope.detectMapGestures(state: MapState, scope: CoroutineScope) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // An empty move stops the running animation or fling.
        scope.launch { state.move {} }
        state.movingCount++
        try {
            val velocity = VelocityTracker().apply { addPointerInputChange(down) }
            var travelled = Offset.Zero
            var dragging = false
            var multiTouch = false
            while (true) {
                val event = awaitPointerEvent()
                val pressed = event.changes.count { it.pressed }
                if (pressed == 0) break
                multiTouch = multiTouch || pressed > 1
                var pan = event.calculatePan()
                val zoom = event.calculateZoom()
                val turn = event.calculateRotation()
                if (!dragging) {
                    travelled += pan
                    dragging = travelled.getDistance() > viewConfiguration.touchSlop || zoom != 1f || turn != 0f
                    // The first step of a drag makes up for the way it came within the slop.
                    pan = travelled
                }
                if (dragging) {
                    state.transform(event.calculateCentroid(), pan, zoom.toDouble(), turn)
                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                }
                event.changes.firstOrNull { it.id == down.id }?.let(velocity::addPointerInputChange)
            }
            val up = currentEvent.changes.first()
            if (!dragging && !up.isConsumed) {
                clickPath(state, up.position, this)
            } else if (dragging && !multiTouch && state.flingPanEnabled) {
                val throwVelocity = velocity.calculateVelocity()
                state.movingCount++
                scope.launch {
                    try {
                        state.move { fling(state, throwVelocity) }
                    } finally {
                        state.movingCount--
                    }
                }
            }
        } finally {
            state.movingCount--
        }
    }
}

/** Glides on in the direction of a throw, slowing down. */
private suspend fun fling(state: MapState, velocity: Velocity) {
    val speed = hypot(velocity.x, velocity.y)
    if (speed < MIN_FLING_SPEED) return
    var travelled = 0f
    animateDecay(0f, speed, FloatExponentialDecaySpec(absVelocityThreshold = FLING_END_SPEED)) { distance, _ ->
        val step = distance - travelled
        travelled = distance
        val delta = Offset(velocity.x / speed * step, velocity.y / speed * step)
        state.transform(delta, delta, 1.0, 0f)
    }
}

/** Sends a click to the topmost clickable path within reach of it. */
private fun clickPath(state: MapState, at: Offset, density: Density) {
    val listener = state.pathClickListener ?: return
    val point = state.unrotate(at)
    val hit = state.paths.entries
        .filter { it.value.clickable }
        .sortedByDescending { it.value.zIndex }
        .firstOrNull { (_, path) ->
            val reach = with(density) { max(path.width.toPx() / 2, MIN_PATH_REACH.toPx()) }
            path.points
                .map { (x, y) -> state.toUnrotated(x, y) }
                .zipWithNext()
                .any { (from, to) -> distanceToSegment(point, from, to) <= reach }
        }
        ?: return
    val (x, y) = state.toMap(at)
    listener(hit.key, x, y)
}

private fun distanceToSegment(point: Offset, from: Offset, to: Offset): Float {
    val segment = to - from
    val lengthSquared = segment.x * segment.x + segment.y * segment.y
    val t = if (lengthSquared == 0f) 0f else (((point - from).x * segment.x + (point - from).y * segment.y) / lengthSquared).coerceIn(0f, 1f)
    return (point - (from + segment * t)).getDistance()
}

private suspend fun PointerInputScope.detectWheel(wheelZoom: WheelZoom) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull() ?: continue
            if (event.type == PointerEventType.Scroll && change.scrollDelta.y != 0f && !change.isConsumed) {
                wheelZoom.onWheel(change.scrollDelta.y, change.position)
                change.consume()
            }
        }
    }
}

/**
 * Zooms around the pointer, in by wheel steps up and out by steps down. Unless fling zoom is off,
 * the scale glides to the step's one, and steps that come during a glide add to where it heads.
 */
private class WheelZoom(private val state: MapState, private val scope: CoroutineScope) {
    private var target = 0.0
    private var focus = Offset.Zero
    private var glide: Job? = null

    fun onWheel(delta: Float, at: Offset) {
        val factor = WHEEL_ZOOM_STEP.pow(-delta.toDouble())
        if (!state.flingZoomEnabled) {
            scope.launch { state.move { state.transform(at, Offset.Zero, factor, 0f) } }
            return
        }
        val gliding = glide?.isActive == true
        target = state.clampScale((if (gliding) target else state.currentScale) * factor)
        focus = at
        if (!gliding) {
            glide = scope.launch { state.move { glideToTarget() } }
        }
    }

    private suspend fun glideToTarget() {
        var last = withFrameNanos { it }
        while (true) {
            // The bounds can move under a glide (a Fit map whose viewport changes).
            target = state.clampScale(target)
            if (abs(ln(target / state.currentScale)) <= 1e-3) break
            withFrameNanos { now ->
                val share = 1 - exp(-(now - last) / 1e9 / WHEEL_GLIDE_SECONDS)
                last = now
                state.transform(focus, Offset.Zero, (target / state.currentScale).pow(share), 0f)
            }
        }
        state.transform(focus, Offset.Zero, target / state.currentScale, 0f)
    }
}
