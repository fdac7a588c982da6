/*
 * Runs the Strava and YouTube OAuth sign-ins through one generic signIn. requestAuthCode opens the
 * browser and waits on a loopback AuthServer for the code, requestToken exchanges that code, and
 * callProvider fetches the account with the new access token. Tokens and accounts are saved
 * through DataBaseManager. The Strava token is also held in stravaToken, which restoreStravaToken
 * fills at start; the YouTube token is read from the cache on every use. Each access-token getter
 * refreshes an expired token and saves the result before returning it.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.LogLevel
import com.callelia.desktop.models.strava.StravaAthlete
import com.callelia.desktop.models.youtube.YoutubeProfile
import com.callelia.desktop.network.auth.AuthServer
import com.callelia.desktop.utils.extensions.openLink
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.URLBuilder
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import java.net.ServerSocket
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The Strava and YouTube sign-ins, kept in the cache between runs. Each sign-in sends the browser to
 * the provider's authorize address, catches the redirect on a loopback [AuthServer], and exchanges
 * the code for tokens. Every address and the client ids and secrets are system properties (the
 * `*_PROPERTY` constants), read when used; the addresses default to the providers' own.
 */
object AuthManager {
    /**
     * Names of system properties; each is read when its value is used, so a change takes effect on
     * the next sign-in or refresh.
     */
    const val STRAVA_AUTHORIZE_URL_PROPERTY = "callelia.strava.authorize.url"
    const val STRAVA_TOKEN_URL_PROPERTY = "callelia.strava.token.url"
    const val STRAVA_ATHLETE_URL_PROPERTY = "callelia.strava.athlete.url"
    const val STRAVA_DEAUTHORIZE_URL_PROPERTY = "callelia.strava.deauthorize.url"
    const val STRAVA_CLIENT_ID_PROPERTY = "callelia.strava.client.id"
    const val STRAVA_CLIENT_SECRET_PROPERTY = "callelia.strava.client.secret"
    const val GOOGLE_AUTHORIZE_URL_PROPERTY = "callelia.google.authorize.url"
    const val GOOGLE_TOKEN_URL_PROPERTY = "callelia.google.token.url"
    const val GOOGLE_USERINFO_URL_PROPERTY = "callelia.google.userinfo.url"
    const val GOOGLE_CLIENT_ID_PROPERTY = "callelia.google.client.id"
    const val GOOGLE_CLIENT_SECRET_PROPERTY = "callelia.google.client.secret"

    /**
     * Strava's scope list is comma-separated and Google's is space-separated; each goes out as a
     * single scope parameter.
     */
    private const val STRAVA_SCOPE = "read,activity:read_all"
    private const val GOOGLE_SCOPE = "openid email https://www.googleapis.com/auth/youtube.upload"

    /**
     * An OAuth token as the token addresses return it. Strava gives the expiry as `expires_at`;
     * Google gives only `expires_in`, so [received] sets `expires_at` from it.
     */
    @Serializable
    data class OAuthToken(
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String? = null,
        @SerialName("expires_at") val expiresAt: Long = 0,
        @SerialName("expires_in") val expiresIn: Long = 0,
    ) {
        /**
         * Compares in epoch seconds with no margin; a token whose expiresAt stayed 0 always counts
         * as expired.
         */
        fun isExpired(): Boolean = expiresAt <= Instant.now().epochSecond

        /**
         * Example: expires_in 3600 received at epoch second 1000 gives expiresAt 4600; a token
         * that already has expiresAt is kept as it is.
         */
        fun received(): OAuthToken = if (expiresAt == 0L) copy(expiresAt = Instant.now().epochSecond + expiresIn) else this
    }

    /**
     * In-memory Strava token; isStravaLoggedIn reads only this. Only restoreStravaToken, sign-in,
     * refresh and logout change it.
     */
    private var stravaToken: OAuthToken? = null

    /** Opens the authorize address in the user's browser; tests set a client that follows it as a browser would. */
    internal var openBrowser: (String) -> Unit = ::openLink

    /**
     * ignoreUnknownKeys lets the providers' answers carry fields the data classes lack; without it
     * decoding would throw and callProvider would return null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Read on every call, so a property set after start is used; the token addresses fall back to
     * the providers' defaults.
     */
    private fun stravaClientId() = System.getProperty(STRAVA_CLIENT_ID_PROPERTY, "")
    private fun stravaClientSecret() = System.getProperty(STRAVA_CLIENT_SECRET_PROPERTY, "")
    private fun stravaTokenUrl() = System.getProperty(STRAVA_TOKEN_URL_PROPERTY, "https://www.strava.com/oauth/token")
    private fun googleClientId() = System.getProperty(GOOGLE_CLIENT_ID_PROPERTY, "")
    private fun googleClientSecret() = System.getProperty(GOOGLE_CLIENT_SECRET_PROPERTY, "")
    private fun googleTokenUrl() = System.getProperty(GOOGLE_TOKEN_URL_PROPERTY, "https://oauth2.googleapis.com/token")

