/*
 * Builds a Video for a file on disk, taking its raw video info from a JSON cache in
 * DataBaseManager or else from FFMpegUtils. From that info it derives times, duration, bitrate,
 * resolution, codecs and device type into a VideoMetadata. getVideoFromFile is the entry point: it
 * calls getMediaMetadata, which caches freshly read info and throws when the info, its metadata or
 * its streams are null. getVideoFromFile turns any exception into a null result, so callers only
 * see a Video or null.
 */
package com.callelia.desktop.models.video

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.FFMpegVideoInfo
import com.callelia.desktop.models.device.DeviceType
import com.callelia.desktop.utils.FFMpegUtils
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.extensions.getFileID
import com.callelia.desktop.utils.extensions.getTimestampInMilliseconds
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import kotlin.jvm.Transient

/**
 * uuid is a constructor parameter with a random default, so data-class equality includes it: two
 * Videos built from the same file with equal fields still compare unequal unless the same uuid is
 * passed.
 */
data class Video(
    val id: Long,
    val name: String,
    val isLockedFile: Boolean,
    var filePath: String,
    val metadata: VideoMetadata,
    @Transient
    var activityData: ActivityData? = null,
    @Transient
    val uuid: String = UUID.randomUUID().toString()
) {

    /**
     * Returns the likely creation time of the video as a LocalDateTime in UTC,
     * built from metadata.likelyCreatedInMillis.
     */
    fun getLocalDateTimeLikelyCreation(): LocalDateTime {
        // The instant is read in UTC, so the result is the UTC wall-clock time of
        // likelyCreatedInMillis, not the machine's local time.
        return LocalDateTime.ofInstant(
            Instant.ofEpochMilli(metadata.likelyCreatedInMillis),
            ZoneId.of("UTC")
        )
    }

    /**
     * Same conversion as getLocalDateTimeLikelyCreation, recomputed on every read.
     */
    val localDateTime: LocalDateTime
        get() = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(metadata.likelyCreatedInMillis),
            ZoneId.of("UTC")
        )

    val isH265: Boolean
        get() {
            // Only the exact string "hevc" counts; a video with no video stream has a null codec
            // name and gives false.
            return metadata.videoCodecName == "hevc"
        }

    companion object {
        suspend fun getVideoFromFile(videoFile: File): Video? {
            return try {
                AppFileLogger.log("getting video info for ${videoFile.name}")
                val mediaMetadata = getMediaMetadata(videoFile)
                val name = videoFile.name
                val id = videoFile.getFileID()
                val isLockedFile = FileUtils.isLockedFile(videoFile)
                val path = videoFile.path
                Video(
                    id = id,
                    name = name,
                    isLockedFile = isLockedFile,
                    filePath = path,
                    metadata = mediaMetadata,
                )
            } catch (e: Exception) {
                // These two exceptions are only logged; every other exception is also flagged and
                // sent to analytics.
                if (e is VideoInfoNullException || e is VideoMetadataNullException) {
                    // When info or metadata are null, there is insufficient information, so we swallow
                    // the exception and log an error.
                    AppFileLogger.log("video info/metadata null for ${videoFile.name}, swallowing exception.")
                } else {
                    AppFileLogger.log("failed to get info for ${videoFile.name}: $e")
                    AnalyticsManager.loggingNeedsSending = true
                    AnalyticsManager.trackException(e)
                }
                null
            }
        }

        private suspend fun getFileCreationTimeInMillis(videoFile: File): Long {
            return FileUtils.getFileCreationTimeInMillis(videoFile)
        }

        private suspend fun getMediaMetadata(videoFile: File): VideoMetadata {
            val id = videoFile.getFileID()
            // The cache key depends only on getFileID, so files with the same id share one cache
            // entry.
            val cachedName = "video_${id}.json"
            // if the video info is cached, use that instead of reading it from the file.
            val cached = DataBaseManager.loadFromCache<FFMpegVideoInfo>(
                cachedName,
                FFMpegVideoInfo.serializer()
            )
            val videoInfo = cached ?: FFMpegUtils.getVideoInfo(videoFile.path)
            ?: throw (VideoInfoNullException(videoFile.name))

            // Only freshly read info is saved. This happens before the metadata and streams
            // checks, so info lacking them is cached and throws again on each later call.
            if (cached == null) {
                DataBaseManager.saveToCache(cachedName, videoInfo, FFMpegVideoInfo.serializer())
            }

            val metadata = videoInfo.metadata ?: throw (VideoMetadataNullException(videoFile.name))
            val streams = videoInfo.streams ?: throw (VideoMetadataNullException(videoFile.name))

            // Offset in milliseconds at the current instant, not at the recording date. UTC+10
            // gives 36,000,000. A time taken from the file's creation uses the offset in effect
            // then instead.
            var currentZoneOffset = ZoneId.systemDefault()
                .rules.getOffset(Instant.now()).totalSeconds * 1000L
            // 0 serves as the "no creation time found" marker for the check below.
            var createdInMillis = 0L

            // if metadata.tags.creationtime exists, use that for creation time.
            val creationTime = metadata.tags?.creationTime
            if (!creationTime.isNullOrBlank()) {
                // An unparsable tag yields 0, which sends the code on to the file-time fallback.
                createdInMillis = creationTime.getTimestampInMilliseconds() ?: 0L
            }
            // otherwise, try using the file creation time.
            if (createdInMillis == 0L) {
                val fileCreatedInMillis = getFileCreationTimeInMillis(videoFile)
                currentZoneOffset = ZoneId.systemDefault()
                    .rules.getOffset(Instant.ofEpochMilli(fileCreatedInMillis)).totalSeconds * 1000L
                // For a file created at epoch 1,000,000 ms under UTC+10, createdInMillis is
                // 1,000,000 + 36,000,000 = 37,000,000, and likelyCreatedInMillis below is back at
                // 1,000,000.
                createdInMillis = fileCreatedInMillis + currentZoneOffset
            }

            // The duration string is in seconds: "12.345" gives 12,345 ms and 12 whole seconds; an
            // unparsable value gives 0.
            val durationInMillis = ((metadata.duration.toDoubleOrNull() ?: 0.0) * 1000.0).toLong()
            val durationInSeconds = durationInMillis / 1000

            // 59 s gives "59 seconds" and 125 s gives "02:05". Minutes are not wrapped into hours,
            // so 3,725 s gives "62:05".
            val formatDuration = if (durationInSeconds < 60) {
                "${durationInSeconds} seconds"
            } else {
                val minutes = durationInSeconds / 60
                val remainingSeconds = durationInSeconds % 60
                String.format("%02d:%02d", minutes, remainingSeconds)
            }

            val bitrate = metadata.bitRate.toLongOrNull() ?: 0
            val bitrateFormatted = when {
                bitrate < 1000 -> "$bitrate bps"
                // 1,500 gives "1.50 Kbps" and 1,500,000 gives "1.50 Mbps". String.format uses the
                // default locale, so the decimal separator can be a comma.
                bitrate < 1_000_000 -> String.format("%.2f Kbps", bitrate.toDouble() / 1000)
                else -> String.format("%.2f Mbps", bitrate.toDouble() / 1_000_000)
            }

            // Only the first video stream is used; with none, the resolution is "0x0" and the
            // frame rate and codec come from null.
            val videoStream = streams.firstOrNull { it.type == "video" }
            val width = videoStream?.width ?: 0
            val height = videoStream?.height ?: 0
            val resolution = "${width}x${height}"

            // toLong throws NumberFormatException on a non-numeric size, which getVideoFromFile
            // catches, reports to analytics and turns into null.
            val sizeInBytes = metadata.size.toLong()
            val sizeFormatted = FileUtils.formatFileSize(sizeInBytes)

            val framerate = FFMpegUtils.formatFrameRate(videoStream?.framerate)
            val videoCodecName = videoStream?.codecName

            val audioStream = streams.firstOrNull { it.type == "audio" }
            val audioCodecName = audioStream?.codecName

            // Exact match on the comment tag; two different tags map to FLY12SPORT, and any other
            // or missing tag gives null.
            val deviceType = when (metadata.tags?.comment) {
                "CarDV-TURNKEY" -> DeviceType.FLY6CE3
                "FLY6 PRO" -> DeviceType.FLY6PRO
                "FLY12 SPORT" -> DeviceType.FLY12SPORT
                "Dogcam" -> DeviceType.FLY12SPORT
                else -> null
            }

            // The creation time is taken as the end of the recording: with createdInMillis
            // 37,000,000 and a duration of 12,345 ms, the start is 36,987,655.
            return VideoMetadata(
                width = width,
                height = height,
                resolution = resolution,
                startTimeInMillis = createdInMillis - durationInMillis,
                endTimeInMillis = createdInMillis,
                likelyCreatedInMillis = createdInMillis - currentZoneOffset,
                durationInMillis = durationInMillis,
                durationFormatted = formatDuration,
                sizeInBytes = sizeInBytes,
                sizeFormatted = sizeFormatted,
                bitRate = bitrate,
                bitRateFormatted = bitrateFormatted,
                framerate = framerate,
                videoCodecName = videoCodecName,
                audioCodecName = audioCodecName,
                deviceType = deviceType
            )
        }
    }
}
