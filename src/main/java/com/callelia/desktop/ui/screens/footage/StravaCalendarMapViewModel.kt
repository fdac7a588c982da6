package com.callelia.desktop.ui.screens.footage

import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.callelia.desktop.Colors
import com.callelia.desktop.models.GeoPoint
import com.callelia.desktop.models.settings.MapStyle
import com.callelia.desktop.ui.controls.mapcompose.MapScrollZoomController
import com.callelia.desktop.ui.screens.create_video.view_models.doProjection
import com.callelia.desktop.ui.screens.create_video.view_models.normalize
import com.callelia.desktop.utils.TileStreamProviderFactory
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ovh.plrapps.mapcompose.api.addLayer
import ovh.plrapps.mapcompose.api.addMarker
import ovh.plrapps.mapcompose.api.addPath
import ovh.plrapps.mapcompose.api.centroidX
import ovh.plrapps.mapcompose.api.centroidY
import ovh.plrapps.mapcompose.api.disableFlingPan
import ovh.plrapps.mapcompose.api.disableFlingZoom
import ovh.plrapps.mapcompose.api.maxScale
import ovh.plrapps.mapcompose.api.minScale
import ovh.plrapps.mapcompose.api.onPathClick
import ovh.plrapps.mapcompose.api.removeAllPaths
import ovh.plrapps.mapcompose.api.removeLayer
import ovh.plrapps.mapcompose.api.removeMarker
import ovh.plrapps.mapcompose.api.removePath
import ovh.plrapps.mapcompose.api.scale
import ovh.plrapps.mapcompose.api.scrollTo
import ovh.plrapps.mapcompose.api.setPreloadingPadding
import ovh.plrapps.mapcompose.core.TileStreamProvider
import ovh.plrapps.mapcompose.ui.layout.Fit
import ovh.plrapps.mapcompose.ui.state.MapState

/**
 * Owns one MapState and redraws it from the cached route and segments. onSegmentClicked receives
 * the list index of a clicked segment path.
 */
