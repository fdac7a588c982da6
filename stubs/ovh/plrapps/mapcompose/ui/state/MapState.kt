/*
 * Stand-in for the tiled map library ovh.plrapps.mapcompose, which no registry here serves.
 * The state of one map: where it looks (centre, scale, rotation), its tile layers, paths and
 * markers, the tiles decoded so far, and the geometry between map and viewport. What the app
 * calls on it is in ovh.plrapps.mapcompose.api; ovh.plrapps.mapcompose.ui.MapUI draws it.
 */
package ovh.plrapps.mapcompose.ui.state

import androidx.compose.foundation.MutatorMutex
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import ovh.plrapps.mapcompose.core.TileStreamProvider
import ovh.plrapps.mapcompose.ui.layout.Fit
import ovh.plrapps.mapcompose.ui.layout.Forced
import ovh.plrapps.mapcompose.ui.layout.MinimumScaleMode

/**
 * A map of [levelCount] levels of [tileSize]-pixel tiles. The deepest level is [fullWidth] ×
 * [fullHeight] pixels and each level above it half the size of the one below. Positions are
 * normalized: x and y run from 0 to 1 across the map. At scale 1 one pixel of the deepest level is
 * one pixel on screen.
 */
class MapState(
    val levelCount: Int,
    val fullWidth: Int,
    val fullHeight: Int,
    val tileSize: Int = 256,
    initialValues: InitialValues.() -> Unit = {},
) {
    /** What a map starts with, set in the block given to [MapState]. */
    class InitialValues internal constructor() {
        internal var minScaleMode: MinimumScaleMode = Fit
        internal var maxScaleValue = DEFAULT_MAX_SCALE
        internal var startScale = Double.NaN
        internal var startX = 0.5
        internal var startY = 0.5

        fun minimumScaleMode(minimumScaleMode: MinimumScaleMode) {
            minScaleMode = minimumScaleMode
        }

        fun maxScale(maxScale: Double) {
            maxScaleValue = maxScale
        }

        /** The starting scale; without it the map starts at its smallest scale. */
        fun scale(scale: Double) {
            startScale = scale
        }

        /** The starting centre of the view. */
        fun scroll(x: Double, y: Double) {
            startX = x
            startY = y
        }
    }

    private val start = InitialValues().apply(initialValues)
    private val minimumScaleMode = start.minScaleMode
    internal val maximumScale = start.maxScaleValue

    /** The map point at the centre of the viewport. */
    internal var centerX by mutableDoubleStateOf(start.startX.coerceIn(0.0, 1.0))
        private set
    internal var centerY by mutableDoubleStateOf(start.startY.coerceIn(0.0, 1.0))
        private set

    /** NaN until a scale is set: then [currentScale] is the smallest one. */
    private var requestedScale by mutableDoubleStateOf(start.startScale)

    /** Clockwise, in degrees. */
    internal var rotation by mutableFloatStateOf(0f)

    /** Zero until MapUI is laid out. */
    internal var viewport by mutableStateOf(IntSize.Zero)

    internal var preloadingPadding = 0
    internal var flingPanEnabled = true
    internal var flingZoomEnabled = true
    internal var fadeInEnabled = true
    internal var rotationEnabled = true

    internal val layers = mutableStateListOf<Layer>()
    private var layersAdded = 0
    internal val paths = mutableStateMapOf<String, PathData>()
    internal val markers = mutableStateMapOf<String, MarkerData>()
    internal var pathClickListener: ((id: String, x: Double, y: Double) -> Unit)? = null
    internal val tiles = TileCache()

    private val motion = MutatorMutex()

    /** Above zero while a gesture, a fling or an animation moves the map. */
    internal var movingCount by mutableIntStateOf(0)

    /** The frame clock of the composition showing the map, which animations run on; null while none does. */
    internal var frameClock: MonotonicFrameClock? = null

    /**
     * For [Fit], the scale at which the whole map fits in the viewport: 0 until the viewport is
     * known.
     */
    internal val minimumScale: Double
        get() = when (val mode = minimumScaleMode) {
            Fit -> minOf(viewport.width.toDouble() / fullWidth, viewport.height.toDouble() / fullHeight)
            is Forced -> mode.scale.toDouble()
        }

    internal var currentScale: Double
        get() = clampScale(if (requestedScale.isNaN()) minimumScale else requestedScale)
        private set(value) {
            requestedScale = clampScale(value)
        }

    internal fun clampScale(scale: Double): Double = scale.coerceIn(minimumScale, max(minimumScale, maximumScale))

    internal fun addTileLayer(provider: TileStreamProvider): String {
        val id = "layer-${layersAdded++}"
        layers += Layer(id, provider)
        return id
    }

    internal fun removeTileLayer(id: String) {
        layers.removeAll { it.id == id }
        tiles.removeLayer(id)
    }

    /**
     * Runs [block], which moves the map, once the motion running now (an animation, a fling or a
     * wheel zoom) has been stopped; a later call stops this one in turn.
     */
    internal suspend fun move(block: suspend () -> Unit) {
        motion.mutate {
            movingCount++
            try {
                block()
            } finally {
                movingCount--
            }
        }
    }

    internal fun setView(x: Double, y: Double, scale: Double) {
        currentScale = scale
        centerX = x.coerceIn(0.0, 1.0)
        centerY = y.coerceIn(0.0, 1.0)
    }

    /**
     * One step of a gesture around the viewport point [at]: the map point that was at `at - pan`
     * ends up at [at], the scale is multiplied by [zoom] and the map turns by [turn] degrees (when
     * rotation is enabled).
     */
    internal fun transform(at: Offset, pan: Offset, zoom: Double, turn: Float) {
        val (x, y) = toMap(at - pan)
        if (rotationEnabled) {
            rotation = (rotation + turn) % 360f
        }
        val scale = clampScale(currentScale * zoom)
        val (newX, newY) = centerFor(x, y, at, scale)
        setView(newX, newY, scale)
    }

    /**
     * The centre that puts map point ([x], [y]) at viewport point [at] at [scale]. Before layout
     * (no viewport, and for [Fit] a zero scale) that is the point itself.
     */
    internal fun centerFor(x: Double, y: Double, at: Offset, scale: Double): Pair<Double, Double> {
        if (scale <= 0.0) return Pair(x, y)
        val fromCenter = rotate(at - viewportCenter, -rotation)
        return Pair(x - fromCenter.x / (fullWidth * scale), y - fromCenter.y / (fullHeight * scale))
    }

    private val viewportCenter: Offset
        get() = Offset(viewport.width / 2f, viewport.height / 2f)

    /** Where map point ([x], [y]) is in the viewport before the rotation is applied around its centre. */
    internal fun toUnrotated(x: Double, y: Double): Offset {
        val scale = currentScale
        return Offset(
            ((x - centerX) * fullWidth * scale + viewport.width / 2.0).toFloat(),
            ((y - centerY) * fullHeight * scale + viewport.height / 2.0).toFloat(),
        )
    }

    /** Where map point ([x], [y]) is in the viewport. */
    internal fun toScreen(x: Double, y: Double): Offset =
        viewportCenter + rotate(toUnrotated(x, y) - viewportCenter, rotation)

    /** A viewport point turned back by the rotation, in the frame of [toUnrotated]. */
    internal fun unrotate(at: Offset): Offset = viewportCenter + rotate(at - viewportCenter, -rotation)

    /** The map point at viewport point [at]. */
    internal fun toMap(at: Offset): Pair<Double, Double> {
        val scale = currentScale
        val fromCenter = unrotate(at) - viewportCenter
        return Pair(centerX + fromCenter.x / (fullWidth * scale), centerY + fromCenter.y / (fullHeight * scale))
    }

    /**
     * The level drawn at [scale]: the coarsest one whose tiles are not enlarged (by more than the
     * rounding of gesture steps), or the deepest one when even that is.
     */
    internal fun levelFor(scale: Double): Int =
        (levelCount - 1 + ceil(log2(scale) - 1e-3).toInt()).coerceIn(0, levelCount - 1)

    /** How many pixels of the deepest level one pixel of [level] covers. */
    internal fun levelFactor(level: Int): Double = 2.0.pow(levelCount - 1 - level)

    /**
     * The tiles of the drawn level that meet the viewport widened by [padding] pixels on each
     * side (with a rotation, the box around the turned viewport); null before layout.
     */
    internal fun visibleTiles(padding: Int): TileRange? {
        val scale = currentScale
        if (viewport.width == 0 || viewport.height == 0 || scale <= 0.0) return null
        val level = levelFor(scale)
        val tileSpan = tileSize * levelFactor(level)
        val angle = Math.toRadians(rotation.toDouble())
        val cos = abs(cos(angle))
        val sin = abs(sin(angle))
        val halfWidth = ((cos * viewport.width + sin * viewport.height) / 2 + padding) / scale
        val halfHeight = ((sin * viewport.width + cos * viewport.height) / 2 + padding) / scale
        val columns = ceil(fullWidth / tileSpan).toInt()
        val rows = ceil(fullHeight / tileSpan).toInt()
        val x = centerX * fullWidth
        val y = centerY * fullHeight
        return TileRange(
            level = level,
            rows = floor((y - halfHeight) / tileSpan).toInt().coerceAtLeast(0)..floor((y + halfHeight) / tileSpan).toInt().coerceAtMost(rows - 1),
            cols = floor((x - halfWidth) / tileSpan).toInt().coerceAtLeast(0)..floor((x + halfWidth) / tileSpan).toInt().coerceAtMost(columns - 1),
        )
    }

    /** The tiles of every layer that MapUI should have decoded now. */
    internal fun wantedTiles(): Set<TileKey> {
        val range = visibleTiles(preloadingPadding) ?: return emptySet()
        return buildSet {
            for (layer in layers) for (row in range.rows) for (col in range.cols) {
                add(TileKey(layer.id, range.level, row, col))
            }
        }
    }

    private fun rotate(offset: Offset, degrees: Float): Offset {
        if (degrees == 0f) return offset
        val angle = Math.toRadians(degrees.toDouble())
        val cos = cos(angle).toFloat()
        val sin = sin(angle).toFloat()
        return Offset(offset.x * cos - offset.y * sin, offset.x * sin + offset.y * cos)
    }

    private companion object {
        const val DEFAULT_MAX_SCALE = 2.0
    }
}

