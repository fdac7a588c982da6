/*
 * Turns a video's incident mark, held in seconds, into millisecond ranges reaching DELAY_LENGTH
 * seconds either side and clamped to the video's length. rangesFor gathers timestamps, drops
 * duplicates, then builds each range.
 */
package com.callelia.desktop.utils

import com.callelia.desktop.models.video.Video
import kotlin.ranges.LongRange

/** Timeline ranges in ms around a video's incident time. */
object IncidentHighlights {

    fun rangesFor(video: Video): List<LongRange> {
        val window = DELAY_LENGTH * MS_TO_S
        // A null, zero or negative duration yields no ranges.
        val durationMs = video.metadata.durationInMillis.takeIf { it > 0 } ?: return emptyList()
        return incidentTimestampsMs(video, durationMs)
            .asSequence()
            .distinct()
            .mapNotNull { t -> rangeAround(durationMs, window, t) }
            .toList()
    }

    private fun incidentTimestampsMs(video: Video, durationMs: Long): List<Long> {
        if (durationMs <= 0) return emptyList()
        val sec = video.metadata.incidentMarkTime ?: return emptyList()
        if (sec <= 0) return emptyList()
        val ms = (sec * MS_TO_S).coerceIn(0L, durationMs)
        return listOf(ms)
    }

    private fun rangeAround(durationMs: Long, delayMs: Long, t: Long): LongRange? {
        val clampedT = t.coerceIn(0L, durationMs)
        // Example: an incident at 5 s in a 60 s video gives t=5000, s=max(0, 5000-15000)=0,
        // e=min(60000, 20000)=20000, so the range is 0..20000.
        val s = (clampedT - delayMs).coerceAtLeast(0L)
        val e = (clampedT + delayMs).coerceAtMost(durationMs)
        // A null result for an empty span is dropped by mapNotNull in rangesFor.
        return if (e > s) s..e else null
    }
}
