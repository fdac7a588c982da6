/*
 * Wraps the bundled ffmpeg and ffprobe programs: it reads a file's stream metadata as JSON, grabs
 * still frames, and runs longer jobs such as overlay export, concatenation, remuxing, trimming,
 * re-encoding and speed change. Each job builds an argument list, deletes any old output, and
 * hands the list to CommandUtils. For the long jobs, each output line goes through a
 * FFMpegProgressParser sized by the job's expected output length, and parsed updates reach the
 * caller's FFMpegProgressCallback. When export settings ask for GPU processing,
 * getGPUPreferredCodec probes ffmpeg's hardware lists to choose the encoder.
 */
package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.models.FFMpegVideoInfo
import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.models.video.VideoOverlay
import com.callelia.desktop.utils.extensions.formatDuration
import com.callelia.desktop.utils.extensions.isMacOs
import com.callelia.desktop.utils.extensions.isWindows
import com.callelia.desktop.utils.extensions.toFFMpegTimeStampWithoutMillis
import com.callelia.desktop.utils.extensions.toStringWithMillis
import java.io.File
import java.time.Duration
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import oshi.SystemInfo

object FFMpegUtils {

    /**
     * Resolved against the directory named by the compose.application.resources.dir system
     * property, so the binary is run by full path from the packaged resources.
     */
    internal val ffMpegPath: String by lazy {
        File(System.getProperty("compose.application.resources.dir"))
            .resolve("ffmpeg").path
    }
    private val ffProbePath: String by lazy {
        File(System.getProperty("compose.application.resources.dir"))
            .resolve("ffprobe").path
    }

    /**
     * Reading both paths here makes their lazy initializers run when the object is first used, so
     * the logged paths are the ones every later command uses.
     */
    init {
        AppFileLogger.log("ffMpegPath: $ffMpegPath")
        AppFileLogger.log("ffProbePath: $ffProbePath")
    }

    /**
     * Runs ffprobe quietly, asking for JSON with the container format and every stream, then
     * decodes it into FFMpegVideoInfo. The result is null in four cases: empty output, a decoding
     * exception, no streams listed, or null metadata. Callers can treat null as an unreadable or
     * corrupt file.
     */
    suspend fun getVideoInfo(videoFilePath: String): FFMpegVideoInfo? {
        val command = listOf(
            ffProbePath,
            "-v", "quiet",
            "-print_format", "json",
            "-show_format",
            "-show_streams",
            videoFilePath
        )

        AppFileLogger.log("Running ffprobe command for file: $videoFilePath")
        val jsonString = CommandUtils.executeCommand(command)

        return if (jsonString.isNotEmpty()) {
            try {
                AppFileLogger.log("FFprobe output received, length: ${jsonString.length} characters")
                // Decoding is lenient. Unknown ffprobe keys are skipped, and with
                // coerceInputValues a null or unknown value for a field that has a default falls
                // back to that default instead of failing.
                val json = Json {
                    ignoreUnknownKeys = true
                    coerceInputValues = true
                    isLenient = true
                }

                val videoInfo = json.decodeFromString<FFMpegVideoInfo>(jsonString)
                if (videoInfo.streams.isNullOrEmpty()) {
                    AppFileLogger.log("Warning: No streams found in video file: $videoFilePath")
                    AppFileLogger.log("$videoFilePath is likely corrupt.")
                    null
                } else if (videoInfo.metadata == null) {
                    AppFileLogger.log("Warning: No metadata found in video file: $videoFilePath")
                    AppFileLogger.log("$videoFilePath is likely corrupt.")
                    null
                } else {
                    videoInfo
                }
            } catch (e: Exception) {
                // Any decoding error is logged together with the raw JSON so the file can be
                // diagnosed. It then becomes null rather than being rethrown.
                AppFileLogger.log("Error parsing ffprobe output for $videoFilePath")
                AppFileLogger.log("JSON output: $jsonString")
                AppFileLogger.logException(e)
                e.printStackTrace()
                null
            }
        } else {
            AppFileLogger.log("Error: Empty ffprobe output for file: $videoFilePath")
            null
        }
    }


