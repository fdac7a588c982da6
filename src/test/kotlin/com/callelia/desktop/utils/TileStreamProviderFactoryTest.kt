/*
 * Checks the HTTP tile provider for the outdoors style against a local server. The style's tile
 * URL is read from a system property, which the test points at the server and restores afterwards.
 * A first fetch must return a 256x256 image and also store it in the map temp folder under a
 * hashed URL name. Once the server is stopped, the cached tile still loads and uncached ones give
 * null.
 */
package com.callelia.desktop.utils

import com.callelia.desktop.models.settings.MapStyle
import com.callelia.desktop.utils.extensions.hash
import com.callelia.standin.StandInServer
import java.net.ServerSocket
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.io.buffered
import kotlinx.io.readByteArray
import ovh.plrapps.mapcompose.core.TileStreamProvider

class TileStreamProviderFactoryTest {
    /**
     * Reads the whole tile stream into bytes, or returns null when the provider has no tile.
     */
    private fun TileStreamProvider.tile(row: Int, col: Int, zoomLvl: Int): ByteArray? =
        runBlocking { getTileStream(row, col, zoomLvl) }?.buffered()?.use { it.readByteArray() }

    @Test
    fun `a tile is fetched from the tile server once, then read from the disk cache`() {
        // Opening and closing a socket on port 0 yields a free port for the server.
        val port = ServerSocket(0).use { it.localPort }
        val server = StandInServer(port, Files.createTempDirectory("standin").toFile()).start()
        val property = MapStyle.OUTDOORS.tileUrlProperty
        val address = System.getProperty(property)
        System.setProperty(property, "http://127.0.0.1:$port/tiles/{z}/{x}/{y}.png")
        try {
            val provider = TileStreamProviderFactory().createHttpTileStreamProvider(MapStyle.OUTDOORS)
            // The cache name is the hash of the filled-in URL, where {z}/{x}/{y} are zoom 4,
            // column 3 and row 5; the file is deleted so the first fetch has to reach the server.
            val cacheFile = FileUtils.getTempMapFolder().resolve("${"http://127.0.0.1:$port/tiles/4/3/5.png".hash}.png")
            cacheFile.delete()

            val fetched = provider.tile(row = 5, col = 3, zoomLvl = 4)!!
            val image = ImageIO.read(fetched.inputStream())
            assertEquals(256 to 256, image.width to image.height)
            assertContentEquals(fetched, cacheFile.readBytes())
            // Zoom 4 has 2^4 = 16 columns, numbered 0 to 15, so column 16 lies outside the level.
            assertNull(provider.tile(row = 0, col = 16, zoomLvl = 4), "a column past the level's edge has no tile")

            server.stop()
            assertContentEquals(fetched, provider.tile(row = 5, col = 3, zoomLvl = 4))
            assertNull(provider.tile(row = 6, col = 3, zoomLvl = 4), "with the server gone, only cached tiles are there")
        } finally {
            if (address == null) System.clearProperty(property) else System.setProperty(property, address)
            // Stopping again covers a test that failed before the earlier stop.
            server.stop()
        }
    }
}
