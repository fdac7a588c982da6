/*
 * Builds MapCompose tile providers that look for a tile in the disk cache first and fetch it only
 * when it is missing. Each cache file is named after the hash of the tile's URL and exists only
 * once fully written. All providers share one lazily made HTTP client.
 */
package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.LogLevel
import com.callelia.desktop.models.settings.MapStyle
import com.callelia.desktop.utils.extensions.hash
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CancellationException
import kotlinx.io.asSource
import ovh.plrapps.mapcompose.core.TileStreamProvider

/**
 * Makes the tile sources of the maps: the tiles of a [MapStyle], fetched over HTTP from the
 * style's address ([MapStyle.tileUrl]) and kept in [FileUtils.getTempMapFolder] under the hash of
 * their URL, so that each is fetched once.
 */
class TileStreamProviderFactory {
    fun createHttpTileStreamProvider(style: MapStyle): TileStreamProvider =
        TileStreamProvider { row, col, zoomLvl ->
            val url = style.tileUrl(z = zoomLvl, x = col, y = row)
            val cacheFile = FileUtils.getTempMapFolder().resolve("${url.hash}.png")
            // A null stream means no tile for this place. A failed fetch leaves no cache file, so
            // it is tried again the next time the tile is asked for.
            if (cacheFile.exists() || download(url, cacheFile)) cacheFile.inputStream().asSource() else null
        }

    /**
     * Fetches [url] into [file]: written beside it and moved over it at the end, so that a file
     * there is always a whole tile. False, and logged, when the server has no tile or can't be
     * reached.
     */
    private suspend fun download(url: String, file: File): Boolean = try {
        val response = client.get(url) { header(HttpHeaders.UserAgent, USER_AGENT) }
        if (response.status.isSuccess()) {
            val bytes = response.bodyAsBytes()
            // A uniquely named temporary file in the same folder, so two fetches of one tile don't
            // write into each other and the move stays on one volume.
            val partial = File.createTempFile(file.name, ".part", file.parentFile)
            partial.writeBytes(bytes)
            Files.move(partial.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            true
        } else {
            AppFileLogger.log("Tile $url: HTTP ${response.status.value}", LogLevel.WARN)
            false
        }
    } catch (e: CancellationException) {
        // Cancellation is passed on rather than logged as a failed tile.
        throw e
    } catch (e: Exception) {
        AppFileLogger.logException(e, "Tile $url failed to load")
        false
    }

    private companion object {
        const val USER_AGENT = "Chrome/120.0.0.0 Safari/537.36"

        /** One client for every map, keeping its connections to the tile server open between tiles. */
        val client by lazy { HttpClient(CIO) }
    }
}