    /**
     * Unlike the other jobs, this one switches to Dispatchers.IO itself. It returns thumbnailFile
     * whatever ffmpeg did, so callers should check that the file exists. With the default seconds
     * it seeks one second in before opening the input.
     */
    suspend fun getVideoThumbnail(
        videoFile: File,
        thumbnailFile: File,
        maxWidth: Long,
        seconds: String = "00:00:01.00"
    ) = withContext(Dispatchers.IO) {
        // The thumbnail filter picks a representative frame near the seek point.
        // scale=$maxWidth:-1 keeps the aspect ratio, so 1920x1080 with maxWidth 320 gives 320x180.
        // -q:v 1 asks for the best image quality, and -update 1 with one frame writes a single
        // image, which -y may overwrite.
        val command =
            listOf(
                ffMpegPath,
                "-ss",
                seconds,
                "-i",
                videoFile.absolutePath,
                "-vf",
                "thumbnail,scale=$maxWidth:-1",
                "-q:v",
                "1",
                "-frames:v",
                "1",
                "-vsync",
                "vfr",
                "-update",
                "1",
                "-y",
                thumbnailFile.absolutePath
            )
        CommandUtils.executeCommand(command)
        thumbnailFile
    }

    /**
     * Writes one frame taken at second into outFilePath. The old file is removed first because
     * this command passes no -y flag. Nothing is returned, and ffmpeg's output is not checked.
     */
    suspend fun getVideoSnapshot(videoFilePath: String, second: String, outFilePath: String) {
        val outFile = File(outFilePath)
        if (outFile.exists()) outFile.delete()

        val command =
            listOf(
                ffMpegPath,
                "-ss",
                second,
                "-i",
                videoFilePath,
                "-vframes",
                "1",
                "-q:v",
                "1",
                outFilePath
            )

        CommandUtils.executeCommand(command)
    }

    /**
     * "30000/1001" gives 29.97, which is shown as "30 fps". A value with no slash is divided by 1.
     * A denominator of "0" gives Infinity, which rounds to Int.MAX_VALUE. "0/0" gives NaN, which
     * is shown as "N/A".
     */
    fun formatFrameRate(frameRate: String?): String {
        if (frameRate == null) return "N/A"
        val parts = frameRate.split("/")
        val numerator = parts[0].toDoubleOrNull() ?: return "N/A"
        val denominator = parts.getOrNull(1)?.toDoubleOrNull() ?: 1.0
        val fps = numerator / denominator
        if (fps.isNaN()) return "N/A"
        return "${fps.roundToInt()} fps"
    }

