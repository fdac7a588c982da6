package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.models.FFMpegStream
import com.callelia.desktop.models.FFMpegVideoInfo
import com.callelia.desktop.models.settings.ExportQuality
import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.models.video.VideoOverlay
import com.callelia.desktop.utils.extensions.isMacOs
import com.callelia.desktop.utils.extensions.toFFMpegTimeStamp
import com.callelia.desktop.utils.extensions.toFFMpegTimeStampWithoutMillis
import com.callelia.desktop.utils.extensions.toStringWithMillis
import java.io.File
import java.time.Duration
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import oshi.SystemInfo

@Suppress("MemberVisibilityCanBePrivate")
object FFMpegUtils {

    /** How long each bumper frame is shown. */
    private const val BUMPER_SECONDS_PER_FRAME = 1L

    /**
     * Requires the compose.application.resources.dir system property, with the ffmpeg and ffprobe
     * binaries directly inside that folder.
     */
    private val ffMpegPath: String by lazy {
        File(System.getProperty("compose.application.resources.dir"))
            .resolve("ffmpeg").path
    }

    private val ffProbePath: String by lazy {
        File(System.getProperty("compose.application.resources.dir"))
            .resolve("ffprobe").path
    }

    /**
     * Logging here reads both lazy paths, so they are resolved on first use of this object rather
     * than on the first command.
     */
    init {
        AppFileLogger.log("ffMpegPath: $ffMpegPath")
        AppFileLogger.log("ffProbePath: $ffProbePath")
    }

    suspend fun getVideoInfo(videoFilePath: String): FFMpegVideoInfo? {
        // -v quiet keeps log text out of stdout, so the output is only the JSON document.
        val command = listOf(
            ffProbePath, "-v", "quiet", "-print_format", "json",
            "-show_format", "-show_streams", videoFilePath
        )

        val jsonString = CommandUtils.executeCommand(command)

        // Empty output means ffprobe printed nothing. Every failure path returns null.
        if (jsonString.isNotEmpty()) {
            try {
                // Fields in the ffprobe JSON that FFMpegVideoInfo does not declare are skipped.
                // Values that do not fit a property fall back to its default instead of failing
                // the whole decode.
                val json = Json {
                    ignoreUnknownKeys = true
                    coerceInputValues = true
                    isLenient = true
                }
                val videoInfo = json.decodeFromString<FFMpegVideoInfo>(jsonString)

                // Validate required fields exist
                if (videoInfo.streams.isNullOrEmpty()) {
                    AppFileLogger.log("Warning: No streams found in video file: $videoFilePath")
                    AppFileLogger.log("$videoFilePath is likely corrupt.")
                    return null
                }
                if (videoInfo.metadata == null) {
                    AppFileLogger.log("Warning: No metadata found in video file: $videoFilePath")
                    AppFileLogger.log("$videoFilePath is likely corrupt.")
                    return null
                }
                return videoInfo
            } catch (e: Exception) {
                AppFileLogger.log("Error parsing ffprobe output for $videoFilePath")
                AppFileLogger.log("JSON output: $jsonString")
                AppFileLogger.logException(e)
                e.printStackTrace()
                return null
            }
        }
        AppFileLogger.log("Error: Empty ffprobe output for file: $videoFilePath")
        return null
    }

    /**
     * -ss before -i seeks the input, and a width of -1 keeps the source aspect ratio. The file is
     * returned whether or not ffmpeg wrote it, so callers must check that it exists.
     */
    suspend fun getVideoThumbnail(videoFile: File, thumbnailFile: File, maxWidth: Long, seconds: String = "00:00:01.00"): File {
        return withContext(Dispatchers.IO) {
            // This command has no -y, so an existing file is deleted first; otherwise ffmpeg would
            // ask before overwriting.
            if (thumbnailFile.exists()) thumbnailFile.delete()

            val command = listOf(
                ffMpegPath, "-ss", seconds, "-i", videoFile.absolutePath,
                "-vframes", "1", "-vf", "scale=$maxWidth:-1", thumbnailFile.absolutePath
            )

            CommandUtils.executeCommand(command)
            thumbnailFile
        }
    }

    suspend fun getVideoSnapshot(videoFilePath: String, second:String, outFilePath:String) {
        val outFile = File(outFilePath)
        if (outFile.exists()) {
            outFile.delete()
        }

        // -q:v 1 requests the highest quality the image encoder allows.
        val command = listOf(
            ffMpegPath, "-ss", second, "-i", videoFilePath,
            "-vframes", "1", "-q:v", "1", outFilePath
        )

        CommandUtils.executeCommand(command)
    }

    /**
     * "30000/1001" gives 29.97, rounded to "30 fps". A value without a slash uses a denominator of
     * 1, and an unparsable numerator gives "N/A". A zero denominator yields Infinity, and "0/0"
     * yields NaN, which also gives "N/A".
     */
    fun formatFrameRate(frameRate: String?): String {
        if (frameRate == null) return "N/A"

        val parts = frameRate.split("/")
        val numerator = parts[0].toDoubleOrNull() ?: return "N/A"
        val denominator = parts.getOrNull(1)?.toDoubleOrNull() ?: 1.0

        val fp = numerator / denominator
        if (fp.isNaN()) return "N/A"
        return "${fp.roundToInt()} fps"
    }