    /** Reads the Strava token saved by the last sign-in, if there is one. */
    fun restoreStravaToken() {
        // An unreadable file gives null through loadCached, which reads as signed out.
        stravaToken = loadCached(DataBaseManager.STRAVA_TOKEN_INFO, OAuthToken.serializer())
    }

    /** The signed-in Strava athlete, or null when signed out. */
    fun getStravaAthlete(): StravaAthlete? =
        loadCached(DataBaseManager.STRAVA_ATHLETE_INFO, StravaAthlete.serializer())

    /** The Google account signed in for YouTube, or null when signed out. */
    fun getYoutubeProfile(): YoutubeProfile? =
        loadCached(DataBaseManager.YOUTUBE_PROFILE_INFO, YoutubeProfile.serializer())

    /**
     * Checks only the in-memory token, so this stays false until restoreStravaToken or a sign-in
     * has run, and an expired token still counts as signed in.
     */
    fun isStravaLoggedIn(): Boolean = stravaToken != null

    /**
     * Reads the cache file on every call.
     */
    fun isYoutubeLoggedIn(): Boolean = youtubeToken() != null

    /** Signs in with Strava and keeps the token and the athlete; false when declined, timed out or refused. */
    suspend fun launchSignInWithStrava(): Boolean {
        // signIn returns null when any step fails; that ends here with false and nothing saved.
        val (token, athlete) = signIn(
            provider = "Strava",
            authorizeUrl = System.getProperty(STRAVA_AUTHORIZE_URL_PROPERTY, "https://www.strava.com/oauth/authorize"),
            query = mapOf("approval_prompt" to "auto", "scope" to STRAVA_SCOPE),
            tokenUrl = stravaTokenUrl(),
            clientId = stravaClientId(),
            clientSecret = stravaClientSecret(),
            accountUrl = System.getProperty(STRAVA_ATHLETE_URL_PROPERTY, "https://www.strava.com/api/v3/athlete"),
            accountSerializer = StravaAthlete.serializer(),
        ) ?: return false
        // Kept in memory for getStravaAccessToken and saved so that restoreStravaToken finds it on
        // the next run.
        stravaToken = token
        DataBaseManager.saveToCache(DataBaseManager.STRAVA_TOKEN_INFO, token, OAuthToken.serializer())
        DataBaseManager.saveToCache(DataBaseManager.STRAVA_ATHLETE_INFO, athlete, StravaAthlete.serializer())
        return true
    }

    /**
     * Forgets the Strava sign-in. With [notify] Strava is told too (its deauthorize address, which
     * revokes the app's tokens); callers pass false when Strava has already refused the token.
     */
    suspend fun logoutStrava(notify: Boolean = true) {
        // Fetched before stravaToken is cleared, because getStravaAccessToken reads it. If this
        // triggers a refresh, the refresh saves a new token file, which the delete below then
        // removes.
        val accessToken = if (notify) getStravaAccessToken() else null
        stravaToken = null
        DataBaseManager.deleteFile(DataBaseManager.STRAVA_TOKEN_INFO)
        DataBaseManager.deleteFile(DataBaseManager.STRAVA_ATHLETE_INFO)
        if (accessToken != null) {
            val deauthorizeUrl = System.getProperty(STRAVA_DEAUTHORIZE_URL_PROPERTY, "https://www.strava.com/oauth/deauthorize")
            // The answer is ignored: a refusal or a failure is only logged by callProvider, and
            // the local sign-out has already happened.
            callProvider("Strava deauthorize", JsonObject.serializer()) {
                submitForm(deauthorizeUrl, parameters { append("access_token", accessToken) })
            }
        }
    }

    /**
     * Strava refused the token (401 or 403): the session is over on Strava's side, so it is
     * forgotten here without telling Strava, and the screens that follow the session hear of it.
     */
    suspend fun handleInvalidTokenCoroutine() {
        logoutStrava(notify = false)
        SettingsManager.didStravaSignOut()
    }

