/*
 * Holds one Strava activity decoded from JSON and derives display values from its start time and
 * timezone fields. The constructor maps snake_case keys to properties. activityDate and localDate
 * both parse startDateLocal, and formatActivityTimeUsingLocalTime builds on activityDate.
 * isTimezoneMatching strips the timezone label through extractZoneId, then compares offsets in
 * isUtcOffsetMatch.
 */
package com.callelia.desktop.models.strava

import com.callelia.desktop.managers.SettingsManager
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except id is nullable and defaults to null, so decoding accepts JSON that omits
 * those keys, while a missing id makes decoding fail.
 */
@Serializable
data class StravaActivity(
    @SerialName("achievement_count") val achievementCount: Int? = null,
    val athlete: AthleteId? = null,
    @SerialName("athlete_count") val athleteCount: Int? = null,
    @SerialName("average_cadence") val averageCadence: Double? = null,
    @SerialName("average_heartrate") val averageHeartRate: Double? = null,
    @SerialName("average_speed") val averageSpeed: Double? = null,
    @SerialName("average_watts") val averageWatts: Double? = null,
    @SerialName("comment_count") val commentCount: Int? = null,
    val commute: Boolean? = null,
    @SerialName("device_watts") val deviceWatts: Boolean? = null,
    val distance: Double? = null,
    @SerialName("elapsed_time") val elapsedTime: Long? = null,
    @SerialName("end_latlng") val endLatlng: List<Double>? = null,
    @SerialName("external_id") val externalId: String? = null,
    val flagged: Boolean? = null,
    @SerialName("from_accepted_tag") val fromAcceptedTag: Boolean? = null,
    @SerialName("gear_id") val gearId: String? = null,
    @SerialName("has_heartrate") val hasHeartrate: Boolean? = null,
    @SerialName("has_kudoed") val hasKudoed: Boolean? = null,
    val id: Long,
    val kilojoules: Double? = null,
    @SerialName("kudos_count") val kudosCount: Int? = null,
    @SerialName("location_city") val locationCity: String? = null,
    @SerialName("location_country") val locationCountry: String? = null,
    @SerialName("location_state") val locationState: String? = null,
    val manual: Boolean? = null,
    val map: StravaMap? = null,
    @SerialName("max_heartrate") val maxHeartRate: Double? = null,
    @SerialName("max_speed") val maxSpeed: Double? = null,
    @SerialName("max_watts") val maxWatts: Double? = null,
    @SerialName("moving_time") val movingTime: Double? = null,
    val name: String? = null,
    @SerialName("photo_count") val photoCount: Int? = null,
    @SerialName("pr_count") val prCount: Int? = null,
    val private: Boolean? = null,
    @SerialName("resource_state") val resourceState: Int? = null,
    @SerialName("sport_type") val sportType: String? = null,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("start_date_local") val startDateLocal: String? = null,
    @SerialName("start_latlng") val startLatlng: List<Double>? = null,
    @SerialName("suffer_score") val sufferScore: Double? = null,
    val timezone: String? = null,
    @SerialName("total_elevation_gain") val totalElevationGain: Double? = null,
    @SerialName("total_photo_count") val totalPhotoCount: Int? = null,
    val trainer: Boolean? = null,
    val type: String? = null,
    @SerialName("upload_id") val uploadId: Long? = null,
    @SerialName("utc_offset") val utcOffset: Double? = null,
    @SerialName("weighted_average_watts") val weightedAverageWatts: Int? = null,
    @SerialName("workout_type") val workoutType: Int? = null
) {
    // The quoted 'Z' in the pattern is matched as a literal character, not read as a zone. The
    // wall-clock fields are therefore taken in the JVM default timezone. A missing startDateLocal
    // yields the current time, and a string that does not match the pattern makes parse throw.
    fun activityDate(): Date {
        val localDate = startDateLocal ?: return Date()
        val localFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
        return localFormatter.parse(localDate)
    }
    
    // Get date with corrected time for local time
    fun localDate(): Date? {
        // Unlike activityDate, a missing start time gives null here instead of the current time.
        val localDate = startDateLocal ?: return null
        
        // Parse the date assuming it's UTC
        val utcFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
        // Forcing UTC maps the wall-clock text directly onto a UTC instant, so "T08:00:00Z"
        // becomes 08:00 UTC.
        utcFormatter.timeZone = TimeZone.getTimeZone("UTC")
        val activityDate = utcFormatter.parse(localDate) ?: return null
        
        // Get the user's timezone offset from GMT at that instant (includes DST)
        val userTimeZone = TimeZone.getDefault()
        // The offset is taken at the activity's instant, so daylight saving in force then applies.
        // With UTC+1 it is 3600000 ms, and 08:00 UTC shifts to 09:00 UTC.
        val localOffsetMillis = userTimeZone.getOffset(activityDate.time)
        
        // Add the offset to get the corrected local time
        return Date(activityDate.time + localOffsetMillis)
    }
    
    // Format date using UTC offset for activity time display
    fun formatActivityTimeUsingLocalTime(): String {
        val activityDate = activityDate()
        // utcOffset is treated as seconds, and any fraction of a second is dropped before
        // dividing. For example, 19800 becomes 5.5 hours and -18000 becomes -5.0. A null offset
        // returns an empty string.
        val utcOffsetHours = (utcOffset?.toLong() ?: return "").toDouble() / 3600
        
        // Negative values already carry their minus sign. A zero offset adds no suffix, leaving
        // plain "GMT".
        val gmtOffsetString = when {
            utcOffsetHours > 0 -> "+${"%.1f".format(utcOffsetHours)}"
            utcOffsetHours < 0 -> "%.1f".format(utcOffsetHours)
            else -> ""
        }
        
        val gmtString = "GMT$gmtOffsetString"
        // The time part of the pattern comes from SettingsManager and is followed by the two-digit
        // day and the full English month name.
        val localTimeFormatter = SimpleDateFormat("${SettingsManager.getTimeFormatter()}, dd MMMM", Locale.ENGLISH)
        return "${localTimeFormatter.format(activityDate)} ($gmtString)"
    }

    // Check whether the activity's timezone currently has the same UTC offset as the system timezone
    fun isTimezoneMatching(): Boolean {
        // Without a timezone string the activity never counts as matching.
        val serverTimeZone = timezone ?: return false
        val myTimeZone = extractZoneId(serverTimeZone)

        // Check if both timezones have the same UTC offset right now
        return isUtcOffsetMatch(myTimeZone)
    }

    // Both offsets are taken at the current moment, not at the activity's start. ZoneId.of throws
    // if the extracted id is not a known zone.
    private fun isUtcOffsetMatch(serverTimeZone: String): Boolean {
        val myOffsetSeconds = ZonedDateTime.now(ZoneId.systemDefault()).offset.totalSeconds
        val serverOffsetSeconds = ZonedDateTime.now(ZoneId.of(serverTimeZone)).offset.totalSeconds
        return myOffsetSeconds == serverOffsetSeconds
    }

    // Keeps only the text after the first ") ", so "(GMT+01:00) Europe/Paris" becomes
    // "Europe/Paris". A string without ") " is returned whole, then trimmed.
    private fun extractZoneId(timezoneString: String): String {
        return timezoneString.substringAfter(") ").trim()
    }
}
