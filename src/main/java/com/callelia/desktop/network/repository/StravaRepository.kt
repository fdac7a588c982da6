/*
 * Fetches the athlete's activity list and one activity's streams from Strava, and decodes the JSON
 * into models. Both public calls go through get, which takes a token, opens a new client, sends
 * the GET and returns a ServerResult instead of throwing. Failed statuses keep their code. Network
 * and decoding failures become code -1. The addresses are read from system properties on every
 * call, so they can be redirected without rebuilding the repository.
 */
package com.callelia.desktop.network.repository

import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.models.strava.StravaActivity
import com.callelia.desktop.models.strava.StravaStreamResponse
import com.callelia.desktop.network.core.ServerResult
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Strava's activities API, asked with the signed-in athlete's token ([AuthManager.getStravaAccessToken]).
 * Its addresses are system properties defaulting to Strava's own.
 */
class StravaRepository {
    companion object {
        /** The system property that names the address of the athlete's activity list. */
        const val ACTIVITIES_URL_PROPERTY = "callelia.strava.activities.url"

        /** The system property that names the address under which each activity is (`<address>/<id>/streams`). */
        const val ACTIVITY_URL_PROPERTY = "callelia.strava.activity.url"
        /**
         * Defaults used when the properties are unset. The activity address has "/<id>/streams"
         * appended.
         */
        private const val DEFAULT_ACTIVITIES_URL = "https://www.strava.com/api/v3/athlete/activities"
        private const val DEFAULT_ACTIVITY_URL = "https://www.strava.com/api/v3/activities"

        /** The streams the activity data is built from, by Strava's names. */
        private const val STREAM_KEYS = "latlng,time,distance,watts,heartrate,cadence,grade_smooth,altitude,velocity_smooth"
    }

    /**
     * Unknown fields are skipped, so extra fields in Strava's answer do not fail decoding and the
     * models declare only what they use.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The athlete's activities that started between [after] and [before] (epoch seconds): page [page] of [perPage]. */
    suspend fun getActivities(after: Long, before: Long, page: Int, perPage: Int): ServerResult<List<StravaActivity>> =
        get(System.getProperty(ACTIVITIES_URL_PROPERTY, DEFAULT_ACTIVITIES_URL), ListSerializer(StravaActivity.serializer())) {
            // The bounds and paging go straight into the query. Fetching further pages is up to
            // the caller.
            parameter("after", after)
            parameter("before", before)
            parameter("page", page)
            parameter("per_page", perPage)
        }

    /** The activity's streams, keyed by type. */
    suspend fun getActivityStream(activityId: Long): ServerResult<StravaStreamResponse> =
        get("${System.getProperty(ACTIVITY_URL_PROPERTY, DEFAULT_ACTIVITY_URL)}/$activityId/streams", StravaStreamResponse.serializer()) {
            // The streams are asked for as an object keyed by stream name, the shape
            // StravaStreamResponse has. A list answer would not decode into it and would come back
            // as code -1.
            parameter("keys", STREAM_KEYS)
            parameter("key_by_type", true)
        }

    /**
     * A GET of [url] with the athlete's token and the [query] parameters. Signed out, or with a
     * token Strava would not refresh, the answer is the 401 Strava gives a missing token; a failed
     * connection or an unreadable answer is an error with code -1.
     */
    private suspend fun <T> get(url: String, serializer: KSerializer<T>, query: HttpRequestBuilder.() -> Unit): ServerResult<T> {
        // The token is taken before any connection is made, so a missing token returns at once
        // without network traffic.
        val token = AuthManager.getStravaAccessToken() ?: return ServerResult.Error(401, "Not signed in to Strava")
        return try {
            // use closes the client when the call ends, whether it succeeds or throws.
            HttpClient(CIO).use { client ->
                val response = client.get(url) {
                    bearerAuth(token)
                    query()
                }
                // The body is read before the status is checked, so an error answer's text becomes
                // the Error message.
                val body = response.bodyAsText()
                if (response.status.isSuccess()) {
                    // A body that doesn't fit the serializer throws here and becomes code -1
                    // below, even though the status was a success.
                    ServerResult.Success(json.decodeFromString(serializer, body))
                } else {
                    ServerResult.Error(response.status.value, body)
                }
            }
        } catch (e: Exception) {
            // Network and decoding exceptions alike become code -1, with the exception's class
            // name and message, for example "ConnectException: Connection refused".
            ServerResult.Error(-1, "${e.javaClass.simpleName}: ${e.message}")
        }
    }
}
