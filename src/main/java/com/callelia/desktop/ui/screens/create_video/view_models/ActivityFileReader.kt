/*
 * Turns a FIT or GPX file into the time series the video editor plays against. read picks a parser
 * by extension, each parser yields Samples that all carry a time and a position, and build turns
 * the time-sorted samples into per-sample series. build fills gaps from the positions: a missing
 * distance is the running sum of haversine steps, a missing speed is that step's distance over its
 * seconds, and gradient is rise over run. Every series keeps exactly one entry per sample, so an
 * index found in the time list also indexes every metric and the location list.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.ActivitySummary
import com.callelia.desktop.models.GeoPoint
import com.callelia.desktop.models.GraduatedData
import com.callelia.desktop.models.settings.ActivityDataSource
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import net.studioblueplanet.fitreader.FitReader
import org.w3c.dom.Element

/**
 * Reads an activity file, FIT (through FitReader) or GPX (its track points), into [ActivityData].
 * Times are kept as UTC wall-clock, as the videos' likely creation times are. Missing speeds and
 * distances are worked out from the positions.
 */
object ActivityFileReader {
    /**
     * Mean Earth radius used by the haversine distance, so every derived distance and speed comes
     * out in metres and metres per second.
     */
    private const val EARTH_RADIUS_M = 6_371_000.0

    /** One point of the file, before the series are built. */
    internal data class Sample(
        val time: Instant,
        val latitude: Double,
        val longitude: Double,
        val altitude: Double?,
        val speed: Double?,
        val heartRate: Double?,
        val cadence: Double?,
        val power: Double?,
        val distance: Double?,
    )

    /** The file's activity, or null when it holds no positioned points. */
    fun read(file: File): ActivityData? {
        /**
         * Only a .gpx extension, in any letter case, goes to the XML parser; every other extension
         * is read as FIT.
         */
        val (name, samples) = if (file.extension.equals("gpx", ignoreCase = true)) readGpx(file) else readFit(file)
        /**
         * Sorting first matters: build takes the first and last samples as start and end and
         * derives distances and speeds from neighbours, which out of order would give wrong or
         * negative steps. sortedBy is stable, so samples with equal times keep file order.
         */
        return build(name, samples.sortedBy { it.time })
    }

    /**
     * Records without a latitude or longitude are dropped, so the map and the derived distances
     * only ever see positioned points; the other fields pass through, null when the record lacks
     * them.
     */
    private fun readFit(file: File): Pair<String, List<Sample>> =
        file.nameWithoutExtension to FitReader.getInstance().readRecords(file).mapNotNull { record ->
            val latitude = record.latitude ?: return@mapNotNull null
            val longitude = record.longitude ?: return@mapNotNull null
            Sample(record.time, latitude, longitude, record.altitude, record.speed, record.heartRate, record.cadence, record.power, record.distance)
        }

    private fun readGpx(file: File): Pair<String, List<Sample>> {
        // Namespace awareness is on so that the "*" wildcard in getElementsByTagNameNS matches
        // elements by local name whatever namespace they are in.
        val document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(file)
        // The first name element anywhere in the document is the activity name; a missing or blank
        // one falls back to the file name without its extension.
        val name = document.getElementsByTagNameNS("*", "name").item(0)?.textContent?.trim()?.ifEmpty { null } ?: file.nameWithoutExtension
        val points = document.getElementsByTagNameNS("*", "trkpt")
        val samples = (0 until points.length).mapNotNull { index ->
            val point = points.item(index) as Element
            // A track point is skipped when its time is missing or rejected by Instant.parse, and
            // likewise below when lat or lon is not a number, so such points never reach build.
            val time = point.child("time")?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return@mapNotNull null
            Sample(
                time = time,
                latitude = point.getAttribute("lat").toDoubleOrNull() ?: return@mapNotNull null,
                longitude = point.getAttribute("lon").toDoubleOrNull() ?: return@mapNotNull null,
                altitude = point.child("ele")?.toDoubleOrNull(),
                speed = point.child("speed")?.toDoubleOrNull(),
                heartRate = point.child("hr")?.toDoubleOrNull(),
                cadence = point.child("cad")?.toDoubleOrNull(),
                power = point.child("power")?.toDoubleOrNull(),
                distance = null,
            )
        }
        return name to samples
    }