    /**
     * A Strava access token that has not expired, refreshed at the token address (and saved) when
     * it had; null when signed out or when Strava refuses the refresh.
     */
    suspend fun getStravaAccessToken(): String? {
        val token = stravaToken ?: return null
        // Example: with expiresAt 4600 at epoch second 4000 the held token is returned; at 4600 or
        // later it is refreshed.
        if (!token.isExpired()) return token.accessToken
        // A refused refresh leaves the expired token in place and returns null, so
        // isStravaLoggedIn stays true.
        val refreshed = refreshToken(stravaTokenUrl(), stravaClientId(), stravaClientSecret(), token) ?: return null
        stravaToken = refreshed
        DataBaseManager.saveToCache(DataBaseManager.STRAVA_TOKEN_INFO, refreshed, OAuthToken.serializer())
        return refreshed.accessToken
    }

    /** Signs in with Google for YouTube and keeps the token and the account's e-mail; false when declined, timed out or refused. */
    suspend fun launchSignInWithYouTube(): Boolean {
        val (token, profile) = signIn(
            provider = "YouTube",
            authorizeUrl = System.getProperty(GOOGLE_AUTHORIZE_URL_PROPERTY, "https://accounts.google.com/o/oauth2/v2/auth"),
            // Offline access with consent: Google gives a refresh token only then.
            query = mapOf("scope" to GOOGLE_SCOPE, "access_type" to "offline", "prompt" to "consent"),
            tokenUrl = googleTokenUrl(),
            clientId = googleClientId(),
            clientSecret = googleClientSecret(),
            accountUrl = System.getProperty(GOOGLE_USERINFO_URL_PROPERTY, "https://openidconnect.googleapis.com/v1/userinfo"),
            accountSerializer = YoutubeProfile.serializer(),
        ) ?: return false
        // The YouTube token is not kept in memory; getYoutubeAccessToken and isYoutubeLoggedIn
        // read this file.
        DataBaseManager.saveToCache(DataBaseManager.YOUTUBE_TOKEN_INFO, token, OAuthToken.serializer())
        DataBaseManager.saveToCache(DataBaseManager.YOUTUBE_PROFILE_INFO, profile, YoutubeProfile.serializer())
        return true
    }

    /** Forgets the YouTube sign-in; Google is not told. */
    fun logoutYoutube() {
        // Only the cache files are removed; without the token file isYoutubeLoggedIn turns false.
        DataBaseManager.deleteFile(DataBaseManager.YOUTUBE_TOKEN_INFO)
        DataBaseManager.deleteFile(DataBaseManager.YOUTUBE_PROFILE_INFO)
    }

    /**
     * A Google access token for the YouTube upload that has not expired, refreshed at the token
     * address (and saved) when it had; null when signed out or when Google refuses the refresh.
     */
    suspend fun getYoutubeAccessToken(): String? {
        // Reads the cache file each time; an unreadable file gives null.
        val token = youtubeToken() ?: return null
        if (!token.isExpired()) return token.accessToken
        val refreshed = refreshToken(googleTokenUrl(), googleClientId(), googleClientSecret(), token) ?: return null
        // The refreshed token is not held in memory; the next call reads it back from this file.
        DataBaseManager.saveToCache(DataBaseManager.YOUTUBE_TOKEN_INFO, refreshed, OAuthToken.serializer())
        return refreshed.accessToken
    }

    private fun youtubeToken(): OAuthToken? = loadCached(DataBaseManager.YOUTUBE_TOKEN_INFO, OAuthToken.serializer())

    /**
     * The sign-in itself: the browser's round trip ([requestAuthCode]) for the client [clientId],
     * the code exchanged at [tokenUrl], and the account read from [accountUrl] with the new token;
     * null when any step failed.
     */
    private suspend fun <T> signIn(
        provider: String,
        authorizeUrl: String,
        query: Map<String, String>,
        tokenUrl: String,
        clientId: String,
        clientSecret: String,
        accountUrl: String,
        accountSerializer: KSerializer<T>,
    ): Pair<OAuthToken, T>? = withContext(Dispatchers.IO) {
        // The client id joins the provider's query; if a name appears in both, the value from
        // query wins, since the right-hand map of a plus overrides.
        val (code, redirectUri) = requestAuthCode(provider, authorizeUrl, mapOf("client_id" to clientId) + query) ?: return@withContext null
        // The exchange repeats the redirect_uri of the authorize request, as OAuth's
        // authorization-code grant requires, so requestAuthCode returns it together with the code.
        val form = mapOf(
            "client_id" to clientId,
            "client_secret" to clientSecret,
            "code" to code,
            "redirect_uri" to redirectUri,
            "grant_type" to "authorization_code",
        )
        val token = requestToken(tokenUrl, form) ?: return@withContext null
        // The account is fetched with the new access token as a bearer header. A failure here
        // drops the token too, so a sign-in saves both or nothing.
        val account = callProvider("$provider account", accountSerializer) {
            get(accountUrl) { bearerAuth(token.accessToken) }
        } ?: return@withContext null
        token to account
    }