    // Fast normalization/trim that outputs a fully self-contained MP4 suitable for concat demuxer
    suspend fun normalizeVideoForConcat(
        sourceVideo: Video,
        outFilePath: String,
        settings: VideoExportSettings,
        startMs: Long,
        endMs: Long,
        callback: FFMpegProgressCallback
    ) {
        val outFile = File(outFilePath)
        if (outFile.exists()) outFile.delete()

        // A setting of 0 means follow the source. The metadata string is read in the "30 fps" form
        // that formatFrameRate produces, and anything unparsable falls back to 30.
        val frameRate = if (settings.getFFMpegFrameRate() != 0) {
            settings.getFFMpegFrameRate()
        } else {
            sourceVideo.metadata.formattedFrameRate?.replace(" fps", "")?.toIntOrNull() ?: 30
        }
        val targetW = settings.exportQuality.width
        val targetH = settings.exportQuality.height

        val sourceW = sourceVideo.metadata.width
        val sourceH = sourceVideo.metadata.height
        val needsScale = sourceW != targetW || sourceH != targetH

        // Build video filter: optional scale, always enforce CFR via fps and timestamps from 0
        val vfComplex = buildString {
            if (needsScale) append("scale=$targetW:$targetH,")
            // Restarting video timestamps at 0 gives each segment its own zero origin, so
            // concatenated segments line up.
            append("fps=$frameRate,setpts=PTS-STARTPTS")
        }
        // Reset audio timestamps to 0 and resample to keep audio in sync with the video.
        val audioFilter = "asetpts=PTS-STARTPTS,aresample=async=1:first_pts=0"

        val cpuThreads = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
        val command = mutableListOf(ffMpegPath, "-y")
        // Both -ss and -to are input options placed before -i, so endMs is an absolute position in
        // the source, not a length.
        command.addAll(listOf("-ss", toFFMpegTimeStampWithoutMillis(startMs), "-to", toFFMpegTimeStampWithoutMillis(endMs)))
        command += listOf("-i", sourceVideo.filePath, "-vf", vfComplex)
        if (settings.muteExportAudio) {
            command += "-an"
        } else {
            // Fixed AAC, 48 kHz stereo output gives every normalized segment the same audio
            // parameters, which stream-copy concatenation relies on.
            command += listOf("-af", audioFilter, "-c:a", "aac", "-b:a", "192k", "-ar", "48000", "-ac", "2")
        }

        val preferredEncoder = if (settings.gpuProcessing) {
            getGPUPreferredCodec("encoder")
        } else {
            ""
        }
        command += videoEncoderArguments(preferredEncoder, settings, frameRate)
        // yuv420p keeps the output playable by common decoders. +faststart moves the MP4 index to
        // the front once writing finishes.
        command += listOf(
            "-pix_fmt",
            "yuv420p",
            "-threads",
            cpuThreads.toString(),
            "-movflags",
            "+faststart",
            outFilePath
        )
        // Clamped so a reversed range gives a zero total rather than a negative one.
        val totalDuration = java.time.Duration.ofMillis((endMs - startMs).coerceAtLeast(0))
        runWithProgress("normalizeVideoForConcat", command, totalDuration, callback)
        callback.onComplete()
    }

    /**
     * The video encoder arguments of the fast encodes (normalizing, bumper) for
     * [preferredEncoder]; normalizing passes an empty one when GPU processing is off or no
     * encoder was found.
     */
    private fun videoEncoderArguments(preferredEncoder: String, settings: VideoExportSettings, frameRate: Int): List<String> {
        // VideoToolbox gets a target bitrate, and every other encoder gets preset and CRF instead.
        // An empty choice falls back to libx264.
        return if (preferredEncoder == "h264_videotoolbox") {
            listOf(
                "-c:v",
                "h264_videotoolbox",
                "-b:v",
                settings.getFFMpegBitRate(frameRate)
            )
        } else {
            listOf(
                "-c:v",
                preferredEncoder.ifEmpty { "libx264" },
                "-preset",
                "ultrafast",
                "-crf",
                "22"
            )
        }
    }

