package com.callelia.desktop.managers

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.LogLevel
import com.callelia.desktop.models.strava.StravaAthlete
import com.callelia.desktop.models.youtube.YoutubeProfile
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The Strava and YouTube sign-ins, kept in the cache between runs. */
object AuthManager {
    /** Strava's OAuth token, as its token endpoint returns it. */
    @Serializable
    data class StravaToken(
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String,
        @SerialName("expires_at") val expiresAt: Long,
    )

    private var stravaToken: StravaToken? = null

    /** Reads the Strava token saved by the last sign-in, if there is one. */
    fun restoreStravaToken() {
        stravaToken = loadCached(DataBaseManager.STRAVA_TOKEN_INFO, StravaToken.serializer())
    }

    /** The signed-in Strava athlete, or null when signed out. */
    fun getStravaAthlete(): StravaAthlete? =
        loadCached(DataBaseManager.STRAVA_ATHLETE_INFO, StravaAthlete.serializer())

    /** The Google account signed in for YouTube, or null when signed out. */
    fun getYoutubeProfile(): YoutubeProfile? =
        loadCached(DataBaseManager.YOUTUBE_PROFILE_INFO, YoutubeProfile.serializer())

    /** An unreadable file counts as signed out. */
    private fun <T> loadCached(fileName: String, serializer: KSerializer<T>): T? =
        try {
            DataBaseManager.loadFromCache(fileName, serializer)
        } catch (e: Exception) {
            AppFileLogger.log("AuthManager: unreadable $fileName: ${e.message}", LogLevel.WARN)
            null
        }
}