    /**
     * Cuts the window from offset to offset + dur out of sourcePath, scales it to the export size,
     * optionally turns it 180 degrees, composites picture overlays on it and encodes with the
     * export settings. With isSingleOverlay only the first overlay is used, stretched to the
     * export size for the whole clip, so an empty list throws there. Otherwise every overlay
     * becomes an input and is shown for one second from its own time.
     */
    suspend fun overlayPictureArray(
        overlays: List<VideoOverlay>,
        sourcePath: String,
        outFilePath: String,
        offset: Duration,
        dur: Duration,
        isSingleOverlay: Boolean,
        flip: Boolean,
        settings: VideoExportSettings,
        callback: FFMpegProgressCallback
    ) {
        val file = File(outFilePath)
        if (file.exists()) {
            file.delete()
        }

        val offsetStr = offset.toStringWithMillis()
        val durStr = dur.toStringWithMillis()

        val commands = ArrayList<String>()
        commands.add(ffMpegPath)
        // Because -ss and -t come before -i, they limit reading of input 0 only. The output
        // timeline therefore starts at 0 at the offset and lasts dur.
        commands.addAll(listOf("-ss", offsetStr))
        commands.addAll(listOf("-t", durStr))
        commands.addAll(listOf("-i", sourcePath))

        val height = settings.exportQuality.height
        val width = settings.exportQuality.width

        // Handle based on whether we have one or multiple overlays
        if (isSingleOverlay) {
            // For a single overlay, lay it over the whole clip
            val bgInput = if (flip) {
                "[0:v] scale=$width:$height,hflip,vflip [bg];"
            } else {
                "[0:v] scale=$width:$height [bg];"
            }

            // Input 0 is the source and input 1 the picture. [1:v] is scaled to the same width and
            // height, so overlay=0:0 covers the whole frame from the top-left corner.
            val param = bgInput +
                    "[1:v] scale=$width:$height [fg]; " +
                    "[bg][fg] overlay=0:0"

            // Add the single overlay input
            commands.addAll(listOf("-i", overlays.first().path))
            commands.addAll(listOf("-filter_complex", param))
        } else {
            // For multiple overlays, each one is shown for one second

            // Add all overlay files as inputs first
            for (item in overlays) {
                // Overlay k of the list becomes ffmpeg input k + 1. That is why the loop below
                // uses 1..size for [$i:v] and overlays[i - 1] for the item.
                commands.addAll(listOf("-i", item.path))
            }

            // Start building the filter complex
            val filterComplexArgs = StringBuilder()

            // Scale (and optionally flip) the source video
            val firstInput = if (flip) {
                "[0:v] scale=$width:$height,hflip,vflip [tmp];"
            } else {
                "[0:v] scale=$width:$height [tmp];"
            }
            // Each overlay step reads [tmp] and, except the last, writes [tmp] again, so one
            // running composite is threaded through the chain. The last step is left unlabeled and
            // becomes the output. For two overlays the steps are [tmp][1:v] overlay ... [tmp];
            // then [tmp][2:v] overlay ... with no label.
            filterComplexArgs.append(firstInput)

            // Add each overlay
            for (i in 1..overlays.size) {
                // item.duration is used as the overlay's position on the source timeline, which is
                // why the offset is subtracted from it below.
                val item = overlays[i - 1]
                // Seeking the source with -ss before -i restarts output time at 0, so each
                // overlay's time is shifted by the offset, to the millisecond. For example, an
                // overlay at 12.8s with an offset of 10.3s gives start 12.8 - 10.3 = 2.5.
                val start = (item.duration.toMillis() - offset.toMillis()) / 1000.0
                // Taking 0.0000001 off the end keeps this window from touching the next one. In
                // the example above, stop is 3.4999999, so two consecutive overlays are never
                // enabled at t = 3.5 together.
                val stop = (item.duration.toMillis() - offset.toMillis()) / 1000.0 + 1.0 - 0.0000001

                // Add appropriate overlay connection based on position
                if (i == 1 && i == overlays.size) {
                    // Single overlay in multiple overlay context
                    filterComplexArgs.append(" [tmp][$i:v] overlay=0:0:enable='between(t,$start,$stop)'")
                } else if (i == 1) {
                    // First overlay
                    filterComplexArgs.append(" [tmp][$i:v] overlay=0:0:enable='between(t,$start,$stop)' [tmp];")
                } else if (i == overlays.size) {
                    // Last overlay
                    filterComplexArgs.append(" [tmp][$i:v] overlay=0:0:enable='between(t,$start,$stop)'")
                } else {
                    // Middle overlays
                    filterComplexArgs.append(" [tmp][$i:v] overlay=0:0:enable='between(t,$start,$stop)' [tmp];")
                }
            }

            // Add the filter complex to commands
            commands.addAll(listOf("-filter_complex", filterComplexArgs.toString()))
        }

        // A frame rate setting of 0 falls back to 30, and the same value feeds the bitrate lookup.
        val frameRate = settings.fFMpegFrameRate.takeIf { it != 0 } ?: 30
        val bitrate = settings.getFFMpegBitRate(frameRate)
        var codec = "h264"
        // Windows uses the fast preset; every other system uses superfast.
        val preset = if (!isWindows()) "superfast" else "fast"

        // A GPU codec replaces h264 only when the probe returns a non-empty name. The probe
        // returns empty when a known vendor is found but none of its encoders is listed.
        if (settings.gpuProcessing) {
            val prefCodec = getGPUPreferredCodec("encoder")
            if (prefCodec.isNotEmpty()) {
                codec = prefCodec
            }
        }

        // Add common encoder settings
        commands.addAll(listOf("-c:v", codec))
        commands.addAll(listOf("-preset", preset))

        // Optional threads setting
        val cpuThreads = Runtime.getRuntime().availableProcessors()
        // Passes the processor count the JVM reports, for example -threads 8 on an eight-core
        // machine.
        if (cpuThreads > 0) {
            commands.addAll(listOf("-threads", cpuThreads.toString()))
        }

        // Add bitrate, framerate and audio sample rate settings
        commands.addAll(listOf("-b:v", bitrate))
        commands.addAll(listOf("-r", frameRate.toString()))
        // Audio is resampled to 44100 Hz. When muting, -an drops the audio stream, so this rate
        // then has no effect.
        commands.addAll(listOf("-ar", "44100"))

        // Handle audio
        if (settings.muteExportAudio) {
            commands.add("-an")
        }

        // Add output file
        commands.add(outFilePath)
        val commandLine = commands.joinToString(" ")
        // The joined line is only printed. The separate list is what gets executed.
        println(commandLine)
        // Execute the command
        val progressParses = FFMpegProgressParser(dur)
        CommandUtils.executeCommandWithProgress(
            command = commands,
            callback = object : CommandUtils.CommandOutputCallback {
                override fun onProcessStarted(process: Process?) {
                    callback.onProcessDidStart(process)
                }

                override fun onOutput(line: String) {
                    progressParses.parse(line)?.let { callback.onProgress(it) }
                }

                override fun onComplete() {
                    callback.onComplete()
                }
            }
        )
    }

