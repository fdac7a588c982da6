/*
 * Builds a MapCompose MapState of MAX_LEVEL + 1 tile levels fed by an HTTP tile provider, and
 * keeps two items on it under fixed ids: the route path and the rider marker. GeoPoints go through
 * toMapPoint into the 0..1 coordinates MapState uses. setRoute replaces the path, while
 * updateCoordinates moves the marker and scrolls the map to it at the current zoom's scale.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.callelia.desktop.models.GeoPoint
import com.callelia.desktop.models.settings.MapStyle
import com.callelia.desktop.models.settings.MapZoom
import com.callelia.desktop.utils.TileStreamProviderFactory
import com.callelia.desktop.utils.extensions.toColorInt
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ovh.plrapps.mapcompose.api.addLayer
import ovh.plrapps.mapcompose.api.addMarker
import ovh.plrapps.mapcompose.api.addPath
import ovh.plrapps.mapcompose.api.disableFlingPan
import ovh.plrapps.mapcompose.api.disableFlingZoom
import ovh.plrapps.mapcompose.api.removePath
import ovh.plrapps.mapcompose.api.scrollTo
import ovh.plrapps.mapcompose.ui.layout.Fit
import ovh.plrapps.mapcompose.ui.state.MapState

/**
 * The overlay's mini-map: the activity's route, and a marker at the rider's position that the
 * map follows. The same model draws the editor's preview and the exported overlay.
 */
class MapViewModel(
    startPoint: GeoPoint? = null,
    mapStyle: MapStyle = MapStyle.OUTDOORS,
) {
    companion object {
        /** At scale 1 the map shows this tile level; MapZoom's levels scale around it. */
        internal const val MAX_LEVEL = 15
        internal const val TILE_SIZE = 256
        /**
         * 2^15 tiles of 256 px each, so the whole map is 8,388,608 px across at scale 1.
         */
        internal val MAP_SIZE = TILE_SIZE * 2.0.pow(MAX_LEVEL).toInt()
        /**
         * setRoute removes the path under this id before adding it again, so only one route is
         * ever drawn.
         */
        private const val ROUTE_PATH = "route"
        private const val RIDER_MARKER = "rider"

        /** Where a point falls on the map, both 0..1 from the top left. */
        fun toMapPoint(point: GeoPoint): Pair<Double, Double> {
            val (x, y) = doProjection(point.latitude, point.longitude)
            return normalize(x, MAP_X_0, -MAP_X_0) to normalize(y, -MAP_X_0, MAP_X_0)
        }
    }

    /**
     * updateCoordinates launches its marker and scroll work in this scope on the main dispatcher.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main)
    /**
     * Compose state, so a colour change recomposes the marker's Box, which reads it when drawn.
     */
    private var markerColor by mutableStateOf(Color.Red)
    /**
     * Read when the map is built and on every scroll; updateZoomLevel changes it without moving
     * the map.
     */
    private var zoom = MapZoom.NEIGHBORHOOD

    /**
     * Fit sets the lowest scale at which the whole map fits the view; a start point, when given,
     * is scrolled to before the first frame.
     */
    val state = MapState(MAX_LEVEL + 1, MAP_SIZE, MAP_SIZE, TILE_SIZE) {
        minimumScaleMode(Fit)
        scale(zoom.level.toDouble())
        startPoint?.let { toMapPoint(it) }?.let { (x, y) -> scroll(x, y) }
    }.apply {
        // Flings are off so that a drag or pinch stops where the gesture ends instead of coasting.
        disableFlingPan()
        disableFlingZoom()
        addLayer(TileStreamProviderFactory().createHttpTileStreamProvider(mapStyle))
    }

    init {
        startPoint?.let { placeMarker(it) }
    }

    fun updateMarkerColor(newColorHex: String) {
        markerColor = Color(newColorHex.toColorInt())
    }

    fun setRoute(fullRoute: List<GeoPoint>, color: Color) {
        state.removePath(ROUTE_PATH)
        // The old path is removed first, so a route of fewer than two points leaves none, since a
        // line needs two.
        if (fullRoute.size < 2) return
        state.addPath(ROUTE_PATH, width = 3.dp, color = color, clickable = false, zIndex = 0f) {
            addPoints(fullRoute.map { toMapPoint(it) })
        }
    }

    fun updateZoomLevel(zoom: MapZoom) {
        this.zoom = zoom
    }

    /** Moves the marker to [position] and the map with it; nothing happens without a position. */
    suspend fun updateCoordinatesAsync(position: GeoPoint?) {
        val point = position ?: return
        placeMarker(point)
        val (x, y) = toMapPoint(point)
        // Scrolling also sets the scale to the current zoom, so a zoom set by updateZoomLevel
        // takes effect on the next position.
        state.scrollTo(x, y, destScale = zoom.level.toDouble())
    }

    fun updateCoordinates(position: GeoPoint?) {
        // For callers outside a coroutine; each call launches its own update.
        viewModelScope.launch { updateCoordinatesAsync(position) }
    }

    private fun placeMarker(point: GeoPoint) {
        val (x, y) = toMapPoint(point)
        // The -0.5 offsets centre the 14 dp dot on the point instead of hanging it from its top
        // left corner.
        state.addMarker(RIDER_MARKER, x, y, relativeOffset = Offset(-0.5f, -0.5f), zIndex = 1f, clickable = false) {
            Box(modifier = Modifier.size(14.dp).background(markerColor, CircleShape).border(2.dp, Color.White, CircleShape))
        }
    }
}