    /** The text of the first descendant with this local name (GPX extensions come in several namespaces). */
    private fun Element.child(localName: String): String? =
        getElementsByTagNameNS("*", localName).item(0)?.textContent?.trim()

    /**
     * Returns null for no samples; otherwise it expects them already sorted by time, as read
     * provides.
     */
    internal fun build(name: String, samples: List<Sample>): ActivityData? {
        if (samples.isEmpty()) return null
        val start = samples.first().time
        // Instants become offset-free wall-clock times at UTC; this sorted list is what the view
        // model binary-searches for each second of the clips.
        val times = samples.map { LocalDateTime.ofInstant(it.time, ZoneOffset.UTC) }
        val distances = mutableListOf<Double>()
        // A sample's own distance wins; otherwise it is the previous running total plus the
        // haversine step, so the first sample starts at 0 m. With mixed input the gaps continue
        // from the last recorded distance.
        samples.forEachIndexed { index, sample ->
            distances += sample.distance ?: if (index == 0) 0.0 else distances[index - 1] + metresBetween(samples[index - 1], sample)
        }
        val speeds = samples.mapIndexed { index, sample ->
            sample.speed ?: if (index == 0) 0.0 else {
                // Milliseconds over 1000 keep sub-second gaps: two samples 500 ms and 4 m apart
                // give 8 m/s. Equal times give 0 instead of a division by zero.
                val seconds = Duration.between(samples[index - 1].time, sample.time).toMillis() / 1000.0
                if (seconds > 0) (distances[index] - distances[index - 1]) / seconds else 0.0
            }
        }
        // Gradient is percent rise over run: 2 m of climb over a 40 m step gives 2 / 40 * 100 = 5.
        // It is 0 for the first sample, when either altitude is missing, and when the step did not
        // move, which also keeps a zero run from dividing.
        val gradients = samples.mapIndexed { index, sample ->
            val previous = samples.getOrNull(index - 1)
            val run = if (index == 0) 0.0 else distances[index] - distances[index - 1]
            if (previous?.altitude != null && sample.altitude != null && run > 0) (sample.altitude - previous.altitude) / run * 100 else 0.0
        }
        val points = samples.mapIndexed { index, sample ->
            val next = samples.getOrNull(index + 1)
            // Each point's bearing faces the next sample; the last point has no next one and gets
            // 0.
            GeoPoint(sample.latitude, sample.longitude, times[index], if (next != null) bearing(sample, next) else 0.0)
        }
        // Nulls become 0.0, so a metric the file lacks reads as a series of zeros, which
        // hasMetricDashboardData in the view model treats as no data.
        fun series(values: List<Double?>) = values.map { GraduatedData(it ?: 0.0, 0) }
        val end = times.last()
        return ActivityData(
            summary = ActivitySummary(
                startTime = times.first(),
                endTime = end,
                elapsedTime = Duration.between(start, samples.last().time),
                firstGeoPoint = points.first(),
                lastGeoPoint = points.last(),
                name = name,
                city = null,
                formattedTime = times.first().format(DateTimeFormatter.ofPattern("HH:mm")),
                formattedDate = Date.from(start),
            ),
            location = points,
            velocity = series(speeds),
            altitude = series(samples.map { it.altitude }),
            gradient = series(gradients),
            cadence = series(samples.map { it.cadence }),
            heartRate = series(samples.map { it.heartRate }),
            watts = series(samples.map { it.power }),
            distance = series(distances),
            time = times,
            duration = samples.map { Duration.between(start, it.time).seconds },
            source = ActivityDataSource.FIT,
            stravaActivityId = 0L,
            isTimezoneMatching = true,
        ).apply { calculateWeight() }
    }

    /**
     * Haversine distance: h is the squared half-chord between the points and atan2 of sqrt(h) and
     * sqrt(1 - h) gives the central angle. One degree of latitude gives 6,371,000 * π / 180, about
     * 111,195 m.
     */
    private fun metresBetween(a: Sample, b: Sample): Double {
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_M * atan2(sqrt(h), sqrt(1 - h))
    }

    /**
     * Initial great-circle bearing from a to b in degrees, 0 north and 90 east. atan2 returns
     * -180..180; adding 360 and taking % 360 maps it into 0 until 360, so due west is 270 rather
     * than -90.
     */
    private fun bearing(a: Sample, b: Sample): Double {
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }
}
