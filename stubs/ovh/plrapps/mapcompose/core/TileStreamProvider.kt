/*
 * Stand-in for the tiled map library ovh.plrapps.mapcompose, which no registry here serves.
 * The source of a layer's tiles: the map asks it for each tile it shows and decodes what it gets.
 */
package ovh.plrapps.mapcompose.core

import kotlinx.io.RawSource

/**
 * Gives the encoded image (PNG or JPEG) of one tile, or null when there is none. [row] and [col]
 * count tiles from the top left of level [zoomLvl], 0 being the coarsest level. The map calls it
 * off the UI thread, so it may block.
 */
fun interface TileStreamProvider {
    suspend fun getTileStream(row: Int, col: Int, zoomLvl: Int): RawSource?
}
