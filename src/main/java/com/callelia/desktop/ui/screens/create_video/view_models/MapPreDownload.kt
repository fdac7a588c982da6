/*
 * Works out which tiles of one zoom level lie under a square window around every route point and
 * requests each of them once. It uses MapViewModel's projection and constants, so the tiles match
 * the map the overlay draws, and reports progress after every tile.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.models.GeoPoint
import com.callelia.desktop.models.settings.MapStyle
import com.callelia.desktop.models.settings.MapZoom
import com.callelia.desktop.utils.TileStreamProviderFactory
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log2

/**
 * Fetches, before an export draws its overlays, the map tiles the overlay's [size]-pixel map will
 * show along the route, so that the drawing reads them from the disk cache.
 */
class MapPreDownload(
    private val size: Double,
    private val mapStyle: MapStyle = MapStyle.OUTDOORS,
) {
    constructor(size: Float, mapStyle: MapStyle = MapStyle.OUTDOORS) : this(size.toDouble(), mapStyle)

    /** Reports the share of tiles fetched, 0..1, ending with 1. */
    suspend fun preDownloadMap(route: List<GeoPoint>, zoom: MapZoom, onProgress: (Double) -> Unit) {
        val provider = TileStreamProviderFactory().createHttpTileStreamProvider(mapStyle)
        // The level whose tiles the map draws at this zoom's scale.
        val level = (MapViewModel.MAX_LEVEL + ceil(log2(zoom.level.toDouble())).toInt()).coerceIn(0, MapViewModel.MAX_LEVEL)
        // Tiles across the map at this level: a zoom scale of 0.25 gives level 15 - 2 = 13, so
        // 8192 tiles across, and any scale above 1 stays at level 15.
        val tilesAcross = 1 shl level
        // Half the overlay's width in normalised map units: the whole map is MAP_SIZE pixels at
        // scale 1, so at scale s a size-pixel view covers size / (MAP_SIZE * s) of it.
        val halfSpan = size / 2 / (MapViewModel.MAP_SIZE * zoom.level)
        val tiles = route.flatMap { point ->
            val (x, y) = MapViewModel.toMapPoint(point)
            // Tile indices are the normalised coordinates times tiles across, floored, for both
            // edges of the window; the filter then drops indices past the map's edges and distinct
            // removes tiles shared by neighbouring points.
            val columns = floor((x - halfSpan) * tilesAcross).toInt()..floor((x + halfSpan) * tilesAcross).toInt()
            val rows = floor((y - halfSpan) * tilesAcross).toInt()..floor((y + halfSpan) * tilesAcross).toInt()
            columns.flatMap { column -> rows.map { row -> row to column } }
        }.filter { (row, column) -> row in 0 until tilesAcross && column in 0 until tilesAcross }.distinct()
        tiles.forEachIndexed { index, (row, column) ->
            provider.getTileStream(row, column, level)?.close()
            onProgress((index + 1).toDouble() / tiles.size)
        }
        // With no tiles the loop never reports, so 1 is sent here to end the progress.
        if (tiles.isEmpty()) onProgress(1.0)
    }
}