    suspend fun overlayPictureArray(
        overlays: List<VideoOverlay>,
        sourcePath: String, outFilePath: String,
        offset: Duration, dur: Duration,
        isSingleOverlay: Boolean,
        flip: Boolean, settings: VideoExportSettings,
        callback: FFMpegProgressCallback
    ) {
        val file = File(outFilePath)
        if (file.exists()) file.delete()

        val offsetStr = toStringWithMillis(offset)
        val durStr = toStringWithMillis(dur)

        val command = mutableListOf<String>()
        command += ffMpegPath
        command += listOf("-y")
        command += listOf("-ss", offsetStr)
        command += listOf("-t", durStr)
        command += listOf("-i", sourcePath)
        val h = settings.exportQuality.height
        val w = settings.exportQuality.width
        // Here a setting of 0 always means 30, not the source rate.
        val frameRate = if (settings.getFFMpegFrameRate() != 0) settings.getFFMpegFrameRate() else 30

        if (isSingleOverlay) {
            // hflip and vflip together turn the frame by 180 degrees.
            val bgFilter = if (flip)
                "[0:v] scale=$w:$h,hflip,vflip,fps=$frameRate,setpts=PTS-STARTPTS [bg];"
            else
                "[0:v] scale=$w:$h,fps=$frameRate,setpts=PTS-STARTPTS [bg];"
            val filterComplex = bgFilter +
                    "[1:v] scale=$w:$h [fg]; " +
                    "[bg][fg] overlay=0:0 [vout]"

            command += listOf("-i", overlays.first().path)
            command += listOf("-filter_complex", filterComplex)
            command += listOf("-map", "[vout]")
            // The trailing ? makes the audio mapping optional, so sources without audio still
            // encode.
            command += listOf("-map", "0:a?")
        } else {
            overlays.forEach { command += listOf("-i", it.path) }

            val filterComplex = StringBuilder()
            val firstInput = if (flip)
                "[0:v] scale=$w:$h,hflip,vflip,fps=$frameRate,setpts=PTS-STARTPTS [tmp];"
            else
                "[0:v] scale=$w:$h,fps=$frameRate,setpts=PTS-STARTPTS [tmp];"
            filterComplex.append(firstInput)

            // Overlay i (input i, since the source is input 0) is shown during second i-1 only.
            // The third overlay, for example, gets between(t,2.0,2.9999999). Taking 1e-7 off the
            // upper bound keeps two neighbouring windows from both being enabled at the exact
            // whole second, because between() includes both ends.
            var timeStamp = Duration.ofSeconds(0)
            for (i in 1..overlays.size) {
                val start = timeStamp.toMillis() / 1000.0
                val stop = start + 1.0 - 0.0000001
                // Every link writes to [tmp] except the last, which writes [vout]. With a single
                // overlay, the first link is also the last.
                if (i == 1 && i == overlays.size)
                    filterComplex.append(" [tmp][$i:v] overlay=0:0:enable='between(t,$start,$stop)' [vout]")
                else if (i == 1)
                    filterComplex.append(" [tmp][$i:v] overlay=0:0:enable='between(t,$start,$stop)' [tmp];")
                else if (i == overlays.size)
                    filterComplex.append(" [tmp][$i:v] overlay=0:0:enable='between(t,$start,$stop)' [vout]")
                else
                    filterComplex.append(" [tmp][$i:v] overlay=0:0:enable='between(t,$start,$stop)' [tmp];")
                timeStamp = timeStamp.plusSeconds(1)
            }
            command += listOf("-filter_complex", filterComplex.toString())
            command += listOf("-map", "[vout]")
            command += listOf("-map", "0:a?")
        }

        // Fast encode: CRF 22
        val cpuThreads = Runtime.getRuntime().availableProcessors()
        if (cpuThreads > 0) {
            command += listOf("-threads", cpuThreads.toString())
        }
        command += listOf("-c:v", "libx264")
        command += listOf("-preset", "veryfast")
        command += listOf("-crf", "22")
        command += listOf("-pix_fmt", "yuv420p")
        if (settings.muteExportAudio) {
            command += listOf("-an")
        } else {
            command += listOf("-c:a", "aac")
            command += listOf("-b:a", "192k")
            command += listOf("-ar", "48000")
            command += listOf("-ac", "2")
            command += listOf("-af", "asetpts=PTS-STARTPTS,aresample=async=1:first_pts=0")
        }
        command += listOf("-movflags", "+faststart")
        command += outFilePath

        runWithProgress("overlayPictureArray", command, dur, callback)
        callback.onComplete()
    }

    suspend fun concatWithBumper(
        mainVideoPath: String,
        bumperPath: String,
        outFilePath: String,
        duration: Duration, callback: FFMpegProgressCallback
    ) {
        val outFile = File(outFilePath)
        if (outFile.exists()) outFile.delete()

        // The list has a fixed name in the export folder, so only one bumper concat can run at a
        // time. It is removed once ffmpeg has ended.
        val tempFileList = File(FileUtils.tempVideoExportFolder, "bumper_file_list.txt")
        tempFileList.bufferedWriter().use { writer ->
            // Single quotes inside a quoted concat entry are written as '\''
            writer.write("file '${mainVideoPath.replace("'", "'\\''")}'\n")
            writer.write("file '${bumperPath.replace("'", "'\\''")}'\n")
        }

        // -safe 0 lets the list hold absolute paths. Video is copied as is, so both files must
        // share codec, resolution and frame rate; only the audio is re-encoded.
        val command = listOf(
            ffMpegPath, "-y",
            "-f", "concat", "-safe", "0",
            "-i", tempFileList.absolutePath,
            "-c:v", "copy",
            "-c:a", "aac", "-b:a", "192k", "-ar", "48000", "-ac", "2",
            "-movflags", "+faststart",
            outFilePath
        )

        runWithProgress("concatWithBumper", command, duration, callback)
        tempFileList.delete()
        callback.onComplete()
    }

