/*
 * Builds Video values for clip files, either as quick stubs from file attributes or with full
 * metadata read from a per-file JSON cache, which falls back to an FFmpeg probe. getVideoFromFile
 * calls getMediaMetadata, which loads the cache entry keyed by file ID and formats duration, bit
 * rate, size and frame rate. It infers the device from the comment tag and reads the incident
 * mark, EIS and firmware extras only for listed devices on new enough firmware. Missing tag
 * defaults are written back so the cache holds what was returned, and setReviewedStatus edits the
 * same entry, so its change appears on the next load.
 */
package com.callelia.desktop.models.video

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.FFMpegTags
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
import kotlin.comparisons.compareValuesBy
import kotlin.jvm.Transient

/**
 * Because this is a data class, equals and hashCode cover every constructor property, including
 * the random uuid, so two Video objects built separately from the same file are unequal; copy()
 * keeps the uuid and the trim values unless they are passed in.
 */
data class Video(
    val id: Long,
    val name: String,
    val isLockedFile: Boolean,
    var filePath: String,
    var isSavedVideo: Boolean = false,
    val metadata: VideoMetadata,
    @Transient var trimStartMs: Long = 0L,
    @Transient var trimEndMs: Long = metadata.durationInMillis,
    @Transient var activityData: ActivityData? = null,
    @Transient val uuid: String = UUID.randomUUID().toString(),
    val previewFilePath: String? = null,
    @Transient val isMetadataLoaded: Boolean = true,
    @Transient val isCorrupt: Boolean = false,
) {

    /**
     * A trimEndMs of zero or less means no end is set and falls back to the full duration; e.g.
     * duration 30000, start 5000, end 0 gives 25000, and a start past the end gives 0 rather than
     * a negative value. This also covers a stub, whose trimEndMs defaults to 0, later copied with
     * real metadata.
     */
    fun trimmedDuration(): Long {
        val effectiveEnd = if (trimEndMs <= 0L) metadata.durationInMillis else trimEndMs
        return (effectiveEnd - trimStartMs).coerceAtLeast(0L)
    }

    /**
     * Reads likelyCreatedInMillis as an epoch instant and expresses it as a UTC wall-clock time,
     * not in the system zone; localDateTimeLikelyCreation below computes the same value.
     */
    val localDateTime: LocalDateTime
        get() = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(metadata.likelyCreatedInMillis),
            ZoneId.of("UTC")
        )

    /**
     * Exact match on the codec name from FFmpeg; a null or differently spelled name yields false.
     */
    val isH265: Boolean
        get() = metadata.videoCodecName == "hevc"

    val localDateTimeLikelyCreation: LocalDateTime
        get() = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(metadata.likelyCreatedInMillis),
            ZoneId.of("UTC")
        )

    companion object {
        // Fills the text fields of a stub's metadata until real metadata is loaded.
        private const val METADATA_PLACEHOLDER = "—"

        /**
         * Minimum dsp_fw (as SemVer) required to trust extras for each device.
         * Devices not listed here won't use new meta data extras.
         */
        private val MIN_FW_BY_DEVICE: Map<DeviceType, SemVer> = mapOf(
            DeviceType.FLY6PRO to SemVer(2, 1, 0),
            DeviceType.FLY12SPORT to SemVer(2, 0, 6)
        )


        /** The system time zone's offset from UTC at [instant], in ms. */
        private fun zoneOffsetMillisAt(instant: Instant): Long =
            ZoneId.systemDefault().rules.getOffset(instant).totalSeconds * 1000L

        /**
         * Returns a Video with a placeholder VideoMetadata and isMetadataLoaded = false.
         */
        suspend fun stubFromFile(videoFile: File, corrupt: Boolean = false): Video {
            val fileCreationTimeInMillis = getFileCreationTimeInMillis(videoFile)
            // The offset in effect when the file was created, so a clip made under the other
            // daylight saving state keeps its local time.
            val currentZoneOffset = zoneOffsetMillisAt(Instant.ofEpochMilli(fileCreationTimeInMillis))
            val likelyCreatedInMillis = fileCreationTimeInMillis + currentZoneOffset
            val fileSize = videoFile.length()
            val formattedSize = FileUtils.formatFileSize(fileSize)

            // Zero dimensions, duration and bit rate, with dashes for the text. First and last
            // frame both hold the offset-shifted local time, and likelyCreatedInMillis subtracts
            // the offset back out, leaving the raw file creation epoch, the same scheme
            // getMediaMetadata uses. Since durationInMillis is 0, the Video's default trimEndMs is
            // 0 too.
            val placeholder = VideoMetadata(
                width = 0,
                height = 0,
                resolution = METADATA_PLACEHOLDER,
                firstFrameInMillis = likelyCreatedInMillis,
                lastFrameInMillis = likelyCreatedInMillis,
                likelyCreatedInMillis = likelyCreatedInMillis - currentZoneOffset,
                durationInMillis = 0L,
                duration = METADATA_PLACEHOLDER,
                fileSizeInBytes = fileSize,
                formattedFileSize = formattedSize,
                bitRateInBits = 0L,
                formattedBitRate = METADATA_PLACEHOLDER,
                formattedFrameRate = METADATA_PLACEHOLDER,
            )

            // isMetadataLoaded = false marks this as a stub; isSavedVideo keeps its default false
            // because no cache entry is read here.
            return Video(
                id = videoFile.getFileID(),
                name = videoFile.name,
                isLockedFile = FileUtils.isLockedFile(videoFile),
                filePath = videoFile.path,
                metadata = placeholder,
                isMetadataLoaded = false,
                isCorrupt = corrupt,
            )
        }

        // Updates the isReviewed tag in the cached FFmpeg info under the same key getMediaMetadata
        // uses, so the next getVideoFromFile for this file returns the new value. With no cache
        // entry it does nothing.
        suspend fun setReviewedStatus(videoFile: File, reviewed: Boolean) {
            val key = "video_${videoFile.getFileID()}.json"
            val cached = DataBaseManager.loadFromCache(key, FFMpegVideoInfo.serializer()) ?: return

            val meta = cached.metadata
            val tags = meta?.tags ?: FFMpegTags()

            // String.toBoolean is true only for "true" in any case, so a value such as "yes"
            // counts as false; a missing tag stays null, never matches, and the value is always
            // written.
            val current = tags.isReviewed?.toBoolean()
            if (current == reviewed) return

            // Stored as the lowercase string "true" or "false", which getMediaMetadata compares
            // ignoring case.
            val updatedTags = tags.copy(isReviewed = reviewed.toString().lowercase())
            val updatedMeta = meta?.copy(tags = updatedTags)
            val updated = cached.copy(metadata = updatedMeta)

            DataBaseManager.saveToCache(key, updated, FFMpegVideoInfo.serializer())
        }


        // Returns null both when no metadata can be produced and on any exception, so callers
        // cannot tell the reasons apart from the result, only from the logs. isSavedVideo falls
        // back to false when the metadata leaves it null.
        suspend fun getVideoFromFile(videoFile: File): Video? {
            return try {
                val metadata = getMediaMetadata(videoFile) ?: return null

                Video(
                    id = videoFile.getFileID(),
                    name = videoFile.name,
                    isLockedFile = FileUtils.isLockedFile(videoFile),
                    isSavedVideo = metadata.isSavedVideo ?: false,
                    filePath = videoFile.path,
                    metadata = metadata,
                )
            } catch (ex: Exception) {
                // These two are only logged; every other exception also flags logs for sending and
                // is tracked in analytics.
                if (ex is VideoInfoNullException || ex is VideoMetadataNullException) {
                    AppFileLogger.log("video info/metadata null for ${videoFile.name}, swallowing exception.")
                    return null
                }

                AppFileLogger.log("failed to get info for ${videoFile.name}: $ex")
                AnalyticsManager.flagLogsForSending("videoInfoFailed")
                AnalyticsManager.trackException(ex)
                null
            }
        }

        private suspend fun getFileCreationTimeInMillis(videoFile: File): Long {
            return FileUtils.getFileCreationTimeInMillis(videoFile)
        }

        // Steps run in order: cache or FFmpeg probe, times, duration, bit rate, resolution,
        // codecs, device, firmware-gated extras, tag defaults, cache write, then the
        // VideoMetadata. Missing info throws, while a failure in the extras stage returns null.
        private suspend fun getMediaMetadata(videoFile: File): VideoMetadata? {
            val key = "video_${videoFile.getFileID()}.json"

            // An entry that fails to decode is logged in raw form, deleted and reported, then
            // treated as absent, so the file is probed again and the fresh result is saved below.
            val cached: FFMpegVideoInfo? = try {
                DataBaseManager.loadFromCache(key, FFMpegVideoInfo.serializer())
            } catch (ex: Exception) {
                AppFileLogger.logVerbose("Caught exception: $ex")
                val rawFile = DataBaseManager.loadTextFromCache(key)
                AppFileLogger.logVerbose("Raw file: \n $rawFile")
                // reset it
                DataBaseManager.deleteFile(key)

                // track it so we know
                AnalyticsManager.trackIssue("Caught an exception in cached data using Video::getMediaMetadata. Exception: $ex")
                null
            }

            // If not cached or broken cache, fetch from ffmpeg
            var info = cached ?: FFMpegUtils.getVideoInfo(videoFile.path)
            ?: throw VideoInfoNullException(videoFile.name)

            // Either missing part throws the same exception type, which getVideoFromFile turns
            // into a quiet null.
            val metadata = info.metadata ?: throw VideoMetadataNullException(videoFile.name)
            val ffmpegStreams = info.streams ?: throw VideoMetadataNullException(videoFile.name)

            // The offset at the current instant; a time taken from the file's creation uses the
            // offset in effect then instead.
            var currentZoneOffset = zoneOffsetMillisAt(Instant.now())


            // A non-blank creation_time tag is used as-is and keeps the current offset; a missing,
            // blank or unparseable tag leaves 0, which selects the file creation time.
            var likelyCreatedInMillis = 0L
            metadata.tags?.creationTime?.takeIf { it.isNotBlank() }?.let {
                likelyCreatedInMillis = getTimestampInMilliseconds(it) ?: 0L
            }

            if (likelyCreatedInMillis == 0L) {
                // fall back to the file creation time instead.
                val fileCreatedInMillis = getFileCreationTimeInMillis(videoFile)
                // Here the offset is taken at the file creation instant and added, so the later
                // subtraction for likelyCreatedInMillis gives back the raw file time; e.g. created
                // at epoch E under +01:00, lastFrame is E + 3600000 and likelyCreatedInMillis is
                // E.
                currentZoneOffset = zoneOffsetMillisAt(Instant.ofEpochMilli(fileCreatedInMillis))
                likelyCreatedInMillis = fileCreatedInMillis + currentZoneOffset
            }


            // FFmpeg reports duration in seconds as text, and a non-numeric value gives 0; e.g.
            // "125.7" becomes 125700 ms and 125 whole seconds.
            val durationInSeconds = metadata.duration.toDoubleOrNull() ?: 0.0
            val durationInMillis = (durationInSeconds * 1000).toLong()

            val durationInWholeSeconds = durationInMillis / 1000

            // Under a minute prints e.g. "12 seconds"; otherwise minutes:seconds, so 125 becomes
            // "02:05", and minutes are not capped, so 6000 s prints "100:00".
            val formattedDuration = if (durationInWholeSeconds < 60) {
                "$durationInWholeSeconds seconds"
            } else {
                val minutes = durationInWholeSeconds / 60
                val seconds = durationInWholeSeconds % 60
                String.format("%02d:%02d", minutes, seconds)
            }


            // An unparseable bit rate gives 0, shown as "0 bps".
            val bitRate: Long = metadata.bitRate.toLongOrNull() ?: 0L
            val formattedBitRate: String

            // Scales by thousands: 999 gives "999 bps", 1500 gives "1.50 Kbps", 2500000 gives
            // "2.50 Mbps". String.format uses the default locale, so the decimal separator may
            // differ.
            if (bitRate < 1000) {
                formattedBitRate = "$bitRate bps"
            } else if (bitRate < 1_000_000) {
                formattedBitRate = String.format("%.2f Kbps", bitRate / 1000.0)
            } else {
                formattedBitRate = String.format("%.2f Mbps", bitRate / 1_000_000.0)
            }


            // include video width / height/ resolution
            val videoStream = ffmpegStreams.firstOrNull { it.type == "video" }
            // Only the first video stream counts; with none, resolution reads "0x0" and the frame
            // rate is formatted from null.
            val width = videoStream?.width ?: 0
            val height = videoStream?.height ?: 0
            val resolution = "${width}x${height}"

            val fileSize = metadata.size.toLong()
            val formattedFileSize = FileUtils.formatFileSize(fileSize)

            val frameRate: String? =
                FFMpegUtils.formatFrameRate(videoStream?.framerate)

            // video codec name
            val videoCodec = ffmpegStreams.firstOrNull { it.type == "video" }?.codecName
            // audio codec name
            val audioCodec = ffmpegStreams.firstOrNull { it.type == "audio" }?.codecName
            var deviceType: DeviceType? = null

            val comment = metadata.tags?.comment
            // "Dogcam" is also treated as FLY12SPORT; any other or missing comment leaves
            // deviceType null, which later disables the extras.
            when (comment) {
                "FLY6 PRO" -> {
                    deviceType = DeviceType.FLY6PRO
                }

                "FLY12 SPORT" -> {
                    deviceType = DeviceType.FLY12SPORT
                }

                "Dogcam" -> {
                    deviceType = DeviceType.FLY12SPORT
                }

                "CarDV-TURNKEY" -> {
                    deviceType = DeviceType.FLY6CE3
                }
            }

            // Everything from here to the return, including the cache write, shares one catch that
            // returns null.
            try {
                val rawExtra = metadata.tags?.originalFormat
                var incidentMarkTime: Long? = null // seconds if present, else null
                var gpsIsEis: Boolean? = null
                var dspFirmware: String? = null
                val parsed = extractNewMetatags(rawExtra)

                // Devices with no minimum firmware entry never use the extras; shouldUseNewExtras
                // checks the same map and also the reported firmware.
                val parsedExtraValuesAllowed = deviceType in MIN_FW_BY_DEVICE.keys

                if (parsedExtraValuesAllowed && shouldUseNewExtras(deviceType, parsed)) {
                    // IMT="min:sec" -> seconds
                    incidentMarkTime = parseImtSeconds(parsed["IMT"])
                    // True only for exactly "1"; any other present value is false, and absence
                    // leaves null.
                    gpsIsEis = parsed["EIS"]?.let { it == "1" }
                    dspFirmware = parsed["FW"].orNullIfBlankOrLiteralNull()
                }

                //  One-shot default ONLY if isReviewed is missing AND IMT is present.
                //  Do not auto-add isReviewed when no IMT is found.
                //  Only add isSavedVideo if it's missing.
                var tags = metadata.tags ?: FFMpegTags()
                var mutated = false

                // These are null only when the tag is absent; any present value, even "yes",
                // becomes false rather than null, so it is never overwritten below.
                val currentIsReviewed = tags.isReviewed?.equals("true", ignoreCase = true)
                val currentIsSavedVideo = tags.isSavedVideo?.equals("true", ignoreCase = true)

                if (incidentMarkTime != null && currentIsReviewed == null) {
                    tags = tags.copy(isReviewed = "false")
                    mutated = true
                }
                if (currentIsSavedVideo == null) {
                    tags = tags.copy(isSavedVideo = "false")
                    mutated = true
                }

                // info.metadata is the object metadata came from, so the copy only swaps in the
                // new tags and the fields read above stay the same.
                if (mutated) {
                    val updatedMetadata = (info.metadata ?: metadata).copy(tags = tags)
                    info = info.copy(metadata = updatedMetadata)
                }

                // Reflect decisions above into returned metadata (null = unknown)
                val finalTags = info.metadata?.tags ?: tags
                val isReviewed = finalTags.isReviewed?.equals("true", ignoreCase = true)

                // After the defaulting above, this is never null.
                val isSavedVideo = tags.isSavedVideo?.equals("true", ignoreCase = true)

                // persist exactly what we keep in memory
                if (cached == null || mutated) {
                    // Writes after a fresh probe or when defaults were added, so a later load of
                    // an unchanged entry skips the write.
                    DataBaseManager.saveToCache(key, info, FFMpegVideoInfo.serializer())
                }

                return VideoMetadata(
                    width = width,
                    height = height,
                    resolution = resolution,
                    firstFrameInMillis = (likelyCreatedInMillis - durationInMillis),
                    lastFrameInMillis = likelyCreatedInMillis,
                    likelyCreatedInMillis = (likelyCreatedInMillis - currentZoneOffset),
                    durationInMillis = durationInMillis,
                    duration = formattedDuration,
                    fileSizeInBytes = fileSize,
                    formattedFileSize = formattedFileSize,
                    bitRateInBits = bitRate,
                    formattedBitRate = formattedBitRate,
                    formattedFrameRate = frameRate,
                    videoCodecName = videoCodec,
                    audioCodecName = audioCodec,
                    deviceType = deviceType,
                    incidentMarkTime = incidentMarkTime,
                    dspFirmware = dspFirmware,
                    isEIS = gpsIsEis,
                    isReviewed = isReviewed,
                    isSavedVideo = isSavedVideo
                )
            } catch (ex: Exception) {
                // Logs whether the entry came from the cache, then reports the issue; the caller
                // gets null, as for missing metadata.
                AppFileLogger.logVerbose("Caught exception: $ex")
                AppFileLogger.logVerbose("Data ${if (cached != null) "was" else "was not"} cached.")
                AnalyticsManager.trackIssue("Caught an exception from new meta tags using Video::getMediaMetadata. Exception: $ex")
                return null
            }

        }


        // Parses the originalFormat tag as brace-wrapped key=value pairs; e.g. "{IMT=3:07, EIS=1,
        // FW=2.1.0}" yields IMT to "3:07", EIS to "1" and FW to "2.1.0". Text not starting with
        // "{" yields an empty map.
        private fun extractNewMetatags(raw: String?): Map<String, String> {
            if (raw.isNullOrBlank()) return emptyMap()

            val trimmed = raw.trim()
            if (!trimmed.startsWith("{")) return emptyMap()

            // Grab key=value segments that aren't crossing commas/braces
            val kvRegex = Regex("\\s*([A-Za-z0-9_]+)\\s*=\\s*([^,}]*)")
            // The regex runs on the untrimmed string. Values end at a comma or closing brace, so
            // they cannot contain commas, and associate keeps the last of duplicate keys.
            return kvRegex.findAll(raw)
                .associate { match ->
                    val key = match.groupValues[1] // key
                    val value = match.groupValues[2].trim() // value
                    key to value
                }
        }

        // Compares major, then minor, then patch numerically, so 2.0.10 ranks above 2.0.6.
        private data class SemVer(val major: Int, val minor: Int, val patch: Int) : Comparable<SemVer> {
            override fun compareTo(other: SemVer): Int =
                compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch })
        }

        // Parses "major.minor.patch"; missing or non-numeric minor/patch count as 0.
        private fun parseSemVer(s: String?): SemVer? = runCatching {
            // A null string throws here and runCatching turns it into null; a non-numeric major
            // such as "v2" also yields null, while "2.1" reads as 2.1.0.
            val parts = s!!.split(".")
            val major = parts.getOrNull(0)?.toInt() ?: return null
            val minor = parts.getOrNull(1)?.toIntOrNull() ?: 0
            val patch = parts.getOrNull(2)?.toIntOrNull() ?: 0
            SemVer(major, minor, patch)
        }.getOrNull()

        // Trimmed value, or null when it is blank or the literal "null".
        private fun String?.orNullIfBlankOrLiteralNull(): String? =
            this?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

        // "min:sec" -> total seconds; seconds must be in 0..59.
        private fun parseImtSeconds(raw: String?): Long? {
            // "3:07" gives 187; "3:60", "3" and "1:2:3" all give null.
            val v = raw.orNullIfBlankOrLiteralNull() ?: return null
            val parts = v.split(':')
            if (parts.size != 2) return null
            val m = parts[0].toLongOrNull() ?: return null
            val s = parts[1].toLongOrNull() ?: return null
            if (s !in 0L until 60L) return null
            return m * 60 + s
        }

        // Extras are trusted only when the reported firmware meets the device's minimum.
        private fun shouldUseNewExtras(deviceType: DeviceType?, data: Map<String, String>): Boolean {
            // A FLY12SPORT reporting FW "2.0.5" is rejected and one reporting "2.0.6" is accepted;
            // a device missing from MIN_FW_BY_DEVICE, a missing FW or an unparseable one all
            // return false.
            val min = deviceType?.let { MIN_FW_BY_DEVICE[it] } ?: return false
            val fw = data["FW"].orNullIfBlankOrLiteralNull() ?: return false
            val cur = parseSemVer(fw) ?: return false
            return cur >= min
        }

    }
}
