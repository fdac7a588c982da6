/*
 * A test helper that points every sign-in, Strava API and connectivity address at one local
 * StandInServer and swaps the browser hook. It saves the old property values and the old browser
 * function first, then installs the new ones and runs the block. Afterwards it restores everything
 * and stops the server, even when the block throws.
 */
package com.callelia.desktop

import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.network.NetworkManager
import com.callelia.desktop.network.repository.StravaRepository
import com.callelia.standin.SignInAccount
import com.callelia.standin.StandInServer
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/**
 * Runs [block] with every sign-in address, Strava's API and the internet check pointing at a fresh
 * stand-in for [account] that has the rides [stravaActivities], and with the browser replaced by
 * [browser] (by default a client that follows the authorize address and its redirects, as a
 * user's browser would, handing each final page to [pages]). [block] gets the server and its
 * address.
 */
fun withSignInServer(
    account: SignInAccount,
    tokenLifetimeSeconds: Long = 3600,
    stravaActivities: List<File> = emptyList(),
    pages: LinkedBlockingQueue<HttpResponse<String>> = LinkedBlockingQueue(),
    browser: (String) -> Unit = { url ->
        val following = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        thread { pages.put(following.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())) }
    },
    block: (StandInServer, String) -> Unit,
) {
    // A free port picked by the system; the probe socket is closed before the server binds it.
    val port = ServerSocket(0).use { it.localPort }
    val base = "http://127.0.0.1:$port"
    // Each call gets its own temporary folder for the server's store, so runs don't share state.
    val store = Files.createTempDirectory("standin").toFile()
    val server = StandInServer(port, store, account = account, tokenLifetimeSeconds = tokenLifetimeSeconds, stravaActivities = stravaActivities).start()
    // All addresses share one base, so a single server answers every client.
    val addresses = mapOf(
        AuthManager.STRAVA_AUTHORIZE_URL_PROPERTY to "$base/oauth/authorize",
        AuthManager.STRAVA_TOKEN_URL_PROPERTY to "$base/oauth/token",
        AuthManager.STRAVA_ATHLETE_URL_PROPERTY to "$base/api/v3/athlete",
        AuthManager.STRAVA_DEAUTHORIZE_URL_PROPERTY to "$base/oauth/deauthorize",
        AuthManager.GOOGLE_AUTHORIZE_URL_PROPERTY to "$base/o/oauth2/v2/auth",
        AuthManager.GOOGLE_TOKEN_URL_PROPERTY to "$base/token",
        AuthManager.GOOGLE_USERINFO_URL_PROPERTY to "$base/v1/userinfo",
        StravaRepository.ACTIVITIES_URL_PROPERTY to "$base/api/v3/athlete/activities",
        StravaRepository.ACTIVITY_URL_PROPERTY to "$base/api/v3/activities",
        NetworkManager.INTERNET_CHECK_URL_PROPERTY to "$base/generate_204",
    )
    // Captured before any change. A null value means the property was unset, and it is cleared
    // again afterwards.
    val before = addresses.keys.associateWith { System.getProperty(it) }
    val openBrowser = AuthManager.openBrowser
    addresses.forEach { (property, address) -> System.setProperty(property, address) }
    // Sign-in now calls this function. By default it fetches the address on a new thread, so the
    // final page arrives in pages while the test waits on the queue.
    AuthManager.openBrowser = browser
    try {
        block(server, base)
    } finally {
        // Restored before the properties, with the server stopped last, so nothing still points at
        // it once it is down.
        AuthManager.openBrowser = openBrowser
        before.forEach { (property, value) -> if (value == null) System.clearProperty(property) else System.setProperty(property, value) }
        server.stop()
    }
}
