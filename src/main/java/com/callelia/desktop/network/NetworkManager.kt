/*
 * Checks whether the internet can be reached with one GET per call. The address is read from a
 * system property on each call, so the check can be pointed elsewhere.
 */
package com.callelia.desktop.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.http.isSuccess

/** Whether the internet can be reached, asked of a well-known address that answers with no content. */
object NetworkManager {
    /** The system property that names the address the check asks. */
    const val INTERNET_CHECK_URL_PROPERTY = "callelia.internet.check.url"
    private const val DEFAULT_INTERNET_CHECK_URL = "https://clients3.google.com/generate_204"

    /** True when the check address answers with a success; false when it can't be reached or refuses. */
    suspend fun checkInternetConnection(): Boolean {
        val url = System.getProperty(INTERNET_CHECK_URL_PROPERTY, DEFAULT_INTERNET_CHECK_URL)
        return try {
            // A new client is opened and closed for each check. Any status from 200 to 299 counts
            // as reachable, so the expected 204 does, while a 4xx or 5xx answer does not.
            HttpClient(CIO).use { client -> client.get(url).status.isSuccess() }
        } catch (e: Exception) {
            // Any exception, such as a failed name lookup or a refused connection, is reported as
            // false.
            false
        }
    }
}
