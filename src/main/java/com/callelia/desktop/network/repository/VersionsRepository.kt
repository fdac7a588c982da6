/*
 * Fetches the app's latest release and the firmware manifest over HTTP with Ktor. Each address
 * comes from a system property, with a built-in default when the property is unset. getAppVersion
 * turns its response straight into a ServerResult. The firmware side works in two steps:
 * fetchFirmwareVersionsRaw returns the untouched status, body, content type and elapsed time, and
 * getFirmwareVersions decodes that into a ServerResult. Every call builds and closes its own CIO
 * client, so calls share no connection state. A thrown exception becomes an Error with code -1,
 * while an HTTP failure keeps its status and body.
 */
package com.callelia.desktop.network.repository

import com.callelia.desktop.managers.AppVersionInfo
import com.callelia.desktop.models.device.DeviceFirmwareVersion
import com.callelia.desktop.network.core.ServerResult
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** The maker's version server. */
class VersionsRepository {
    companion object {
        /** The system property that names the app-version address. */
        const val APP_VERSIONS_URL_PROPERTY = "callelia.app.versions.url"
        private const val DEFAULT_APP_VERSIONS_URL = "https://updates.example/app/versions"

        /** The system property that names the address of the firmware manifest. */
        const val FIRMWARE_VERSIONS_URL_PROPERTY = "callelia.firmware.versions.url"
        private const val DEFAULT_FIRMWARE_VERSIONS_URL = "https://firmware.example/firmware/versions"
    }

    /** The latest app release; any failure, of the connection or of the answer, comes back as an [ServerResult.Error]. */
    suspend fun getAppVersion(): ServerResult<AppVersionInfo> {
        // System.getProperty falls back to the default only when the property is unset, so
        // starting the JVM with -D and this name points the request elsewhere without a code
        // change.
        val url = System.getProperty(APP_VERSIONS_URL_PROPERTY, DEFAULT_APP_VERSIONS_URL)
        return try {
            // use closes the client when the block ends, including when get or bodyAsText throws.
            // Each call therefore pays for a fresh client but leaves none open.
            HttpClient(CIO).use { client ->
                val response = client.get(url)
                // The body is read before the status is checked so that a failed answer's text can
                // be carried in the Error.
                val body = response.bodyAsText()
                if (response.status.isSuccess()) {
                    // ignoreUnknownKeys lets the answer carry extra fields without breaking
                    // decoding. Malformed JSON or a missing required field still throws, and the
                    // catch below turns that into an Error with code -1.
                    val json = Json { ignoreUnknownKeys = true }
                    ServerResult.Success(json.decodeFromString(AppVersionInfo.serializer(), body))
                } else {
                    ServerResult.Error(response.status.value, body)
                }
            }
        } catch (e: Exception) {
            // -1 marks a failure that has no HTTP status. The message is the exception's simple
            // class name and its message, for example "SocketTimeoutException: ..." when the
            // request timed out.
            ServerResult.Error(-1, "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * The firmware manifest, keyed by [com.callelia.desktop.models.device.DeviceType] name; a
     * failed request, an HTTP error or an answer that does not decode comes back as an [ServerResult.Error].
     */
    suspend fun getFirmwareVersions(): ServerResult<HashMap<String, DeviceFirmwareVersion>> =
        when (val raw = fetchFirmwareVersionsRaw()) {
            is FirmwareRawResult.Failure -> ServerResult.Error(-1, "${raw.throwable.javaClass.simpleName}: ${raw.throwable.message}")
            is FirmwareRawResult.Http -> if (raw.status in 200..299) {
                // Only decoding is guarded here, because the raw fetch has already turned request
                // exceptions into Failure. A SerializationException keeps the real status, so a
                // 200 whose body is not the expected map comes back as Error(200, ...).
                try {
                    val json = Json { ignoreUnknownKeys = true }
                    ServerResult.Success(json.decodeFromString<HashMap<String, DeviceFirmwareVersion>>(raw.body))
                } catch (e: SerializationException) {
                    ServerResult.Error(raw.status, "${e.javaClass.simpleName}: ${e.message}")
                }
            } else {
                ServerResult.Error(raw.status, raw.body)
            }
        }

    /** One request for the firmware manifest, its answer as it came and how long it took. */
    suspend fun fetchFirmwareVersionsRaw(): FirmwareRawResult {
        val url = System.getProperty(FIRMWARE_VERSIONS_URL_PROPERTY, DEFAULT_FIRMWARE_VERSIONS_URL)
        // Timing starts before the client is built. The elapsed time therefore covers client
        // creation, the request and reading the body, or, on failure, the time until the
        // exception.
        val start = System.currentTimeMillis()
        return try {
            HttpClient(CIO).use { client ->
                val response = client.get(url)
                val body = response.bodyAsText()
                FirmwareRawResult.Http(response.status.value, body, response.headers[HttpHeaders.ContentType], System.currentTimeMillis() - start)
            }
        } catch (e: Exception) {
            FirmwareRawResult.Failure(e, System.currentTimeMillis() - start)
        }
    }
}
