/*
 * Runs three lookups through one private request helper. Each lookup builds a Ktor GET against an
 * address taken from a system property. request then runs it, reads the body and decodes it with a
 * lenient Json when the status is a success. Forward and reverse search decode a
 * GeoCodingResponse. The IP lookup decodes only a latitude and a longitude, and gives null when
 * either one is missing.
 */
package com.callelia.desktop.ui.screens.share.map_picker

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.LogLevel
import com.callelia.desktop.network.HttpApiClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Finds places for the map picker: by name ([searchForward]) and by point ([searchReverse]) from
 * a GeoJSON geocoder, and where an IP address is ([getLocationByIP]). Each address is a system
 * property (the `*_PROPERTY` constants), read when used; the defaults are the public services'.
 * A failed or refused request is logged and gives null.
 */
class GeoCodingService {
    /** An IP location answer: the point the address is placed at. */
    @Serializable
    private data class IpLocation(val latitude: Double? = null, val longitude: Double? = null)

    /**
     * ignoreUnknownKeys lets an answer carry fields that the models don't declare, instead of
     * failing to decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun searchForward(query: String): GeoCodingResponse? =
        request("search '$query'", GeoCodingResponse.serializer()) {
            HttpApiClient.clientProvider.get(System.getProperty(SEARCH_URL_PROPERTY, "https://photon.komoot.io/api/")) {
                parameter("q", query)
                // At most SEARCH_LIMIT (5) places come back per search.
                parameter("limit", SEARCH_LIMIT)
            }
        }

    suspend fun searchReverse(lat: Double, lng: Double): GeoCodingResponse? =
        request("reverse $lat,$lng", GeoCodingResponse.serializer()) {
            HttpApiClient.clientProvider.get(System.getProperty(REVERSE_URL_PROPERTY, "https://photon.komoot.io/reverse")) {
                // The service's parameter is named lon, while this method takes lng.
                parameter("lat", lat)
                parameter("lon", lng)
            }
        }

    /** The latitude and longitude [ip] is placed at; `{ip}` in the address stands for it. */
    suspend fun getLocationByIP(ip: String): Pair<Double, Double>? {
        // The IP is trimmed and then replaces every {ip} in the address. An address without {ip}
        // is used unchanged.
        val url = System.getProperty(IP_LOCATION_URL_PROPERTY, "https://ipapi.co/{ip}/json/").replace("{ip}", ip.trim())
        val location = request("location of $ip", IpLocation.serializer()) { HttpApiClient.clientProvider.get(url) } ?: return null
        val lat = location.latitude ?: return null
        val lng = location.longitude ?: return null
        return lat to lng
    }

    private suspend fun <T> request(what: String, serializer: KSerializer<T>, call: suspend () -> HttpResponse): T? =
        try {
            val response = call()
            // The body is read before the status check so that a refusal's text can be logged.
            val body = response.bodyAsText()
            if (response.status.isSuccess()) {
                json.decodeFromString(serializer, body)
            } else {
                AppFileLogger.log("GeoCodingService: $what refused: ${response.status} $body", LogLevel.WARN)
                null
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled caller stops instead of receiving null.
            throw e
        } catch (e: Exception) {
            AppFileLogger.logException(e, "GeoCodingService: $what failed")
            null
        }

    companion object {
        const val SEARCH_URL_PROPERTY = "callelia.geocoding.search.url"
        const val REVERSE_URL_PROPERTY = "callelia.geocoding.reverse.url"
        const val IP_LOCATION_URL_PROPERTY = "callelia.geolocation.url"
        private const val SEARCH_LIMIT = 5
    }
}