    /**
     * Concatenates videos in list order with ffmpeg's concat demuxer, reading the paths from a
     * temporary list file. When all clips share resolution and both codecs, streams are copied
     * without re-encoding. Otherwise audio is re-encoded to AAC and video uses ffmpeg's default
     * encoder for the output type.
     */
    suspend fun mergeVideos(videos: List<Video>, outFilePath: String, callback: FFMpegProgressCallback) {
        val isVideosMatched = areMetadataConsistent(videos)
        val videoFiles: List<String> = videos.map { it.filePath }
        val outFile = File(outFilePath)
        if (outFile.exists()) {
            outFile.delete()
        }
        val tempFileList = FileUtils.tempVideoExportFolder.resolve("file_list.txt")
        // Each path is wrapped in single quotes. A quote inside it becomes '\'' which closes the
        // string, adds an escaped quote and reopens it, so /clips/it's.mp4 is written as file
        // '/clips/it'\''s.mp4'.
        tempFileList.bufferedWriter().use { writer ->
            for(videoFile in videoFiles){
                // Single quotes inside a quoted concat entry must be escaped
                writer.write("file '${videoFile.replace("'", "'\\''")}'\n")
            }
        }
        val cpuThreads = Runtime.getRuntime().availableProcessors()
        // -safe 0 lets the list hold absolute paths, which the concat demuxer rejects by default.
        val command = if (isVideosMatched){
            listOf(
                ffMpegPath,
                "-f",
                "concat",
                "-safe",
                "0",
                "-i",
                tempFileList.absolutePath,
                "-c",
                "copy",
                "-threads",
                cpuThreads.toString(),
                outFilePath
            )
        }else{
            listOf(
                ffMpegPath,
                "-f",
                "concat",
                "-safe",
                "0",
                "-i",
                tempFileList.absolutePath,
                "-c:a",      // Audio codec
                "aac",       // Use AAC instead of copying potentially incompatible format
                "-threads",
                cpuThreads.toString(),
                outFilePath
            )
        }

        // Progress is measured against the summed clip lengths; clips of 12000 ms and 8000 ms give
        // a 20 s total.
        val totalDurationInMillis = videos.sumOf { it.metadata.durationInMillis }
        val totalDuration = Duration.ofMillis(totalDurationInMillis)
        val progressParses = FFMpegProgressParser(totalDuration)
        CommandUtils.executeCommandWithProgress(
            command = command,
            callback = object : CommandUtils.CommandOutputCallback {
                override fun onProcessStarted(process: Process?) {
                    callback.onProcessDidStart(process)
                }

                override fun onOutput(line: String) {
                    progressParses.parse(line)?.let { callback.onProgress(it) }
                }

                override fun onComplete() {
                    // The list file is removed before the caller is told that the merge finished.
                    tempFileList.delete()
                    callback.onComplete()
                }
            }
        )
    }