class StravaCalendarMapViewModel(
    private val onSegmentClicked: (Int) -> Unit,
) {

    private val maxLevel = 19
    private val tileSize = 256
    /**
     * 256 × 2^19 = 134,217,728 px per side. This still fits in an Int, but raising maxLevel past
     * 22 would overflow it.
     */
    private val mapSize = tileSize * (2.0.pow(maxLevel)).toInt()
    private val tileStreamProvider = TileStreamProviderFactory()
    private val viewModelScope = CoroutineScope(Dispatchers.Main)

    // Empty while no tile layer is present. `clearMap()` resets it so
    // `ensureTileLayer()` rebuilds the layer next time route data arrives.
    private var tileLayerId: String = ""
    /**
     * Remembered so that a tile layer created later uses the last chosen style.
     */
    private var currentMapStyle = MapStyle.OUTDOORS

    // Cached so toggling map style or selection can rebuild paths / refit
    // without losing the underlying data.
    private var lastFullRoute: List<GeoPoint> = emptyList()
    private var lastSegments: List<StravaCalendarVideoSegment> = emptyList()
    private var lastColorScheme: SegmentColorScheme = SegmentColorScheme.BLACK_GRAY

    private var drawJob: Job? = null
    private var fitJob: Job? = null
    private var overlayJob: Job? = null
    private val incidentMarkerIds = mutableListOf<String>()

    // Tracks whether the user has zoomed the map (mouse wheel, +/- buttons
    // or zoomAt) since the last auto-fit. When true,
    // `refitToRoute(force = false)` no-ops so the user's framing isn't
    // clobbered. `refitToRoute(force = true)` bypasses this.
    private var userHasInteracted = false

    val state = MapState(
        maxLevel + 1,
        mapSize,
        mapSize,
    ) {
        minimumScaleMode(Fit)
        // Caps every zoom path, including the auto-fit, at this scale.
        maxScale(MAX_USER_SCALE)
        scale(1.0)
    }.apply {
        setPreloadingPadding(100)
        // Pans and zooms stop when input stops, without momentum.
        disableFlingPan()
        disableFlingZoom()

        // Recovers the index from the path id, so "segment-3" gives 3. Ids without a numeric
        // suffix, such as "activity-route", give null and are ignored.
        onPathClick { id, _, _ ->
            id.removePrefix(SEGMENT_PATH_PREFIX)
                .toIntOrNull()
                ?.let(onSegmentClicked)
        }
    }

    /**
     * Shared scroll-wheel-zoom controller.
     */
    private val scrollZoom: MapScrollZoomController = MapScrollZoomController(
        state = state,
        mapSize = mapSize,
        scope = viewModelScope,
    )

    fun setActivityRoute(
        fullRoute: List<GeoPoint>,
        segments: List<StravaCalendarVideoSegment>,
        selectedIndex: Int,
        fitRoute: Boolean,
        colorScheme: SegmentColorScheme,
    ) {
        lastFullRoute = fullRoute
        lastSegments = segments
        lastColorScheme = colorScheme
        // If there are no segments, no segment card is shown — so the
        // auto-fit uses the full available viewport regardless of
        // `selectedIndex`.
        val cardVisible = segments.isNotEmpty()

        // A path needs at least two points. A shorter route clears the paths, the markers and the
        // tile layer.
        if (fullRoute.size >= MIN_PATH_POINTS) {
            ensureTileLayer()
            drawRoute(selectedIndex)
            if (fitRoute) {
                // Cleared before fitting so that a later refitToRoute(force = false) is honoured
                // again.
                userHasInteracted = false
                fitJob?.cancel()
                // Cancelling the previous fit means only the newest fit animation moves the
                // camera.
                fitJob = viewModelScope.launch {
                    fitRoute(fullRoute, cardVisible = cardVisible)
                }
            }
        } else {
            clearMap()
        }
    }

    /**
     * Re-fit the camera to the current route, respecting whether the
     * segment card is visible at the bottom of the map.
     *
     * When [force] is `false`, this is a no-op if the user has zoomed
     * since the last fit — preserving manual camera framing. When [force]
     * is `true`, user-interaction tracking is reset and the camera is
     * always re-framed.
     */
    fun refitToRoute(force: Boolean) {
        if (!force && userHasInteracted) return
        // With fewer than two points there is no route to frame, and fitRoute would throw on an
        // empty list.
        if (lastFullRoute.size < MIN_PATH_POINTS) return
        val cardVisible = lastSegments.isNotEmpty()
        userHasInteracted = false
        fitJob?.cancel()
        fitJob = viewModelScope.launch {
            fitRoute(lastFullRoute, cardVisible = cardVisible)
        }
    }

    private fun ensureTileLayer() {
        // The layer is added only once, so repeated route updates reuse the same tile layer.
        if (tileLayerId.isEmpty()) {
            tileLayerId = state.addLayer(makeHttpTileStreamProvider(currentMapStyle))
        }
    }

    private fun clearMap() {
        fitJob?.cancel()
        drawJob?.cancel()
        overlayJob?.cancel()

        // Launched as drawJob so that a drawRoute arriving next cancels this pending wipe.
        // Otherwise the wipe would erase the newly added paths and tile layer.
        drawJob = viewModelScope.launch {
            state.removeAllPaths()
            incidentMarkerIds.forEach(state::removeMarker)
            incidentMarkerIds.clear()
            if (tileLayerId.isNotEmpty()) {
                state.removeLayer(tileLayerId)
                tileLayerId = ""
            }
        }
    }

    /**
     * Replaces all incident markers with one marker per segment that has an
     * incident time and a marker point.
     */
    fun setIncidentMarkers(
        segments: List<StravaCalendarVideoSegment>,
        markerContent: @Composable () -> Unit,
    ) {
        viewModelScope.launch {
            incidentMarkerIds.forEach(state::removeMarker)
            incidentMarkerIds.clear()

            segments.forEachIndexed { index, segment ->
                if (segment.video.metadata.incidentMarkTime != null) {
                    // Segments with an incident time but no marker point get no marker.
                    val point = segment.markerPoint ?: return@forEachIndexed
                    val (x, y) = toMapPoint(point)
                    val markerId = "$INCIDENT_MARKER_PREFIX$index"

                    // Recorded so the next call or clearMap can remove exactly these ids.
                    incidentMarkerIds += markerId
                    state.addMarker(
                        markerId,
                        x,
                        y,
                        Offset(-0.5f, -0.5f),
                        zIndex = Float.MAX_VALUE,
                        clickable = false,
                    ) {
                        markerContent()
                    }
                }
            }
        }
    }

    /**
     * When the segments and colour scheme are unchanged, swaps only the
     * `selected-segment` overlay path; leaves the underlying
     * `activity-route` polyline AND the per-segment paths untouched.
     * Otherwise rebuilds every path.
     */
    fun updateSelectedSegment(
        segments: List<StravaCalendarVideoSegment>,
        selectedIndex: Int,
        colorScheme: SegmentColorScheme,
    ) {
        // List equality compares elements, so an equal but newly built list still takes the cheap
        // path.
        if (
            segments == lastSegments &&
            colorScheme == lastColorScheme
        ) {
            swapSelectedSegmentOverlay(selectedIndex)
        } else {
            // Actual video-data change — do the full rebuild.
            lastSegments = segments
            lastColorScheme = colorScheme
            drawRoute(selectedIndex)
        }
    }

    /**
     * Replaces the red `selected-segment` overlay with a fresh path for the
     * newly-selected segment. Equivalent to what [drawRoute] would do but
     * with a much smaller scope.
     */
    private fun swapSelectedSegmentOverlay(selectedIndex: Int) {
        // Cancelling keeps a rapid run of selections from leaving an older overlay drawn over the
        // latest one.
        overlayJob?.cancel()
        overlayJob = viewModelScope.launch {
            state.removePath(SELECTED_SEGMENT_PATH_ID)

            val selectedSegment = lastSegments.getOrNull(selectedIndex)
                ?.takeIf { it.hasRoute() }
                ?: return@launch

            state.addPath(
                id = SELECTED_SEGMENT_PATH_ID,
                width = SELECTED_SEGMENT_WIDTH_DP.dp,
                color = Colors.CalleliaRed,
                clickable = false,
                zIndex = Float.MAX_VALUE,
            ) {
                addPoints(selectedSegment.route.map(::toMapPoint))
            }
        }
    }

    fun zoomIn() {
        userHasInteracted = true
        zoomBy(ZOOM_IN_MULTIPLIER)
    }

    fun zoomOut() {
        userHasInteracted = true
        zoomBy(ZOOM_OUT_MULTIPLIER)
    }

    fun zoomByScrollDelta(
        delta: Float,
        cursorPx: Float? = null,
        cursorPy: Float? = null,
    ) {
        userHasInteracted = true
        scrollZoom.zoomByScrollDelta(
            delta = delta,
            cursorPx = cursorPx,
            cursorPy = cursorPy,
        )
    }

    fun updateMapStyle(style: MapStyle) {
        currentMapStyle = style

        // With no layer present, the style is only stored; ensureTileLayer picks it up when a
        // route next arrives.
        if (tileLayerId.isEmpty()) {
            return
        }

        // The old layer is removed before the replacement is added, so only one tile layer exists
        // at a time.
        viewModelScope.launch {
            state.removeLayer(tileLayerId)
            tileLayerId = state.addLayer(makeHttpTileStreamProvider(style))
        }
    }

    private fun drawRoute(selectedIndex: Int) {
        // Cancel any in-flight draw, then rebuild on this view model's
        // scope (Dispatchers.Main) so one rebuild's removeAllPaths runs
        // fully before the next rebuild's addPath calls.
        drawJob?.cancel()

        drawJob = viewModelScope.launch {
            // Blanket-wipe rather than per-id removals: IDs like "segment-N"
            // only refill 0..N, so the stale higher ids from a longer
            // previous route would otherwise pile up invisibly.
            state.removeAllPaths()

            // Rechecked because drawRoute is also reached from updateSelectedSegment, which does
            // not look at the route length.
            if (lastFullRoute.size >= MIN_PATH_POINTS) {
                state.addPath(
                    id = "activity-route",
                    width = 4.dp,
                    color = Color.Black.copy(alpha = ACTIVITY_ROUTE_ALPHA),
                    zIndex = 900f,
                ) {
                    addPoints(lastFullRoute.map(::toMapPoint))
                }
            }

            lastSegments.forEachIndexed { index, segment ->
                if (segment.hasRoute()) {
                    // This id format is parsed back by onPathClick, so both must keep using
                    // SEGMENT_PATH_PREFIX.
                    val pathId = SEGMENT_PATH_PREFIX + index
                    state.addPath(
                        id = pathId,
                        width = SEGMENT_WIDTH_DP.dp,
                        color = segmentColor(
                            index = index,
                            total = lastSegments.size,
                            scheme = lastColorScheme,
                        ),
                        clickable = true,
                        zIndex = SEGMENT_BASE_Z_INDEX + index,
                    ) {
                        addPoints(segment.route.map(::toMapPoint))
                    }
                }
            }

            val selectedSegment = lastSegments.getOrNull(selectedIndex)
                ?.takeIf { it.hasRoute() }
                ?: return@launch

            state.addPath(
                id = SELECTED_SEGMENT_PATH_ID,
                width = SELECTED_SEGMENT_WIDTH_DP.dp,
                color = Colors.CalleliaRed,
                clickable = false,
                zIndex = Float.MAX_VALUE,
            ) {
                addPoints(selectedSegment.route.map(::toMapPoint))
            }
        }
    }

    private fun zoomBy(multiplier: Double) {
        viewModelScope.launch {
            state.scrollTo(
                state.centroidX,
                state.centroidY,
                (state.scale * multiplier).coerceIn(state.minScale, state.maxScale),
                animationSpec = tween(150),
            )
        }
    }

    /**
     * Zoom by [multiplier] while scrolling to [centroid] (first = x,
     * second = y in map coordinates).
     */
    fun zoomAt(
        centroid: Pair<Double, Double>,
        multiplier: Double,
    ) {
        userHasInteracted = true
        viewModelScope.launch {
            state.scrollTo(
                centroid.first,
                centroid.second,
                (state.scale * multiplier).coerceIn(state.minScale, state.maxScale),
                animationSpec = tween(80),
            )
        }
    }

    /**
     * @param cardVisible When true, scales [FIT_PADDING_FRACTION] by
     *   [CARD_VISIBLE_FIT_FACTOR] so the route fits within the viewport
     *   minus the bottom segment-card strip.
     */
    private suspend fun fitRoute(route: List<GeoPoint>, cardVisible: Boolean) {
        // minOf and maxOf throw on an empty list. Every caller first checks MIN_PATH_POINTS.
        val points = route.map(::toMapPoint)
        val minX = points.minOf { it.first }
        val maxX = points.maxOf { it.first }
        val minY = points.minOf { it.second }
        val maxY = points.maxOf { it.second }

        // Keeps a single-point or zero-width route from dividing by zero. The resulting huge scale
        // is then clamped to maxScale.
        val spanX = (maxX - minX).coerceAtLeast(MIN_ROUTE_SPAN)
        val spanY = (maxY - minY).coerceAtLeast(MIN_ROUTE_SPAN)
        val effectiveFitFraction =
            if (cardVisible) FIT_PADDING_FRACTION * CARD_VISIBLE_FIT_FACTOR else FIT_PADDING_FRACTION
        // Shift the route up when the card is visible so it doesn't sit
        // behind the bottom card strip: the centroid is placed 0.35 of the
        // viewport height from the top instead of at the centre.
        val screenOffsetY = if (cardVisible) CARD_VISIBLE_OFFSET_Y else -0.5f
        // Map coordinates are normalized to 0..1, so a span of s needs 1/s times the fit scale.
        // For example, minScale 0.005, span 0.002 and fraction 0.86 give 2.15. With the card
        // visible the fraction is 0.602, giving about 1.5.
        val targetScale = (state.minScale * effectiveFitFraction / maxOf(spanX, spanY))
            .coerceIn(state.minScale, state.maxScale)
        state.scrollTo(
            x = (minX + maxX) / 2.0,
            y = (minY + maxY) / 2.0,
            destScale = targetScale,
            animationSpec = tween(350),
            screenOffset = Offset(-0.5f, screenOffsetY),
        )
    }

    /**
     * Per-segment colour: the two-colour schemes alternate by index, the
     * Rainbow scheme cycles through [ROYGBIV].
     */
    private fun segmentColor(
        index: Int,
        total: Int,
        scheme: SegmentColorScheme,
    ): Color = when (scheme) {
        // Even indices get the first colour and odd indices the second, so adjacent segments
        // always differ.
        SegmentColorScheme.BLACK_GRAY ->
            if (index % 2 == 0) Color.Black.copy(alpha = SEGMENT_ALPHA) else GRAY.copy(alpha = SEGMENT_ALPHA)
        SegmentColorScheme.UPRIDE_YELLOW_GRAY ->
            if (index % 2 == 0) Colors.Yellow.copy(alpha = SEGMENT_ALPHA) else GRAY.copy(alpha = SEGMENT_ALPHA)
        SegmentColorScheme.RAINBOW ->
            rainbowColor(index, total).copy(alpha = SEGMENT_ALPHA)
    }

    /**
     * Stable ROYGBIV cycle: index 0 = red, then cycles R, O, Y, G, B, I, V
     * and repeats. The same `index` always returns the same colour
     * regardless of segment count.
     *
     * [total] is ignored.
     */
    private fun rainbowColor(index: Int, @Suppress("UNUSED_PARAMETER") total: Int): Color {
        // Adding size before the second modulo keeps negative indices in range. For example, -1
        // gives ((-1 % 7) + 7) % 7 = 6, which is violet.
        val safeIndex = ((index % ROYGBIV.size) + ROYGBIV.size) % ROYGBIV.size
        return ROYGBIV[safeIndex]
    }

    private fun toMapPoint(point: GeoPoint): Pair<Double, Double> {
        val (projectedX, projectedY) = doProjection(
            latitude = point.latitude,
            longitude = point.longitude,
        )

        // The bounds are the Web Mercator extent in metres. The Y bounds are passed reversed so
        // that northern latitudes land near 0, the top of the map.
        return Pair(
            normalize(projectedX, -20037508.342789248, 20037508.342789248),
            normalize(projectedY, 20037508.342789248, -20037508.342789248),
        )
    }

    private fun makeHttpTileStreamProvider(style: MapStyle): TileStreamProvider =
        tileStreamProvider.createHttpTileStreamProvider(style)

    companion object {
        private const val SEGMENT_PATH_PREFIX = "segment-"
        private const val SELECTED_SEGMENT_PATH_ID = "selected-segment"
        private const val INCIDENT_MARKER_PREFIX = "incident-"
        private const val MIN_PATH_POINTS = 2
        // The longer route span fills 86% of the viewport side; with the card visible this becomes
        // 0.86 × 0.7 = 0.602.
        private const val FIT_PADDING_FRACTION = 0.86
        // In normalized map units, so this is 0.01% of the map width.
        private const val MIN_ROUTE_SPAN = 0.0001
        private const val MAX_USER_SCALE = 4.0
        // 1.25 × 0.80 = 1.0, so one zoom in followed by one zoom out returns to the starting scale
        // unless a clamp intervened.
        private const val ZOOM_IN_MULTIPLIER = 1.25
        private const val ZOOM_OUT_MULTIPLIER = 0.80
        private const val SEGMENT_ALPHA = 1f
        private const val ACTIVITY_ROUTE_ALPHA = 0.6f
        // Full ROYGBIV cycle (7 hues) so the rainbow keeps cycling for any
        // number of segments; a segment's colour depends only on its
        // position, not on the total segment count.
        private val ROYGBIV = listOf(
            Color(0xFFFF0000), // R — red
            Color(0xFFFF7F00), // O — orange
            Color(0xFFFFFF00), // Y — yellow
            Color(0xFF00FF00), // G — green
            Color(0xFF0000FF), // B — blue
            Color(0xFF4B0082), // I — indigo
            Color(0xFF9400D3), // V — violet
        )
        private const val SEGMENT_WIDTH_DP = 7
        private const val SELECTED_SEGMENT_WIDTH_DP = 12
        private const val SEGMENT_BASE_Z_INDEX = 1000f
        // Auto-fit factor applied on top of FIT_PADDING_FRACTION when the
        // segment card sits at the bottom of the map, so the route fits in
        // the upper part of the viewport rather than behind the card strip.
        private const val CARD_VISIBLE_FIT_FACTOR = 0.7
        // Vertical screen offset used when the card is visible — the
        // centroid is anchored above centre so the route lands in the upper
        // portion of the map, clear of the bottom card strip.
        private const val CARD_VISIBLE_OFFSET_Y = -0.35f
        private val GRAY = Color(0xFF8A8C91)
    }
}
