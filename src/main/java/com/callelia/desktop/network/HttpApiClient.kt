/*
 * Holds one CIO client with the timeout plugin installed, built on first use and never closed
 * here.
 */
package com.callelia.desktop.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout

/** The HTTP client the uploads share; requests set their own time limits ([HttpTimeout]). */
object HttpApiClient {
    /**
     * lazy is synchronized by default, so concurrent first uses still build a single client.
     */
    val clientProvider: HttpClient by lazy {
        HttpClient(CIO) {
            install(HttpTimeout)
        }
    }
}
