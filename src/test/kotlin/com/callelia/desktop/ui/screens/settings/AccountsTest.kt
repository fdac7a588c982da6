/*
 * Runs Strava and YouTube sign-in, token refresh and sign-out end to end against a local server
 * from withSignInServer, through SettingsScreenViewModel and AuthManager. Two HTTP clients are
 * kept: one follows redirects and calls the athlete and userinfo addresses with a bearer token;
 * the other stops at each redirect so a test can read and alter the Location of the authorization
 * step. Each account gets random names so runs do not share server state. AuthManager and
 * SettingsManager are process-wide, so each test reaches a known state by its own sign-in or
 * sign-out.
 */
package com.callelia.desktop.ui.screens.settings

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.network.auth.AuthServer
import com.callelia.desktop.waitFor
import com.callelia.desktop.withSignInServer
import com.callelia.standin.SignInAccount
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest

class AccountsTest {
    private val following = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
    private val notFollowing = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()

    /**
     * Sends a GET and reads the body as text; the Authorization header is added only when bearer
     * is not null.
     */
    private fun get(client: HttpClient, url: String, bearer: String? = null): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI(url)).apply { bearer?.let { header("Authorization", "Bearer $it") } }.build()
        return client.send(request, HttpResponse.BodyHandlers.ofString())
    }

    /**
     * Random surname and e-mail, so the server sees a new account in each test.
     */
    private fun rider() = SignInAccount("Sam", "Rider${Random.nextInt(1_000_000)}", "rider${Random.nextInt(1_000_000)}@example.com")

    @Test
    fun `signing in with Strava shows the athlete in Settings, and signing out clears it and deauthorizes`() {
        val account = rider()
        // The server puts the page it answers the redirect with into this queue, which lets the
        // test read what the browser would show.
        val pages = LinkedBlockingQueue<HttpResponse<String>>()
        withSignInServer(account, pages = pages) { _, base ->
            val viewModel = SettingsScreenViewModel(TreeRouter())
            viewModel.launchSignInWithStrava()

            // poll returns null after 20 seconds without a page, which assertNotNull turns into a
            // failure.
            val page = assertNotNull(pages.poll(20, TimeUnit.SECONDS))
            assertEquals(200, page.statusCode())
            assertTrue(page.body().contains("Signed in to Strava"))
            // The shown name is first name, a space and the surname; the session flag must also
            // have turned true.
            waitFor("the athlete's name") { viewModel.stravaUserName.value == "Sam ${account.lastName}" && SettingsManager.stravaSessionUpdate.value == true }
            assertTrue(AuthManager.isStravaLoggedIn())
            // A fresh view model reads the stored athlete, so the name outlives the view model
            // that signed in.
            assertEquals("Sam ${account.lastName}", SettingsScreenViewModel(TreeRouter()).stravaUserName.value)
            val accessToken = assertNotNull(runBlocking { AuthManager.getStravaAccessToken() })
            // The token works before sign-out; the same token gets 401 afterwards, showing the
            // server deauthorized it and not only the local cache.
            assertEquals(200, get(following, "$base/api/v3/athlete", accessToken).statusCode())

            viewModel.launchSignOutStrava()
            waitFor("the sign-out") { viewModel.stravaUserName.value == null && SettingsManager.stravaSessionUpdate.value == false }
            assertFalse(AuthManager.isStravaLoggedIn())
            assertEquals(null, DataBaseManager.loadFromCache(DataBaseManager.STRAVA_TOKEN_INFO, AuthManager.OAuthToken.serializer()))
            assertEquals(401, get(following, "$base/api/v3/athlete", accessToken).statusCode())
        }
    }

    @Test
    fun `a redirect with another state is refused, and the one with the sign-in's state is taken`() {
        val authorizeUrls = LinkedBlockingQueue<String>()
        withSignInServer(rider(), browser = { authorizeUrls.put(it) }) { _, _ ->
            runBlocking { AuthManager.logoutStrava(false) }
            // Sign-in runs on the IO dispatcher so the test can act as the browser while it waits;
            // the browser callback puts the authorize address into the queue.
            val signIn = CoroutineScope(Dispatchers.IO).async { AuthManager.launchSignInWithStrava() }
            val authorizeUrl = assertNotNull(authorizeUrls.poll(20, TimeUnit.SECONDS))
            // notFollowing stops at the authorize step, whose Location header is the redirect back
            // to the app carrying the state.
            val redirect = get(notFollowing, authorizeUrl).headers().firstValue("Location").get()
            val state = Regex("state=([^&]+)").find(redirect)!!.groupValues[1]

            // Only the state value changes, so nothing but the state check can refuse this
            // redirect.
            val forged = get(notFollowing, redirect.replace("state=$state", "state=forged-$state"))
            assertFalse(forged.body().contains("Signed in"))
            // The pause gives a wrongly accepted redirect time to finish the sign-in before
            // checking that it is still waiting.
            Thread.sleep(500)
            assertTrue(signIn.isActive)
            assertFalse(AuthManager.isStravaLoggedIn())

            // The untouched redirect is still taken after the refused one, so the refusal did not
            // end the sign-in.
            assertTrue(get(notFollowing, redirect).body().contains("Signed in to Strava"))
            assertTrue(runBlocking { signIn.await() })
            assertTrue(AuthManager.isStravaLoggedIn())
        }
    }

    @Test
    fun `a sign-in not completed within its minute ends as cancelled and frees its port`() = runTest {
        // Binding port 0 picks a free port; closing it at once leaves it for AuthServer.
        val port = ServerSocket(0).use { it.localPort }
        val authCode = AuthServer(port, "state-${Random.nextInt()}", "Signed in").waitForScopeData()
        // No redirect ever arrives, so waitForScopeData ends with the error cancel.
        assertEquals("cancel", authCode.error)
        // Binding the same port again throws if AuthServer still held it.
        ServerSocket(port).close()
    }

    @Test
    fun `an expired Strava token is refreshed, and the athlete address takes the new one`() {
        // A two-second token lifetime lets the test wait out expiry.
        withSignInServer(rider(), tokenLifetimeSeconds = 2) { _, base ->
            assertTrue(runBlocking { AuthManager.launchSignInWithStrava() })
            val first = assertNotNull(runBlocking { AuthManager.getStravaAccessToken() })
            waitFor("the token to expire") { get(following, "$base/api/v3/athlete", first).statusCode() == 401 }

            // With the first token refused, getStravaAccessToken returns a new one, and the cache
            // below holds it.
            val refreshed = assertNotNull(runBlocking { AuthManager.getStravaAccessToken() })
            assertNotEquals(first, refreshed)
            assertEquals(200, get(following, "$base/api/v3/athlete", refreshed).statusCode())
            val saved = DataBaseManager.loadFromCache(DataBaseManager.STRAVA_TOKEN_INFO, AuthManager.OAuthToken.serializer())
            assertEquals(refreshed, saved?.accessToken)
        }
    }

    @Test
    fun `a token Strava no longer takes ends the session`() {
        withSignInServer(rider()) { server, _ ->
            assertTrue(runBlocking { AuthManager.launchSignInWithStrava() })
            // Sets the session flag so the test can see handleInvalidTokenCoroutine turn it to
            // false.
            SettingsManager.didStravaSignIn()
            assertTrue(server.revoke(assertNotNull(runBlocking { AuthManager.getStravaAccessToken() })))

            // Called directly after the revoke; it must clear the login, the stored athlete and
            // the session flag.
            runBlocking { AuthManager.handleInvalidTokenCoroutine() }
            assertFalse(AuthManager.isStravaLoggedIn())
            assertEquals(null, AuthManager.getStravaAthlete())
            assertEquals(false, SettingsManager.stravaSessionUpdate.value)
        }
    }

    @Test
    fun `signing in with YouTube shows the e-mail, its token is refreshed when expired, and signing out clears it`() {
        val account = rider()
        withSignInServer(account, tokenLifetimeSeconds = 2) { _, base ->
            val viewModel = SettingsScreenViewModel(TreeRouter())
            viewModel.launchSignInWithYoutube()
            waitFor("the e-mail") { viewModel.youtubeUserName.value == account.email }
            assertTrue(AuthManager.isYoutubeLoggedIn())

            val first = assertNotNull(runBlocking { AuthManager.getYoutubeAccessToken() })
            // Polls the userinfo address until the server refuses the first token.
            waitFor("the token to expire") { get(following, "$base/v1/userinfo", first).statusCode() == 401 }
            val refreshed = assertNotNull(runBlocking { AuthManager.getYoutubeAccessToken() })
            assertNotEquals(first, refreshed)
            assertTrue(get(following, "$base/v1/userinfo", refreshed).body().contains(account.email))
            // Google answers a refresh without a refresh token: the first one is kept for the next.
            val saved = DataBaseManager.loadFromCache(DataBaseManager.YOUTUBE_TOKEN_INFO, AuthManager.OAuthToken.serializer())
            assertNotNull(saved?.refreshToken)

            // Signing out clears the shown e-mail and the YouTube login.
            viewModel.launchSignOutYoutube()
            waitFor("the sign-out") { viewModel.youtubeUserName.value == null }
            assertFalse(AuthManager.isYoutubeLoggedIn())
        }
    }
}