    suspend fun mergeVideos(
        videos: List<Video>,
        outFilePath: String,
        callback: FFMpegProgressCallback
    ) {
        // An empty list completes at once without starting a process, so onProcessDidStart is not
        // called.
        if (videos.isEmpty()) {
            callback.onComplete()
            return
        }

        val outFile = File(outFilePath)
        if (outFile.exists()) outFile.delete()

        val tempFileList = File(FileUtils.tempVideoExportFolder, "file_list.txt")
        tempFileList.bufferedWriter().use { writer ->
            videos.forEach { video ->
                // Single quotes inside a quoted concat entry are written as '\''
                writer.write("file '${video.filePath.replace("'", "'\\''")}'\n")
            }
        }

        // Copying every stream requires all inputs to share codec parameters, which
        // normalizeVideoForConcat provides.
        val command = listOf(
            ffMpegPath, "-y",
            "-f", "concat", "-safe", "0",
            "-i", tempFileList.absolutePath,
            "-c", "copy",
            "-movflags", "+faststart",
            outFilePath
        )

        // The progress total is the sum of the input durations.
        val totalDuration = videos.sumOf { it.metadata.durationInMillis }
        val duration = java.time.Duration.ofMillis(totalDuration)
        runWithProgress("mergeVideos", command, duration, callback)
        // The list file is removed before the caller is notified, and the delete result is
        // ignored.
        tempFileList.delete()
        callback.onComplete()
    }

    suspend fun convertToTS(
        originalPath: String, outFilePath: String,
        duration: Duration, callback: FFMpegProgressCallback
    ) {
        val outFile = File(outFilePath)
        if (outFile.exists()) outFile.delete()

        // The output container follows the extension of outFilePath, and streams are copied
        // without re-encoding. There is no -y, so the old output is deleted first.
        val command = listOf(ffMpegPath, "-i", originalPath, "-c", "copy", outFilePath)

        runWithProgress("convertToTS", command, duration, callback)
        callback.onComplete()
    }

    suspend fun mergeTwoTS(
        ts1: String, ts2: String, duration: Duration, outFilePath: String, callback: FFMpegProgressCallback
    ) {
        val outFile = File(outFilePath)
        if (outFile.exists()) outFile.delete()

        // The concat: protocol joins the files byte by byte, which suits MPEG-TS but not MP4.
        val command = listOf(ffMpegPath, "-i", "concat:$ts1|$ts2", "-c", "copy", outFilePath)

        runWithProgress("mergeTwoTS", command, duration, callback)
        callback.onComplete()
    }

    /**
     * Trims to whole seconds unless [useMillisecondAccurateTrim]. [home] is a folder holding the
     * ffmpeg to run instead of the one in the resources folder.
     */
    suspend fun convertVideo(
        video: Video, outFilePath: String, settings: VideoExportSettings, trimmingVideoStart: Long, trimmingVideoEnd: Long,
        flip: Boolean, videoBumper: Boolean, callback: FFMpegProgressCallback,
        useMillisecondAccurateTrim: Boolean = false, home: File? = null
    ) {
        val ffmpeg = home?.resolve("ffmpeg")?.path ?: ffMpegPath
        val timeStamp: (Long) -> String =
            if (useMillisecondAccurateTrim) { ms -> ms.toFFMpegTimeStamp() } else ::toFFMpegTimeStampWithoutMillis
        val cpuThreads = Runtime.getRuntime().availableProcessors()
        val frameRate = if (settings.getFFMpegFrameRate() != 0) {
            settings.getFFMpegFrameRate()
        } else {
            video.metadata.formattedFrameRate?.replace(" fps", "")?.toIntOrNull() ?: 30
        }

        val resolution = settings.exportQuality.width to settings.exportQuality.height
        val videoBitrate = settings.getFFMpegBitRate(frameRate)
        val ffmpegCodec = if (settings.gpuProcessing) {
            getGPUPreferredCodec("encoder")
        } else {
            ""
        }
        val removeAudio = settings.muteExportAudio

        // Stream copy is taken only when no flip, scaling, audio removal, bumper or millisecond
        // accuracy (a copy can only cut at key frames) is needed. It then ignores frame rate,
        // bitrate and encoder settings entirely.
        val canStreamCopy = !flip &&
            settings.exportQuality == ExportQuality.MAXIMUM &&
            !settings.muteExportAudio &&
            !videoBumper &&
            !useMillisecondAccurateTrim

        val command = if (canStreamCopy) {
            // This path passes a length with -t, while the encode path passes the absolute end
            // position with -to. -avoid_negative_ts make_zero shifts the copied timestamps so the
            // output starts at zero.
            listOf(
                ffmpeg, "-y", "-ss", timeStamp(trimmingVideoStart),
                "-i", video.filePath, "-t", timeStamp(trimmingVideoEnd - trimmingVideoStart),
                "-c", "copy", "-avoid_negative_ts", "make_zero", outFilePath
            )
        } else {
            buildFFMpegConvertCommand(
                video.filePath,
                outFilePath,
                frameRate = frameRate,
                resolution = resolution,
                pixelFormat = "yuv420p",
                codec = ffmpegCodec,
                preset = "medium",
                crf = 17,
                videoBitrate = videoBitrate,
                threads = cpuThreads,
                removeAudio = removeAudio,
                startTime = timeStamp(trimmingVideoStart),
                endTime = timeStamp(trimmingVideoEnd),
                flip = flip,
                ffmpeg = ffmpeg
            )
        }

        val totalDuration = trimmingVideoEnd - trimmingVideoStart
        val duration = java.time.Duration.ofMillis(totalDuration)
        runWithProgress("convertVideo", command, duration, callback)
        callback.onComplete()
    }