    /**
     * Remuxes originalPath with stream copy and no re-encoding. The container follows the
     * extension of outFilePath, so the caller's path makes the result MPEG-TS. duration only
     * scales progress.
     */
    suspend fun convertToTS(originalPath: String, outFilePath: String, duration: Duration, callback: FFMpegProgressCallback) {
        val outFile = File(outFilePath)
        if (outFile.exists()) {
            outFile.delete()
        }
        val command = listOf(ffMpegPath, "-i", originalPath, "-c", "copy", outFilePath)
        val progressParses = FFMpegProgressParser(duration)
        CommandUtils.executeCommandWithProgress(
            command = command,
            callback = object : CommandUtils.CommandOutputCallback {
                override fun onProcessStarted(process: Process?) {
                    callback.onProcessDidStart(process)
                }

                override fun onOutput(line: String) {
                    progressParses.parse(line)?.let { callback.onProgress(it) }
                }

                override fun onComplete() {
                    callback.onComplete()
                }
            }
        )
    }

    /**
     * Joins two files with the concat protocol, which reads them back to back as one byte stream.
     * This suits MPEG-TS, whose packets can simply follow each other, and the streams are copied.
     * duration is the caller's expected output length, used for progress.
     */
    suspend fun mergeTwoTS(
        ts1: String,
        ts2: String,
        duration: Duration,
        outFilePath: String,
        callback: FFMpegProgressCallback
    ) {
        val outFile = File(outFilePath)
        if (outFile.exists()) {
            outFile.delete()
        }

        val command =
            listOf(
                ffMpegPath,
                "-i",
                "concat:$ts1|$ts2",
                "-c",
                "copy",
                outFilePath
            )

        val progressParses = FFMpegProgressParser(duration)

        CommandUtils.executeCommandWithProgress(
            command = command,
            callback = object : CommandUtils.CommandOutputCallback {
                override fun onProcessStarted(process: Process?) {
                    callback.onProcessDidStart(process)
                }

                override fun onOutput(line: String) {
                    progressParses.parse(line)?.let { callback.onProgress(it) }
                }

                override fun onComplete() {
                    callback.onComplete()
                }
            }
        )
    }

    /**
     * Here -ss and -t come after -i, so they act on the output. ffmpeg reads from the start,
     * discards until from, and then writes for the length given by to, copying streams. Progress
     * is measured against to.
     */
    suspend fun trimVideo(
        originalPath: String,
        outFilePath: String,
        from: Duration,
        to: Duration,
        callback: FFMpegProgressCallback
    ) {
        val outFile = File(outFilePath)
        if (outFile.exists()) {
            outFile.delete()
        }

        val command =
            listOf(
                ffMpegPath,
                "-i",
                originalPath,
                "-ss",
                from.formatDuration(),
                "-t",
                to.formatDuration(),
                "-c",
                "copy",
                outFilePath
            )

        val progressParses = FFMpegProgressParser(to)

        CommandUtils.executeCommandWithProgress(
            command = command,
            callback = object : CommandUtils.CommandOutputCallback {
                override fun onProcessStarted(process: Process?) {
                    callback.onProcessDidStart(process)
                }

                override fun onOutput(line: String) {
                    progressParses.parse(line)?.let { callback.onProgress(it) }
                }

                override fun onComplete() {
                    callback.onComplete()
                }
            }
        )
    }

