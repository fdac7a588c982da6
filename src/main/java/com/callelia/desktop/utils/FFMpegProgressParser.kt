/*
 * Turns ffmpeg progress lines into FFMpegProgress values for a known total duration. parseProgress
 * reads the time= and speed= fields and computes the percentage done and the wall-clock time left.
 * It stores each result, so a null or unparsable line returns the last good value instead.
 */
package com.callelia.desktop.utils

import java.time.Duration

class FFMpegProgressParser(private val totalVideoDuration: Duration) {

    /**
     * Last successful result; it is returned when a later line is null or fails to parse.
     */
    private var oldProgress: FFMpegProgress? = null

    fun parseProgress(progress: String?): FFMpegProgress {
        progress?.let { event ->
            try {
                println("parse string: $event")
                // Extract elapsed time and speed from the progress string
                val timeMarker = "time="
                val speedMarker = "speed="

                // Find the positions of markers
                val timeIndex = event.indexOf(timeMarker)
                val speedIndex = event.indexOf(speedMarker)

                if (timeIndex == -1 || speedIndex == -1) {
                    // Lines without both markers give a zero result and leave the stored value
                    // untouched.
                    return FFMpegProgress(0.0, Duration.ZERO, totalVideoDuration)
                }

                // Extract values
                val elapsedString = event.substring(timeIndex + timeMarker.length, timeIndex + timeMarker.length + 8)
                val speedString = event.substringAfter(speedMarker)

                // For speed=2.0x the text after the marker is 2.0x, and the part before x parses
                // to 2.0.
                val speed = speedString.split("x")[0].toDouble()

                // Parse values into standard formats
                val elapsedTime = parseDuration(elapsedString)
                // Uses whole seconds only: 90 s elapsed of 300 s gives 30.0.
                val progressValue = (elapsedTime.seconds.toDouble() / totalVideoDuration.seconds) * 100

                val remainingVideoDuration = totalVideoDuration.minus(elapsedTime)
                // Remaining milliseconds divided by speed times 1000 gives real seconds: 210000 /
                // 2000 = 105 s at 2x, and the long division drops any fraction.
                val remainingRealTime = remainingVideoDuration.toMillis() / (speed * 1000).toLong()
                val remainingRealTimeDuration = Duration.ofSeconds(remainingRealTime)

                // Store the parsed data
                oldProgress = FFMpegProgress(
                    progress = progressValue,
                    time = elapsedTime,
                    duration = totalVideoDuration,
                    remainingTimeToCompleteInRealTime = remainingRealTimeDuration
                )
            } catch (ex: Exception) {
                // Handle parsing errors gracefully
                println("Error occurred while parsing progress: ${ex.message}")
            }
        }
        return oldProgress ?: FFMpegProgress(0.0, Duration.ZERO, totalVideoDuration)
    }

    // Helper function to parse timestamps like "00:01:23"
    private fun parseDuration(durationString: String): Duration {
        val parts = durationString.split(":").map { it.toLong() }
        // Expects three parts; fewer parts or non-numeric text throws, which parseProgress
        // catches.
        return Duration.ofHours(parts[0]).plusMinutes(parts[1]).plusSeconds(parts[2])
    }
}