internal class Layer(val id: String, val provider: TileStreamProvider)

internal data class TileKey(val layerId: String, val level: Int, val row: Int, val col: Int)

internal data class TileRange(val level: Int, val rows: IntRange, val cols: IntRange)

internal class PathData(
    val points: List<Pair<Double, Double>>,
    val width: Dp,
    val color: Color,
    val clickable: Boolean,
    val zIndex: Float,
)

/** [relativeOffset] moves the content by that share of its own size (-0.5, -0.5 centres it on the point). */
internal class MarkerData(
    val x: Double,
    val y: Double,
    val relativeOffset: Offset,
    val zIndex: Float,
    val clickable: Boolean,
    val content: @Composable () -> Unit,
)

/**
 * The decoded tiles, the least recently drawn dropped past [MAX_TILES]. A null image is a tile
 * that could not be had; it is not asked for again while it stays here.
 */
internal class TileCache {
    class Entry(val image: ImageBitmap?, val loadedAt: Long)

    private val entries = object : LinkedHashMap<TileKey, Entry>(MAX_TILES, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<TileKey, Entry>) = size > MAX_TILES
    }

    /** Changes whenever a tile arrives or goes, so that drawing follows. */
    var version by mutableIntStateOf(0)
        private set

    @Synchronized
    operator fun get(key: TileKey): Entry? = entries[key]

    @Synchronized
    operator fun contains(key: TileKey): Boolean = entries.containsKey(key)

    @Synchronized
    fun put(key: TileKey, image: ImageBitmap?) {
        entries[key] = Entry(image, System.nanoTime())
        version++
    }

    @Synchronized
    fun removeLayer(layerId: String) {
        entries.keys.removeAll { it.layerId == layerId }
        version++
    }

    private companion object {
        const val MAX_TILES = 300
    }
}