    /**
     * Re-encodes the part of video between trimmingVideoStart and trimmingVideoEnd, in
     * milliseconds. It applies the export size, frame rate and bitrate, optionally turns the
     * picture 180 degrees, and builds its arguments with buildFFMpegConvertCommand.
     */
    suspend fun convertVideo(
        video: Video,
        outFilePath: String,
        settings: VideoExportSettings,
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long,
        flip: Boolean,
        callback: FFMpegProgressCallback
    ) {
        val cpuThreads = Runtime.getRuntime().availableProcessors()
        // Frame rate falls back in order: the export setting if non-zero, then the clip's metadata
        // string (25 fps parses to 25), then 30 when that string does not parse, as with N/A.
        val frameRate = settings.fFMpegFrameRate.takeIf { it != 0 }
            ?: video.metadata.framerate.replace(" fps", "").toIntOrNull() ?: 30
        val resolution = Pair(settings.exportQuality.width, settings.exportQuality.height)
        val videoBitrate = settings.getFFMpegBitRate(frameRate)

        // An empty codec means no -c:v is passed, so ffmpeg picks its default encoder for the
        // output type.
        val codec = if (settings.gpuProcessing) {
            getGPUPreferredCodec("encoder")
        } else {
            ""
        }
        val removeAudio = settings.muteExportAudio
        val command =
            buildFFMpegConvertCommand(
                inputFilePath = video.filePath,
                outputFilePath = outFilePath,
                frameRate = frameRate,
                resolution = resolution,
                codec = codec,
                videoBitrate = videoBitrate,
                threads = cpuThreads,
                removeAudio = removeAudio,
                startTime = trimmingVideoStart.toFFMpegTimeStampWithoutMillis(),
                endTime = trimmingVideoEnd.toFFMpegTimeStampWithoutMillis(),
                flip = flip
            )


        // Output length in milliseconds for the parser; a start of 5000 and an end of 65000 give
        // 60 s.
        val totalDurationInMillis = trimmingVideoEnd - trimmingVideoStart
        val totalDuration = Duration.ofMillis(totalDurationInMillis)
        val progressParses = FFMpegProgressParser(totalDuration)
        CommandUtils.executeCommandWithProgress(
            command = command,
            callback = object : CommandUtils.CommandOutputCallback {
                override fun onProcessStarted(process: Process?) {
                    callback.onProcessDidStart(process)
                }

                override fun onOutput(line: String) {
                    progressParses.parse(line)?.let { callback.onProgress(it) }
                }

                override fun onComplete() {
                    callback.onComplete()
                }
            }
        )
    }

