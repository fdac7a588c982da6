/*
 * Generates the media the tests feed the app: mp4 clips rendered by an external ffmpeg, FIT rides
 * written with the Garmin FIT SDK, the same rides as GPX text, and blank PNGs. The FIT and GPX
 * rides share one shape, one point a second. Each point moves 0.0001 degree north, with altitude
 * 10 plus the second and heart rate 120 plus the second, so a test can predict the value at any
 * second. Only the FIT ride records a speed, fixed at 5.
 */
package com.callelia.desktop

import com.garmin.fit.DateTime
import com.garmin.fit.FileEncoder
import com.garmin.fit.FileIdMesg
import com.garmin.fit.RecordMesg
import java.io.File
import java.time.Instant

/** Media files for the tests, made with the system's ffmpeg. */
object TestMedia {
    /** An mp4 clip of [seconds] with the given container tags (written as mp4 metadata), with a tone if [audio]. */
    fun clip(file: File, creationTime: String, seconds: Int = 2, tags: Map<String, String> = emptyMap(), audio: Boolean = false): File {
        file.parentFile.mkdirs()
        // -y overwrites an existing file; the lavfi test pattern is 160x120 at 15 frames a second
        // and has no end of its own.
        val command = mutableListOf("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15")
        if (audio) command += listOf("-f", "lavfi", "-i", "sine=frequency=440")
        // -t cuts the output, and with it the endless pattern and tone, to the requested length;
        // use_metadata_tags lets the extra tags stay in the mp4.
        command += listOf("-t", "$seconds", "-pix_fmt", "yuv420p", "-metadata", "creation_time=$creationTime", "-movflags", "use_metadata_tags")
        tags.forEach { (key, value) -> command += listOf("-metadata", "$key=$value") }
        command += file.path
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        // Standard error is merged and read to its end before waitFor, so ffmpeg cannot block on a
        // full pipe, and its messages end up in the failure text.
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "ffmpeg failed: $output" }
        return file
    }

    /** A FIT ride of [seconds] seconds from [start], heading north from 51.5 N 0.1 W, one point a second. */
    fun fitRide(file: File, start: Instant, seconds: Int): File {
        file.parentFile.mkdirs()
        val encoder = FileEncoder(file)
        encoder.write(FileIdMesg().apply {
            type = com.garmin.fit.File.ACTIVITY
            manufacturer = 1
            serialNumber = 1L
            timeCreated = DateTime(java.util.Date.from(start))
        })
        repeat(seconds) { second ->
            encoder.write(RecordMesg().apply {
                timestamp = DateTime(java.util.Date.from(start.plusSeconds(second.toLong())))
                // Degrees are scaled by 2^31/180 into the integer FIT position unit; at second 10
                // the latitude is 51.501.
                positionLat = ((51.5 + second * 0.0001) * 2147483648.0 / 180.0).toInt()
                positionLong = (-0.1 * 2147483648.0 / 180.0).toInt()
                altitude = 10f + second
                heartRate = (120 + second).toShort()
                speed = 5f
            })
        }
        // Closing ends the encoder's output, so the file is complete before it is returned.
        encoder.close()
        return file
    }

    /** The same ride as [fitRide] as a GPX track named [name], without the speed. */
    fun gpxRide(file: File, start: Instant, seconds: Int, name: String): File = file.apply {
        parentFile.mkdirs()
        // Points match the FIT ride's records, but positions are in plain degrees and times are
        // ISO instants.
        val points = (0 until seconds).joinToString("\n") { second ->
            """<trkpt lat="${51.5 + second * 0.0001}" lon="-0.1"><ele>${10 + second}</ele><time>${start.plusSeconds(second.toLong())}</time>""" +
                """<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>${120 + second}</gpxtpx:hr></gpxtpx:TrackPointExtension></extensions></trkpt>"""
        }
        writeText(
            """<?xml version="1.0"?><gpx version="1.1" xmlns="http://www.topografix.com/GPX/1/1" xmlns:gpxtpx="http://www.garmin.com/xmlschemas/TrackPointExtension/v1">
            |<trk><name>$name</name><trkseg>$points</trkseg></trk></gpx>""".trimMargin()
        )
    }

    /** A small PNG photo. */
    fun photo(file: File, width: Int = 40, height: Int = 30): File {
        file.parentFile.mkdirs()
        // A new TYPE_INT_RGB image holds only zero pixels, so the photo is plain black.
        val image = java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB)
        javax.imageio.ImageIO.write(image, "png", file)
        return file
    }
}