    private fun buildFFMpegConvertCommand(
        inputFilePath: String,
        outputFilePath: String,
        maxMuxingQueueSize: Int = 9999,
        quality: Int = 0,
        frameRate: Int = 30,
        resolution: Pair<Int, Int> = Pair(1920, 1080),
        pixelFormat: String = "yuv420p",
        codec: String,
        preset: String = "medium",
        crf: Int = 17,
        videoBitrate: String = "15719k",
        threads: Int? = null,
        removeAudio: Boolean = false,
        startTime: String,
        endTime: String,
        flip: Boolean,
        ffmpeg: String = ffMpegPath
    ): List<String> {
        // VideoToolbox takes only the bitrate, while the other encoders also get -q:v, preset and
        // CRF.
        val usesHardwareEncoder = codec == "h264_videotoolbox"
        val videoFilter = buildString {
            append("scale=${resolution.first}:${resolution.second}")
            if (flip) append(",hflip,vflip")
        }

        // A large muxing queue keeps ffmpeg from aborting when one stream runs far ahead of the
        // other.
        val command = mutableListOf(
            ffmpeg, "-y",
            "-ss", startTime, "-to", endTime,
            "-i", inputFilePath,
            "-max_muxing_queue_size", maxMuxingQueueSize.toString(),
            "-r", "$frameRate",
            "-vf", videoFilter,
            "-pix_fmt", pixelFormat,
            "-b:v", videoBitrate
        )

        // With no codec given, ffmpeg picks the default video encoder for the output container.
        if (codec.isNotEmpty()) {
            command.add("-c:v")
            command.add(codec)
        }

        // Quality, preset and CRF options are only passed to non-VideoToolbox encoders
        if (!usesHardwareEncoder) {
            command.add("-q:v")
            command.add(quality.toString())
            command.add("-preset")
            command.add(preset)
            command.add("-crf")
            command.add(crf.toString())
        }

        if (threads != null && threads > 0) {
            command.add("-threads")
            command.add(threads.toString())
        }

        // Otherwise audio is copied untouched, with no resampling or timestamp reset.
        if (removeAudio) {
            command.add("-an")
        } else {
            command.add("-c:a")
            command.add("copy")
        }

        command.add(outputFilePath)

        return command
    }

    /**
     * Audio tempo is multiplied by the speed while video timestamps are divided by it, so the two
     * stay in step. The duration is only the total given to the progress parser. With [muteAudio]
     * the output has no audio, so a video without an audio stream can be sped up too.
     */
    suspend fun playbackSpeed(
        inputFilePath: String, outFilePath: String,
        playbackSpeed: Double,
        duration: Duration,
        callback: FFMpegProgressCallback,
        muteAudio: Boolean = false
    ) {
        // Video timestamps are scaled by the inverse of the speed, so 2.0 writes setpts=0.5*PTS.
        val videoSpeed = 1 / playbackSpeed

        // A single atempo covers 0.5 to 2.0. Above that, two are chained so their product equals
        // the speed: 3.0 becomes atempo=2.0,atempo=1.5. Speeds under 0.5, zero included, throw
        // before the output file is touched.
        val audioSpeedFilters = when {
            playbackSpeed >= 0.5 && playbackSpeed <= 2 -> "atempo=${playbackSpeed}"
            playbackSpeed > 2 -> {
                val remaining = playbackSpeed / 2.0
                "atempo=2.0,atempo=$remaining"
            }
            else -> throw IllegalArgumentException("Audio speed must be >= 0.5")
        }

        val outFile = File(outFilePath)
        if (outFile.exists()) outFile.delete()

        val command = if (muteAudio) {
            listOf(ffMpegPath, "-i", inputFilePath, "-filter_complex", "setpts=$videoSpeed*PTS", "-an", outFilePath)
        } else {
            listOf(
                ffMpegPath, "-i", inputFilePath,
                "-filter_complex", "setpts=$videoSpeed*PTS;$audioSpeedFilters",
                outFilePath
            )
        }

        runWithProgress("playbackSpeed", command, duration, callback)
        callback.onComplete()
    }

    /*
     * The forms the exporter calls: progress goes to a lambda as in [ProgressListener], and the
     * work is that of the callback-form functions above, or below where no such function exists.
     */

    suspend fun mergeVideos(videos: List<Video>, outputFilePath: String, onProgress: (FFMpegProgress) -> Unit) =
        mergeVideos(videos, outputFilePath, ProgressListener(onProgress))

    suspend fun concatWithBumper(
        mainVideoPath: String,
        bumperVideoPath: String,
        finalVideoPath: String,
        videoDuration: Duration,
        onProgress: (FFMpegProgress) -> Unit
    ) = concatWithBumper(mainVideoPath, bumperVideoPath, finalVideoPath, videoDuration, ProgressListener(onProgress))

    /** [convertVideo] trimmed to [duration] from [startTimeOverlay]. */
    suspend fun convertVideo(
        toVideoFile: Video,
        outputFilePath: String,
        exportSettings: VideoExportSettings,
        home: File?,
        ffmpegCallback: (FFMpegProgress) -> Unit,
        startTimeOverlay: Duration,
        duration: Duration,
        flip: Boolean,
        useMillisecondAccurateTrim: Boolean
    ) = convertVideo(
        toVideoFile, outputFilePath, exportSettings, startTimeOverlay.toMillis(), startTimeOverlay.plus(duration).toMillis(),
        flip, false, ProgressListener(ffmpegCallback), useMillisecondAccurateTrim, home
    )

