/*
 * Builds map tile addresses for a style. The system property is read on each call, so an override
 * set while the app runs takes effect on the next tile.
 */
package com.callelia.desktop.models.settings

import kotlinx.serialization.Serializable

/**
 * Styles of the map tiles; serialized by name in the settings. Each takes its tiles from the
 * address template in its system property ([tileUrlProperty]), `{z}`, `{x}` and `{y}` standing
 * for the level and the tile's column and row, or else from [defaultTileUrl].
 */
@Serializable
enum class MapStyle(val title: String, private val defaultTileUrl: String) {
    OUTDOORS("Outdoors", "https://tile.openstreetmap.org/{z}/{x}/{y}.png"),
    ;

    /**
     * For OUTDOORS this is "callelia.tiles.outdoors.url".
     */
    val tileUrlProperty: String
        get() = "callelia.tiles.${name.lowercase()}.url"

    /**
     * The placeholders are replaced as plain text. With the default template, z 12, x 2048 and y
     * 1361 give ".../12/2048/1361.png".
     */
    fun tileUrl(z: Int, x: Int, y: Int): String =
        System.getProperty(tileUrlProperty, defaultTileUrl)
            .replace("{z}", z.toString())
            .replace("{x}", x.toString())
            .replace("{y}", y.toString())
}
