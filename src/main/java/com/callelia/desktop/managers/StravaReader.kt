/*
 * Lists Strava activities and converts them into ActivityData, matching them to videos by time
 * overlap. getActivity first tries a per-video cache. On a miss it fetches activities in a window
 * reaching a day either side of the video, keeps those whose span overlaps it, and converts the
 * last one. convertStravaActivity loads or downloads the activity's stream, caching it only on
 * success, and passes it to fillActivityFromStravaStream, which builds the summary and the
 * per-sample series. Connectivity is checked before every remote call, and 401 or 403 responses
 * are rethrown as InvalidStravaToken.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.ActivitySummary
import com.callelia.desktop.models.GeoPoint
import com.callelia.desktop.models.GraduatedData
import com.callelia.desktop.models.settings.ActivityDataSource
import com.callelia.desktop.models.strava.StravaActivity
import com.callelia.desktop.models.strava.StravaStreamResponse
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.network.NetworkManager
import com.callelia.desktop.network.NoInternetConnection
import com.callelia.desktop.network.core.ServerResult
import com.callelia.desktop.network.repository.InvalidStravaToken
import com.callelia.desktop.network.repository.StravaRepository
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object StravaReader {

    /**
     * Created on first use and shared by every call on this object.
     */
    private val stravaRepository by lazy {
        StravaRepository()
    }

    suspend fun getStravaActivities(from: LocalDate?, to: LocalDate?): List<StravaActivity> {
        if (!NetworkManager.checkInternetConnection()) {
            throw NoInternetConnection("No internet connection")
        }

        // With both dates null the range is today from 00:00 to LocalTime.MAX. With only from set,
        // the range is that single day.
        val selectedFromDate = from ?: LocalDate.now()
        val selectedToDate = to ?: from

        val startOfDay = selectedFromDate.atStartOfDay()
        val endOfDay = selectedToDate?.atTime(LocalTime.MAX)
            ?: selectedFromDate.atTime(LocalTime.MAX)

        val results = mutableListOf<StravaActivity>()
        print("getStravaActivities, from: $startOfDay, to: $endOfDay")

        // Dates are read in the system default zone and truncated to epoch seconds, so the end
        // bound's 23:59:59.999 becomes 23:59:59.
        val fromTimestamp = startOfDay.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() / 1000L
        val toTimeStamp = endOfDay.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() / 1000L
        val result = stravaRepository.getActivities(fromTimestamp, toTimeStamp, 1, 30)

        when (result) {
            is ServerResult.Success -> {
                results.addAll(result.result)
            }

            is ServerResult.Error -> {
                // Only auth failures are raised. Any other error code leaves results empty, so
                // callers get an empty list.
                if (result.code == 401 || result.code == 403) {
                    throw InvalidStravaToken(result.message)
                }
            }
        }

        // Keeps the first activity seen for each id.
        return results.distinctBy { it.id }
    }

    suspend fun getActivity(video: Video): ActivityData? {
        // The cache key is per video. A cached activity is reused only if it still overlaps the
        // video; otherwise the lookup falls through to the network.
        val cachedFileName = "${video.id}_activity_strava.json"
        DataBaseManager.loadFromCache(cachedFileName, StravaActivity.serializer())?.let {
            if (isAssociatedToVideo(video, it)) {
                return convertStravaActivity(it)
            }
        }

        if (!NetworkManager.checkInternetConnection()) {
            throw NoInternetConnection("No internet connection")
        }

        val videoStartTime = video.localDateTimeLikelyCreation
        // Duration is truncated to whole seconds: 90500 ms adds 90 s.
        val videoEndTime = videoStartTime.plusSeconds(video.metadata.durationInMillis / 1000)

        // Search one day around the video to catch activities overlapping it
        val fromTimestamp = videoStartTime.plusDays(-1).atZone(ZoneOffset.UTC).toInstant().toEpochMilli() / 1000L
        // Video times are converted as UTC, the same frame isAssociatedToVideo uses for activity
        // start times.
        val toTimeStamp = videoEndTime.plusDays(1).atZone(ZoneOffset.UTC).toInstant().toEpochMilli() / 1000L

        val result = stravaRepository.getActivities(fromTimestamp, toTimeStamp, 1, 30)

        when (result) {
            is ServerResult.Success -> {
                val resultsActivities: MutableList<StravaActivity> = mutableListOf()
                result.result.filter {
                    isAssociatedToVideo(video, it)
                }.forEach {
                    resultsActivities.add(it)
                }

                if (resultsActivities.isNotEmpty()) {
                    // When several activities overlap, the last one in response order wins.
                    val activity = resultsActivities.last()
                    val convertedActivity = convertStravaActivity(activity)
                    // The activity is cached only when conversion succeeds, so a failed conversion
                    // is retried on the next call.
                    if (convertedActivity != null) {
                        DataBaseManager.saveToCache(cachedFileName, activity, StravaActivity.serializer())
                    }
                    return convertedActivity
                }
            }

            is ServerResult.Error -> {
                if (result.code == 401 || result.code == 403) {
                    throw InvalidStravaToken(result.message)
                }
            }
        }

        // Reached when nothing overlaps or a non-auth error occurred.
        return null
    }

    suspend fun convertStravaActivity(activity: StravaActivity): ActivityData? {
        // The stream cache is keyed by activity id, separate from the per-video activity cache, so
        // one downloaded stream serves every video matched to that activity.
        val cachedFileName = "detail_activity_strava_${activity.id}.json"

        withContext(Dispatchers.IO) {
            DataBaseManager.loadFromCache(cachedFileName, StravaStreamResponse.serializer())
        }?.let { cachedStream ->
            return withContext(Dispatchers.IO) {
                fillActivityFromStravaStream(activity, cachedStream)
            }
        }

        if (!NetworkManager.checkInternetConnection()) {
            throw NoInternetConnection("No internet connection")
        }

        when (val result = stravaRepository.getActivityStream(activity.id)) {
            is ServerResult.Success -> {
                val finalActivity = withContext(Dispatchers.IO) {
                    fillActivityFromStravaStream(activity, result.result)
                } ?: return null
                withContext(Dispatchers.IO) {
                    DataBaseManager.saveToCache(cachedFileName, result.result, StravaStreamResponse.serializer())
                }
                return finalActivity
            }

            is ServerResult.Error -> {
                // Unlike the listing calls, any error here is thrown, not only 401 or 403.
                throw Exception(result.message)
            }
        }

        return null
    }

    fun fillActivityFromStravaStream(activity: StravaActivity, activityStream: StravaStreamResponse): ActivityData? {
        // Coordinates are required. Each entry is a pair read with first() as latitude and last()
        // as longitude.
        if (activityStream.latLng == null ||
            activityStream.latLng.data == null
        ) {
            return null
        }

        val startDateString = activity.startDateLocal ?: ""
        val startZoneTime = ZonedDateTime.parse(
            startDateString, DateTimeFormatter.ISO_ZONED_DATE_TIME
        ).toInstant()
        // The parsed instant is expressed as a UTC LocalDateTime, so a 10:00 start at +02:00
        // becomes 08:00.
        val start = LocalDateTime.ofInstant(startZoneTime, ZoneOffset.UTC)

        val end = start.plusSeconds(activity.elapsedTime ?: 0)

        // latLng.data must be non-empty, since first() and last() throw on an empty list.
        val summary = ActivitySummary(
            startTime = start,
            endTime = end,
            elapsedTime = Duration.ofSeconds(activity.elapsedTime ?: 0),
            firstGeoPoint = GeoPoint(
                latitude = activityStream.latLng.data.first().first(),
                longitude = activityStream.latLng.data.first().last(),
                time = LocalDateTime.now(),
                bearing = 0.0
            ),
            lastGeoPoint = GeoPoint(
                latitude = activityStream.latLng.data.last().first(),
                longitude = activityStream.latLng.data.last().last(),
                time = LocalDateTime.now(),
                bearing = 0.0
            ),
            name = activity.name,
            city = activity.locationCity,
            formattedTime = activity.formatActivityTimeUsingLocalTime(),
            formattedDate = activity.localDate()
        )

        // Null samples become 0, and absent streams become empty lists, so the series may differ
        // in length from each other and from location.
        val durations: List<Long> = activityStream.time?.data?.map { it?.toLong() ?: 0L } ?: listOf()
        val distance: List<GraduatedData> = activityStream.distance?.data?.map { GraduatedData(it ?: 0.0, 0) } ?: listOf()
        val watts: List<GraduatedData> = activityStream.watts?.data?.map { GraduatedData(it ?: 0.0, 0) } ?: listOf()
        val heartRates: List<GraduatedData> = activityStream.heartrate?.data?.map { GraduatedData(it ?: 0.0, 0) } ?: listOf()
        val cadence: List<GraduatedData> = activityStream.cadence?.data?.map { GraduatedData(it ?: 0.0, 0) } ?: listOf()
        val gradient: List<GraduatedData> = activityStream.grade?.data?.map { GraduatedData(it ?: 0.0, 0) } ?: listOf()
        val altitude: List<GraduatedData> = activityStream.altitude?.data?.map { GraduatedData(it ?: 0.0, 0) } ?: listOf()
        val velocity: List<GraduatedData> = activityStream.velocity?.data?.map { GraduatedData(it ?: 0.0, 0) } ?: listOf()

        // Every point gets the current time and bearing 0 rather than a per-sample value; the
        // timing lives in the time series.
        val geoPoints: List<GeoPoint> = activityStream.latLng.data.map {
            GeoPoint(it.first(), it.last(), LocalDateTime.now(), 0.0)
        }

        // Each sample's offset in seconds is added to start: offsets [0, 5, 12] from 08:00:00 give
        // 08:00:00, 08:00:05 and 08:00:12.
        val dateTime = durations.map { start.plusSeconds(it) }

        val activityData = ActivityData(
            summary = summary,
            location = geoPoints,
            velocity = velocity,
            altitude = altitude,
            gradient = gradient,
            cadence = cadence,
            heartRate = heartRates,
            watts = watts,
            distance = distance,
            time = dateTime,
            duration = durations,
            source = ActivityDataSource.STRAVA,
            stravaActivityId = activity.id,
            isTimezoneMatching = activity.isTimezoneMatching(),
        ).apply {
            // Runs on the fully built object before it is returned.
            calculateWeight()
        }

        return activityData
    }

    /**
     * Both spans are compared as UTC LocalDateTimes: the activity span from its parsed start plus
     * elapsedTime, and the video span from its likely creation time plus its duration in whole
     * seconds.
     */
    private fun isAssociatedToVideo(
        video: Video,
        activity: StravaActivity,
    ): Boolean {
        val startDateString = activity.startDateLocal ?: ""
        val activityStartTime = ZonedDateTime.parse(
            startDateString, DateTimeFormatter.ISO_ZONED_DATE_TIME
        ).toInstant()

        val activityStartTimeUtc = LocalDateTime.ofInstant(activityStartTime, ZoneOffset.UTC)
        val activityEndTimeUtc = activityStartTimeUtc.plusSeconds(activity.elapsedTime ?: 0)

        val duration = video.metadata.durationInMillis
        val videoStartTime = video.localDateTimeLikelyCreation
        val videoEndTime = videoStartTime.plusSeconds(duration / 1000)

        // Inclusive interval intersection, so touching endpoints count. For example, an activity
        // from 08:00 to 09:00 and a video from 08:55 lasting 600 s (ending 09:05) match, because
        // 08:00 ≤ 09:05 and 08:55 ≤ 09:00.
        if (activityStartTimeUtc <= videoEndTime && videoStartTime <= activityEndTimeUtc) {
            return true
        }

        return false
    }
}