    /** [normalizeVideoForConcat] of [duration] from [startTimeOverlay]. */
    suspend fun convertVideoForConcat(
        toVideoFile: Video,
        outputFilePath: String,
        exportSettings: VideoExportSettings,
        startTimeOverlay: Duration,
        duration: Duration,
        onProgress: (FFMpegProgress) -> Unit
    ) = normalizeVideoForConcat(
        toVideoFile, outputFilePath, exportSettings, startTimeOverlay.toMillis(), startTimeOverlay.plus(duration).toMillis(),
        ProgressListener(onProgress)
    )

    /** [playbackSpeed] at the speed of [exportSettings], without audio when it mutes the export. */
    suspend fun playbackSpeedVideo(
        originalVideoPath: String,
        resultVideoPath: String,
        exportSettings: VideoExportSettings,
        totalDuration: Duration,
        onProgress: (FFMpegProgress) -> Unit
    ) = playbackSpeed(
        originalVideoPath, resultVideoPath, exportSettings.playbackSpeed, totalDuration, ProgressListener(onProgress),
        exportSettings.muteExportAudio
    )

    /** The precomposed overlay video ([precomposeOverlaysIntoVideo]) over [toVideoPath]. */
    suspend fun addOverlaySinglePass(
        overlayVideoPath: String,
        toVideoPath: String,
        outputFilePath: String,
        startTimeOverlay: Duration,
        duration: Duration,
        flip: Boolean,
        videoExportSettings: VideoExportSettings,
        onProgressListener: (FFMpegProgress) -> Unit
    ) = overlayPictureArray(
        listOf(VideoOverlay(overlayVideoPath, duration, 0, 0)), toVideoPath, outputFilePath, startTimeOverlay, duration,
        true, flip, videoExportSettings, ProgressListener(onProgressListener)
    )

    /** One tramline image over the whole of [toVideoPath]. */
    suspend fun addTramlineSinglePass(
        tramlineOverlay: VideoOverlay,
        toVideoPath: String,
        outputFilePath: String,
        startTimeOverlay: Duration,
        duration: Duration,
        flip: Boolean,
        videoExportSettings: VideoExportSettings,
        onProgressListener: (FFMpegProgress) -> Unit
    ) = overlayPictureArray(
        listOf(tramlineOverlay), toVideoPath, outputFilePath, startTimeOverlay, duration,
        true, flip, videoExportSettings, ProgressListener(onProgressListener)
    )

    /**
     * Copies [duration] from [startTimeOverlay] without encoding, so the cut falls on the key
     * frame before the start. [onProcessStarted] gets the running ffmpeg.
     */
    suspend fun trimVideoWithStreamCopy(
        toVideoFile: Video,
        outputFilePath: String,
        startTimeOverlay: Duration,
        duration: Duration,
        onProcessStarted: (Process?) -> Unit = {},
        onProgress: (FFMpegProgress) -> Unit
    ) {
        val outFile = File(outputFilePath)
        if (outFile.exists()) outFile.delete()

        // -avoid_negative_ts make_zero shifts the copied timestamps so the output starts at zero.
        val command = listOf(
            ffMpegPath, "-y", "-ss", toStringWithMillis(startTimeOverlay),
            "-i", toVideoFile.filePath, "-t", toStringWithMillis(duration),
            "-c", "copy", "-avoid_negative_ts", "make_zero", outputFilePath
        )
        val listener = ProgressListener(onProgress, onProcessStarted)
        runWithProgress("trimWithStreamCopy", command, duration, listener)
        listener.onComplete()
    }

    /**
     * Joins the overlay images, in time order, into one video with transparency (QuickTime
     * Animation in a .mov, one frame a second) that starts with the first image. Each image stays
     * until the second of the next one, so a missing image leaves the one before it on screen;
     * the last stays one second.
     */
    suspend fun precomposeOverlaysIntoVideo(
        overlays: List<VideoOverlay>,
        outputFilePath: String,
        onProgressListener: (FFMpegProgress) -> Unit
    ) {
        val outFile = File(outputFilePath)
        if (outFile.exists()) outFile.delete()

        val concatFile = File(FileUtils.tempVideoExportFolder, "overlay_file_list.txt")
        concatFile.bufferedWriter().use { writer ->
            overlays.forEachIndexed { index, overlay ->
                val seconds = overlays.getOrNull(index + 1)?.duration?.minus(overlay.duration)?.seconds ?: 1L
                // Single quotes inside a quoted concat entry are written as '\''
                writer.write("file '${overlay.path.replace("'", "'\\''")}'\nduration $seconds\n")
            }
        }

        val command = listOf(
            ffMpegPath, "-y",
            "-f", "concat", "-safe", "0",
            "-i", concatFile.absolutePath,
            "-r", "1", "-c:v", "qtrle", "-pix_fmt", "argb",
            outputFilePath
        )
        val totalDuration = overlays.last().duration.minus(overlays.first().duration).plusSeconds(1)
        val listener = ProgressListener(onProgressListener)
        runWithProgress("precomposeOverlayVideo", command, totalDuration, listener)
        // The concat file is deleted before the caller is notified; a failed delete is ignored and
        // does not stop completion.
        concatFile.delete()
        listener.onComplete()
    }