    /**
     * Builds the re-encode argument list. Start and end times go before -i so only that span of
     * the input is read. One -vf chain scales and optionally flips both ways. The codec, threads
     * and -an flags are appended only when set, and -y lets ffmpeg overwrite an existing output.
     */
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
        flip: Boolean
    ): List<String> {
        val vfBuilder = StringBuilder()

        // Scale comes first, so the flips act on the resized frame; 1280x720 with flip gives
        // scale=1280:720,hflip,vflip.
        vfBuilder.append("scale=${resolution.first}:${resolution.second}")
        if (flip) {
            vfBuilder.append(",hflip,vflip")
        }

        val command =
            mutableListOf(
                ffMpegPath,
                "-y",
                "-ss",
                startTime,
                "-to",
                endTime,
                "-i",
                inputFilePath,
                "-max_muxing_queue_size",
                maxMuxingQueueSize.toString(),
                "-q:v",
                quality.toString(),
                "-r",
                frameRate.toString(),
                "-vf",
                vfBuilder.toString(),
                "-pix_fmt",
                pixelFormat,
                "-preset",
                preset,
                "-crf",
                crf.toString(),
                "-b:v",
                videoBitrate
            )

        // Add codec only if it's not empty
        if (codec.isNotEmpty()) {
            command.add("-c:v")
            command.add(codec)
        }

        // Add threads only if it's not null and greater than 0
        if (threads != null && threads > 0) {
            command.add("-threads")
            command.add(threads.toString())
        }

        // Add audio removal flag if needed
        if (removeAudio) {
            command.add("-an")
        }

        // Output file goes last so that all options above apply to it
        command.add(outputFilePath)

        return command
    }

    /**
     * Changes the speed of both streams by playbackSpeed, where 2.0 is twice as fast. Video
     * timestamps are multiplied by the inverse, so 2.0 gives setpts=0.5*PTS and frames come twice
     * as often. Audio uses atempo, which takes 0.5 to 2.0 per filter. Speeds below 0.5 throw
     * IllegalArgumentException before any file is touched.
     */
    suspend fun playbackSpeed(
        inputFilePath: String,
        outFilePath: String,
        playbackSpeed: Double,
        duration: Duration,
        callback: FFMpegProgressCallback
    ) {
        val videoSpeed = 1 / playbackSpeed // inverse for video filter
        if (playbackSpeed < 0.5) {
            throw IllegalArgumentException("Audio speed must be >= 0.5")
        }
        // Above 2.0 the change is split across two atempo filters whose product is the target; 3.0
        // gives atempo=2.0,atempo=1.5.
        val audioSpeedFilters =
            if (playbackSpeed <= 2.0) {
                // Use a single atempo filter if within supported range
                "atempo=$playbackSpeed"
            } else {
                // Chain multiple atempo filters if needed
                val factor = playbackSpeed / 2.0
                "atempo=2.0,atempo=$factor"
            }

        val outFile = File(outFilePath)
        if (outFile.exists()) {
            outFile.delete()
        }
        // The two filter chains are separated by ';'. The first rewrites video timestamps; the
        // second changes audio tempo.
        val command =
            listOf(
                ffMpegPath,
                "-i",
                inputFilePath,
                "-filter_complex",
                "setpts=$videoSpeed*PTS;$audioSpeedFilters",
                outFilePath
            )
        val progressParses = FFMpegProgressParser(duration)
        CommandUtils.executeCommandWithProgress(
            command = command,
            callback = object : CommandUtils.CommandOutputCallback {
                override fun onProcessStarted(process: Process?) {
                    callback.onProcessDidStart(process)
                }

                override fun onOutput(line: String) {
                    progressParses.parse(line)?.let { callback.onProgress(it) }
                }

                override fun onComplete() {
                    callback.onComplete()
                }
            }
        )
    }

    /**
     * Receives what CommandUtils reports to each long-running job here: the started process, each
     * parsed progress update, and completion.
     */
    interface FFMpegProgressCallback {
        fun onProcessDidStart(process: Process?)

        fun onProgress(progress: FFMpegProgress)

        fun onComplete()
    }

    /**
     * Picks a hardware codec name for format, which is encoder or decoder. macOS always gets
     * h264_videotoolbox without probing. Elsewhere it returns h264 if ffmpeg's -hwaccels output is
     * empty. Otherwise it checks vendors in the order NVIDIA, Intel, AMD, so the first match wins
     * even with several cards. A matched vendor whose codecs are absent from ffmpeg's lists yields
     * an empty string, while no matched vendor keeps h264.
     */
    private suspend fun getGPUPreferredCodec(format: String): String {
        if (isMacOs())
            return "h264_videotoolbox"
        var codec = "h264"
        val gpuMethods = getGPUMethods()
        if (gpuMethods.isEmpty()) {
            return codec
        }

        val systemInfo = SystemInfo()
        val graphicsCards = systemInfo.hardware.graphicsCards
        // The name and vendor of every card are joined with ';'. All checks below are plain
        // substring tests on this text and on ffmpeg's raw listings, so a vendor counts if it
        // appears in any card's name or vendor.
        val gpuModel = graphicsCards.joinToString(";") { "${it.name} ${it.vendor}" }

        val encoders = getGPUEncoders()
        val decoders = getGPUDecoders()

        if (gpuModel.contains("NVIDIA") && gpuMethods.contains("cuda")) {
            codec =
                when (format) {
                    "encoder" -> {
                        when {
                            // h264_nvenc is chosen over h264_cuvid when both appear in the encoder
                            // listing.
                            encoders.contains("h264_nvenc") -> "h264_nvenc"
                            encoders.contains("h264_cuvid") -> "h264_cuvid"
                            else -> ""
                        }
                    }

                    "decoder" -> {
                        when {
                            decoders.contains("h264_nvenc") -> "h264_nvenc"
                            decoders.contains("h264_cuvid") -> "h264_cuvid"
                            else -> ""
                        }
                    }

                    else -> ""
                }
        } else if (gpuModel.contains("Intel") && gpuMethods.contains("qsv")) {
            codec =
                when (format) {
                    "encoder" -> {
                        when {
                            // For Intel, hevc_qsv is taken when h264_qsv is not listed.
                            encoders.contains("h264_qsv") -> "h264_qsv"
                            encoders.contains("hevc_qsv") -> "hevc_qsv"
                            else -> ""
                        }
                    }

                    "decoder" -> {
                        when {
                            decoders.contains("h264_qsv") -> "h264_qsv"
                            else -> ""
                        }
                    }

                    else -> ""
                }
        } else if (gpuModel.contains("AMD") && gpuMethods.contains("amf")) {
            codec =
                when (format) {
                    "encoder" -> {
                        when {
                            encoders.contains("h264_amf") -> "h264_amf"
                            else -> ""
                        }
                    }

                    "decoder" -> {
                        when {
                            decoders.contains("h264_amf") -> "h264_amf"
                            else -> ""
                        }
                    }

                    else -> ""
                }
        } else {
            println("No GPU preferred")
        }
        return codec
    }

    /**
     * Returns true when every video matches the first one's resolution, video codec and audio
     * codec; an empty list counts as consistent. mergeVideos uses this to choose stream copy.
     */
    private fun areMetadataConsistent(videos: List<Video>): Boolean {
        if (videos.isEmpty()) return true

        val firstResolution = videos.first().metadata.resolution
        val firstVideoCodec = videos.first().metadata.videoCodecName
        val firstAudioCodec = videos.first().metadata.audioCodecName

        return videos.all { video ->
            video.metadata.resolution == firstResolution &&
                video.metadata.videoCodecName == firstVideoCodec &&
                video.metadata.audioCodecName == firstAudioCodec
        }
    }

    /**
     * -hide_banner leaves out the build banner, so the output is just the list of hardware
     * acceleration methods, which is searched later by substring.
     */
    private suspend fun getGPUMethods(): String {
        val command = listOf(ffMpegPath, "-hide_banner", "-hwaccels")
        return CommandUtils.executeCommand(command)
    }

    /**
     * Raw text of ffmpeg's encoder list; getGPUPreferredCodec searches it for codec names.
     */
    private suspend fun getGPUEncoders(): String {
        val command = listOf(ffMpegPath, "-hide_banner", "-encoders")
        return CommandUtils.executeCommand(command)
    }

    /**
     * Raw text of ffmpeg's decoder list, searched the same way when format is decoder.
     */
    private suspend fun getGPUDecoders(): String {
        val command = listOf(ffMpegPath, "-hide_banner", "-decoders")
        return CommandUtils.executeCommand(command)
    }
}