    /**
     * Sends the browser to [authorizeUrl] with [query], a fresh `state` and the redirect to a
     * loopback [AuthServer] on a free port, and waits for that redirect. Returns the code and the
     * redirect address it came to; null when the provider sent an error, or no redirect with our
     * state came within the server's wait.
     */
    private suspend fun requestAuthCode(provider: String, authorizeUrl: String, query: Map<String, String>): Pair<String, String>? {
        // Port 0 lets the system pick a free port; the socket closes at once so that AuthServer
        // can bind the same port.
        val port = ServerSocket(0).use { it.localPort }
        val redirectUri = "http://localhost:$port/"
        // A random state for each sign-in is given to AuthServer, so only the redirect that
        // answers this request is accepted.
        val state = UUID.randomUUID().toString()
        // URLBuilder keeps any query already in authorizeUrl, appends these parameters after it
        // and encodes every value.
        val url = URLBuilder(authorizeUrl).apply {
            query.forEach { (name, value) -> parameters.append(name, value) }
            parameters.append("redirect_uri", redirectUri)
            parameters.append("response_type", "code")
            parameters.append("state", state)
        }.buildString()
        val successPage = "<html><body><h3>Signed in to $provider.</h3><p>You can close this page and go back to CalleliaPlus.</p></body></html>"
        val authServer = AuthServer(port, state, successPage)
        // coroutineScope returns only when the wait is over, and cancelling the sign-in cancels
        // the wait too.
        val authCode = coroutineScope {
            // Undispatched, the wait starts the loopback server before the browser is sent to it.
            val scopeData = async(start = CoroutineStart.UNDISPATCHED) { authServer.waitForScopeData() }
            AppFileLogger.log("AuthManager: opening $url")
            openBrowser(url)
            scopeData.await()
        }
        val code = authCode.code
        // A provider error and a redirect without a code both end the sign-in with null.
        if (authCode.error != null || code == null) {
            AppFileLogger.log("AuthManager: $provider sign-in ended without a code: ${authCode.error}", LogLevel.WARN)
            return null
        }
        return code to redirectUri
    }

    /**
     * Shared by the code exchange and the refresh; received fills expiresAt from expires_in when
     * the answer had none.
     */
    private suspend fun requestToken(tokenUrl: String, form: Map<String, String>): OAuthToken? =
        callProvider("token", OAuthToken.serializer()) {
            submitForm(tokenUrl, parameters { form.forEach { (name, value) -> append(name, value) } })
        }?.received()

    /** Google's answer to a refresh has no refresh token: the one given stays. */
    private suspend fun refreshToken(tokenUrl: String, clientId: String, clientSecret: String, token: OAuthToken): OAuthToken? {
        val form = mapOf(
            "client_id" to clientId,
            "client_secret" to clientSecret,
            "grant_type" to "refresh_token",
            "refresh_token" to token.refreshToken.orEmpty(),
        )
        val refreshed = requestToken(tokenUrl, form) ?: return null
        // Example: Google answers a refresh without refresh_token, so the old one is copied in; an
        // answer that carries its own refresh token keeps that one.
        return refreshed.copy(refreshToken = refreshed.refreshToken ?: token.refreshToken)
    }

    /** Runs [request] and decodes a successful answer; a refusal or a failure is logged and gives null. */
    private suspend fun <T> callProvider(what: String, serializer: KSerializer<T>, request: suspend HttpClient.() -> HttpResponse): T? =
        try {
            // A new CIO client for each call, closed by use once the request and the decoding are
            // done.
            HttpClient(CIO).use { client ->
                val response = client.request()
                // The body is read before the status check so that a refusal can be logged with
                // it.
                val body = response.bodyAsText()
                if (response.status.isSuccess()) {
                    json.decodeFromString(serializer, body)
                } else {
                    AppFileLogger.log("AuthManager: $what refused: ${response.status} $body", LogLevel.WARN)
                    null
                }
            }
        } catch (e: Exception) {
            // Catches network errors and bodies that fail to decode into the serializer's type.
            AppFileLogger.logException(e, "AuthManager: $what failed")
            null
        }

    /** An unreadable file counts as signed out. */
    private fun <T> loadCached(fileName: String, serializer: KSerializer<T>): T? =
        try {
            // Whatever loadFromCache throws is logged here and becomes null.
            DataBaseManager.loadFromCache(fileName, serializer)
        } catch (e: Exception) {
            AppFileLogger.log("AuthManager: unreadable $fileName: ${e.message}", LogLevel.WARN)
            null
        }
}