    /**
     * Encodes the bumper: each of [frameFiles] for [BUMPER_SECONDS_PER_FRAME], scaled to
     * [targetWidth] x [targetHeight] at [fps], over [audioFile] padded with silence, or with no
     * audio at all when [muteExportAudio]. [videoEncoder] names the encoder; without one, an HEVC
     * [sourceVideoInfoStream] gets libx265, and otherwise [isGPUAccelerated] picks the GPU encoder
     * if there is one, else libx264. [sourceVideoInfoStream] is the video stream that the bumper
     * will be joined to without encoding again, so its codec and pixel format are taken over.
     */
    suspend fun generateBumperVideo(
        frameFiles: List<File>,
        audioFile: File,
        outputFilePath: String,
        videoExportSettings: VideoExportSettings,
        fps: Int,
        targetWidth: Int,
        targetHeight: Int,
        videoEncoder: String?,
        isGPUAccelerated: Boolean,
        sourceVideoInfoStream: FFMpegStream? = null,
        muteExportAudio: Boolean = false,
        callback: FFMpegProgressCallback
    ) {
        val outFile = File(outputFilePath)
        if (outFile.exists()) outFile.delete()

        val encoder = when {
            videoEncoder != null -> videoEncoder
            sourceVideoInfoStream?.codecName == "hevc" -> "libx265"
            isGPUAccelerated -> getGPUPreferredCodec("encoder")
            else -> ""
        }
        val command = mutableListOf(ffMpegPath, "-y")
        // Each still image is repeated at the frame rate for its share of the bumper.
        frameFiles.forEach { frame ->
            command += listOf("-loop", "1", "-framerate", "$fps", "-t", "$BUMPER_SECONDS_PER_FRAME", "-i", frame.path)
        }
        if (!muteExportAudio) command += listOf("-i", audioFile.path)
        val filterComplex = frameFiles.indices.joinToString("") { "[$it:v] scale=$targetWidth:$targetHeight,setsar=1 [f$it];" } +
            frameFiles.indices.joinToString("") { "[f$it]" } + " concat=n=${frameFiles.size}:v=1:a=0 [vout]"
        command += listOf("-filter_complex", filterComplex, "-map", "[vout]")
        command += videoEncoderArguments(encoder, videoExportSettings, fps)
        command += listOf("-pix_fmt", sourceVideoInfoStream?.pixFmt ?: "yuv420p")
        if (muteExportAudio) {
            command += "-an"
        } else {
            // apad makes the audio as long as the frames; -t below ends it there.
            command += listOf("-map", "${frameFiles.size}:a", "-af", "apad", "-c:a", "aac", "-b:a", "192k", "-ar", "48000", "-ac", "2")
        }
        val totalDuration = Duration.ofSeconds(frameFiles.size * BUMPER_SECONDS_PER_FRAME)
        command += listOf("-t", toStringWithMillis(totalDuration), "-movflags", "+faststart", outputFilePath)

        runWithProgress("generateBumperVideo", command, totalDuration, callback)
        callback.onComplete()
    }

    /**
     * [generateBumperVideo] with the GPU setting of [exportSettings].
     */
    suspend fun generateBumperVideo(
        bumperFrames: List<File>,
        audioFile: File,
        outputFilePath: String,
        exportSettings: VideoExportSettings,
        frameRate: Int,
        width: Int,
        height: Int,
        sourceVideoInfoStream: FFMpegStream?,
        muteExportAudio: Boolean,
        onProgress: (FFMpegProgress) -> Unit
    ) = generateBumperVideo(
        bumperFrames, audioFile, outputFilePath, exportSettings, frameRate, width, height, null,
        exportSettings.gpuProcessing, sourceVideoInfoStream, muteExportAudio, ProgressListener(onProgress)
    )

    /**
     * True when getGPUPreferredCodec names a GPU encoder. The plain "h264" value it returns on
     * non-macOS systems when no vendor matches or ffmpeg lists no hardware accelerations is no GPU
     * encoder.
     */
    suspend fun isGPUEncoderAvailable(): Boolean {
        val encoder = getGPUPreferredCodec("encoder")
        return encoder.isNotEmpty() && encoder != "h264"
    }

