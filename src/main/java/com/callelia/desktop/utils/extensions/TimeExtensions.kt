/*
 * Converts between milliseconds and the time texts that ffmpeg, ffprobe, VLC and the editor use.
 */
package com.callelia.desktop.utils.extensions

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * Reads ffprobe's creation_time ("2024-05-01T10:20:30.000000Z"; a space may stand for the "T")
 * as epoch milliseconds, the time taken as UTC; null when it is not a date.
 */
fun getTimestampInMilliseconds(timestamp: String): Long? {
    val text = timestamp.trim().replace(' ', 'T')
    return runCatching { Instant.parse(text).toEpochMilli() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(text.removeSuffix("Z")).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
}

/** Milliseconds as ffmpeg's "HH:mm:ss.SSS". */
fun Long.toFFMpegTimeStamp(): String {
    // Negative input is shown as zero.
    val ms = coerceAtLeast(0)
    // Hours are not capped at 24: 90 000 000 ms gives "25:00:00.000".
    return String.format("%02d:%02d:%02d.%03d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
}

/** Milliseconds as ffmpeg's "HH:mm:ss", the milliseconds dropped. */
fun toFFMpegTimeStampWithoutMillis(milliseconds: Long): String = milliseconds.toFFMpegTimeStamp().substringBefore('.')

/** A duration as ffmpeg's "HH:mm:ss.SSS". */
fun toStringWithMillis(duration: Duration): String = duration.toMillis().toFFMpegTimeStamp()

/** Milliseconds as the seconds VLC's :start-time and :run-time options take, for example 1500 gives 1.5. */
fun millisecondsToVlcSeconds(milliseconds: Long): Double = milliseconds / 1000.0

/** Milliseconds as the editor shows a time: "m:ss", or "h:mm:ss" from an hour on. */
fun milliSecondsToUIV2(milliseconds: Long): String {
    // Whole seconds, truncated: 59 999 ms shows as "0:59".
    val seconds = milliseconds.coerceAtLeast(0) / 1000
    // For example, 3 725 000 ms gives "1:02:05". Under an hour the minutes are not padded, so 65
    // 000 ms gives "1:05".
    return if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    else "%d:%02d".format(seconds / 60, seconds % 60)
}