    /**
     * Only "encoder" and "decoder" are recognized; any other format yields "" once a vendor
     * matches. On macOS the format is ignored and VideoToolbox is the only choice.
     */
    private suspend fun getGPUPreferredCodec(format: String): String {

        if (isMacOs()) {
            val encoders = getGPUEncoders()
            val hasVideoToolbox = encoders.contains("h264_videotoolbox")
            if (!hasVideoToolbox) {
                AppFileLogger.log("[FFMpeg] WARNING: h264_videotoolbox not found in available encoders on macOS")
            }
            return if (hasVideoToolbox) "h264_videotoolbox" else ""
        }

        var ffmpegCodec = "h264"

        val ffMpegGPUMethod = getGPUMethods()

        if (ffMpegGPUMethod.isEmpty()) {
            return ffmpegCodec
        }

        val systemInfo = SystemInfo()
        val graphicsCards = systemInfo.hardware.graphicsCards
        // Vendor matching is a case-sensitive substring test on every card's name and vendor
        // joined together.
        val gpuModel = graphicsCards.joinToString(";") { "${it.name} ${it.vendor}" }
        // Each call starts ffmpeg up to three times and queries the hardware; nothing is cached.
        val ffMpegEncoder = getGPUEncoders()
        val ffMpegDecoder = getGPUDecoders()

        if (gpuModel.contains("NVIDIA") && ffMpegGPUMethod.contains("cuda")) {
            ffmpegCodec = when (format) {
                "encoder" -> if (ffMpegEncoder.contains("h264_nvenc")) "h264_nvenc"
                else if (ffMpegEncoder.contains("h264_cuvid")) "h264_cuvid" else ""
                "decoder" -> if (ffMpegDecoder.contains("h264_nvenc")) "h264_nvenc"
                else if (ffMpegDecoder.contains("h264_cuvid")) "h264_cuvid" else ""
                else -> ""
            }
            println("NVIDIA")
        } else if (gpuModel.contains("Intel") && ffMpegGPUMethod.contains("qsv")) {
            ffmpegCodec = when (format) {
                "encoder" -> if (ffMpegEncoder.contains("h264_qsv")) "h264_qsv"
                else if (ffMpegEncoder.contains("hevc_qsv")) "hevc_qsv" else ""
                "decoder" -> if (ffMpegDecoder.contains("h264_qsv")) "h264_qsv" else ""
                else -> ""
            }
            println("Intel")
        } else if (gpuModel.contains("AMD") && ffMpegGPUMethod.contains("amf")) {
            ffmpegCodec = when (format) {
                "encoder" -> if (ffMpegEncoder.contains("h264_amf")) "h264_amf" else ""
                "decoder" -> if (ffMpegDecoder.contains("h264_amf")) "h264_amf" else ""
                else -> ""
            }
            println("AMD")
        } else {
            println("No GPU preferred")
        }

        return ffmpegCodec
    }

    private suspend fun getGPUMethods(): String {
        val command = listOf(ffMpegPath, "-hide_banner", "-hwaccels")
        return CommandUtils.executeCommand(command)
    }

    private suspend fun getGPUEncoders(): String {
        val command = listOf(ffMpegPath, "-hide_banner", "-encoders")
        return CommandUtils.executeCommand(command)
    }

    private suspend fun getGPUDecoders(): String {
        val command = listOf(ffMpegPath, "-hide_banner", "-decoders")
        return CommandUtils.executeCommand(command)
    }

    /**
     * Runs an ffmpeg [command], logging it and each line of its output (null included) under
     * [name], and hands every line's parsed progress against [duration] to [callback] unfiltered.
     * The caller sends onComplete, after deleting its temporary files. When the driver is too old
     * for nvenc, the command runs again with libx264.
     */
    private suspend fun runWithProgress(name: String, command: List<String>, duration: Duration, callback: FFMpegProgressCallback) {
        AppFileLogger.log("[FFMPEG][$name] ${command.joinToString(" ")}")
        val progressParser = FFMpegProgressParser(duration)
        var ffmpegProcess: Process? = null
        var nvencDriverError = false
        CommandUtils.executeCommandWithProgress(command, object : CommandUtils.CommandOutputCallback {
            override fun didStart(process: Process) {
                ffmpegProcess = process
                callback.onProcessDidStart(process)
            }

            override fun onOutput(line: String?) {
                AppFileLogger.logVerbose("[FFMPEG][$name] $line")
                // The flag is only ever set to true, so a later line can never clear an earlier driver
                // error.
                if (line?.contains("Driver does not support the required nvenc API version") == true) {
                    nvencDriverError = true
                }
                val progressInfo = progressParser.parseProgress(line)
                callback.onProgress(progressInfo)
            }

            override fun onComplete() {
                AppFileLogger.log("[FFMPEG][$name] ended with exit code ${ffmpegProcess?.exitValue()}")
            }
        })
        if (nvencDriverError && "h264_nvenc" in command) {
            AppFileLogger.log("[FFMPEG][$name] nvenc driver too old: encoding again with libx264")
            runWithProgress(name, command.map { if (it == "h264_nvenc") "libx264" else it }, duration, callback)
        }
    }

    /**
     * Hands the progress of a callback-form function to [report] the way the exporter reads
     * it: as a fraction (0..1), and once more at the end with isRunning = false.
     */
    private class ProgressListener(
        private val report: (FFMpegProgress) -> Unit,
        private val started: (Process?) -> Unit = {},
    ) : FFMpegProgressCallback {
        private var last = FFMpegProgress()

        /** A new run, such as the libx264 rerun after an nvenc failure, counts from zero again. */
        override fun onProcessDidStart(process: Process?) {
            last = FFMpegProgress()
            started(process)
        }

        override fun onProgress(progress: FFMpegProgress) {
            // FFmpeg reports a percentage; the exporter expects a fraction in 0..1
            val fraction = (progress.progress / 100.0).coerceIn(0.0, 1.0)
            // Lines without progress parse as 0, while within one run progress only grows: such
            // reports are passed over, and the last report keeps how far ffmpeg got.
            if (fraction < last.progress) return
            last = progress.copy(progress = fraction)
            report(last)
        }

        override fun onComplete() {
            report(last.copy(isRunning = false))
        }
    }

    /**
     * onProcessDidStart receives a nullable process. onComplete is the only signal when
     * mergeVideos has nothing to merge.
     */
    interface FFMpegProgressCallback {
        fun onProcessDidStart(process: Process?)
        fun onProgress(progress: FFMpegProgress)
        fun onComplete()
    }
}
