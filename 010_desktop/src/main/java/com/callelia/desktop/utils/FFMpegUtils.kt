package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.models.FFMpegVideoInfo
import com.callelia.desktop.models.settings.ExportQuality
import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.models.video.VideoOverlay
import com.callelia.desktop.utils.extensions.isMacOs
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
        val frameRate = if (settings.FFMpegFrameRate != 0) {
            settings.FFMpegFrameRate
        } else {
            sourceVideo.metadata.framerate.replace(" fps", "").toIntOrNull() ?: 30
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
        // VideoToolbox gets a target bitrate, and every other encoder gets preset and CRF instead.
        // An empty choice falls back to libx264; it is empty when GPU processing is off or no
        // encoder was found.
        if (preferredEncoder == "h264_videotoolbox") {
            command.addAll(
                listOf(
                    "-c:v",
                    "h264_videotoolbox",
                    "-b:v",
                    settings.getFFMpegBitRate(frameRate)
                )
            )
        } else {
            command.addAll(
                listOf(
                    "-c:v",
                    preferredEncoder.ifEmpty { "libx264" },
                    "-preset",
                    "ultrafast",
                    "-crf",
                    "22"
                )
            )
        }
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
        AppFileLogger.log("[FFMPEG][normalizeVideoForConcat] ${command.joinToString(" ")}")

        // Clamped so a reversed range gives a zero total rather than a negative one.
        val totalDuration = java.time.Duration.ofMillis((endMs - startMs).coerceAtLeast(0))
        val progressParser = FFMpegProgressParser(totalDuration)
        CommandUtils.executeCommandWithProgress(command, object : CommandUtils.CommandOutputCallback {
            override fun didStart(process: Process) {
                callback.onProcessDidStart(process)
            }

            override fun onOutput(line: String) {
                val progress = progressParser.parseProgress(line)
                callback.onProgress(progress)
            }

            override fun onComplete() {
                callback.onComplete()
            }
        })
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
        val frameRate = if (settings.FFMpegFrameRate != 0) settings.FFMpegFrameRate else 30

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

        AppFileLogger.log("[FFMPEG][overlayPictureArray] ${command.joinToString(" ")}")
        val progressParser = FFMpegProgressParser(dur)
        CommandUtils.executeCommandWithProgress(command, object : CommandUtils.CommandOutputCallback {
            override fun didStart(process: Process) {
                callback.onProcessDidStart(process)
            }

            override fun onOutput(line: String) {
                val progress = progressParser.parseProgress(line)
                callback.onProgress(progress)
            }

            override fun onComplete() {
                callback.onComplete()
            }
        })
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
        // time. It is removed in onComplete.
        val tempFileList = File(FileUtils.getTempVideoExportFolder(), "bumper_file_list.txt")
        tempFileList.bufferedWriter().use { writer ->
            // Single quotes inside a quoted concat entry are written as '\''
            writer.write("file '${mainVideoPath.replace("'", "'\\''")}'\n")
            writer.write("file '${bumperPath.replace("'", "'\\''")}'\n")
        }

        // -safe 0 lets the list hold absolute paths. Video is copied as is, so both files must
        // share codec, resolution and frame rate; only the audio is re-encoded.
        val command = listOf(
            ffMpegPath.toString(), "-y",
            "-f", "concat", "-safe", "0",
            "-i", tempFileList.absolutePath,
            "-c:v", "copy",
            "-c:a", "aac", "-b:a", "192k", "-ar", "48000", "-ac", "2",
            "-movflags", "+faststart",
            outFilePath
        )

        val progressParser = FFMpegProgressParser(duration)

        CommandUtils.executeCommandWithProgress(command, object : CommandUtils.CommandOutputCallback {
            override fun didStart(process: Process) {
                callback.onProcessDidStart(process)
            }

            override fun onOutput(line: String) {
                val progress = progressParser.parseProgress(line)
                callback.onProgress(progress)
            }

            override fun onComplete() {
                tempFileList.delete()
                callback.onComplete()
            }
        })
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

        val tempFileList = File(FileUtils.getTempVideoExportFolder(), "file_list.txt")
        tempFileList.bufferedWriter().use { writer ->
            videos.forEach { video ->
                // Single quotes inside a quoted concat entry are written as '\''
                writer.write("file '${video.filePath.replace("'", "'\\''")}'\n")
            }
        }

        // Copying every stream requires all inputs to share codec parameters, which
        // normalizeVideoForConcat provides.
        val command = listOf(
            ffMpegPath.toString(), "-y",
            "-f", "concat", "-safe", "0",
            "-i", tempFileList.absolutePath,
            "-c", "copy",
            "-movflags", "+faststart",
            outFilePath
        )

        // The progress total is the sum of the input durations.
        val totalDuration = videos.sumOf { it.metadata.durationInMillis }
        val duration = java.time.Duration.ofMillis(totalDuration)
        val progressParser = FFMpegProgressParser(duration)

        CommandUtils.executeCommandWithProgress(command, object : CommandUtils.CommandOutputCallback {
            override fun didStart(process: Process) {
                callback.onProcessDidStart(process)
            }

            override fun onOutput(line: String) {
                val progress = progressParser.parseProgress(line)
                callback.onProgress(progress)
            }

            override fun onComplete() {
                tempFileList.delete()
                callback.onComplete()
            }
        })
    }

    suspend fun convertToTS(
        originalPath: String, outFilePath: String,
        duration: Duration, callback: FFMpegProgressCallback
    ) {
        val outFile = File(outFilePath)
        if (outFile.exists()) outFile.delete()

        // The output container follows the extension of outFilePath, and streams are copied
        // without re-encoding. There is no -y, so the old output is deleted first.
        val command = listOf(ffMpegPath.toString(), "-i", originalPath, "-c", "copy", outFilePath)

        val progressParser = FFMpegProgressParser(duration)

        CommandUtils.executeCommandWithProgress(command, object : CommandUtils.CommandOutputCallback {
            override fun didStart(process: Process) {
                callback.onProcessDidStart(process)
            }

            override fun onOutput(line: String) {
                val progress = progressParser.parseProgress(line)
                callback.onProgress(progress)
            }

            override fun onComplete() {
                callback.onComplete()
            }
        })
    }

    suspend fun mergeTwoTS(
        ts1: String, ts2: String, duration: Duration, outFilePath: String, callback: FFMpegProgressCallback
    ) {
        val outFile = File(outFilePath)
        if (outFile.exists()) outFile.delete()

        // The concat: protocol joins the files byte by byte, which suits MPEG-TS but not MP4.
        val command = listOf(ffMpegPath.toString(), "-i", "concat:$ts1|$ts2", "-c", "copy", outFilePath)

        val progressParser = FFMpegProgressParser(duration)

        CommandUtils.executeCommandWithProgress(command, object : CommandUtils.CommandOutputCallback {
            override fun didStart(process: Process) {
                callback.onProcessDidStart(process)
            }

            override fun onOutput(line: String) {
                val progress = progressParser.parseProgress(line)
                callback.onProgress(progress)
            }

            override fun onComplete() {
                callback.onComplete()
            }
        })
    }

    suspend fun convertVideo(
        video: Video, outFilePath: String, settings: VideoExportSettings, trimmingVideoStart: Long, trimmingVideoEnd: Long,
        flip: Boolean, videoBumper: Boolean, callback: FFMpegProgressCallback
    ) {
        val cpuThreads = Runtime.getRuntime().availableProcessors()
        val frameRate = if (settings.FFMpegFrameRate != 0) {
            settings.FFMpegFrameRate
        } else {
            video.metadata.framerate.replace(" fps", "").toIntOrNull() ?: 30
        }

        val resolution = settings.exportQuality.width to settings.exportQuality.height
        val videoBitrate = settings.getFFMpegBitRate(frameRate)
        val ffmpegCodec = if (settings.gpuProcessing) {
            getGPUPreferredCodec("encoder")
        } else {
            ""
        }
        val removeAudio = settings.muteExportAudio

        // Stream copy is taken only when no flip, scaling, audio removal or bumper is needed. It
        // then ignores frame rate, bitrate and encoder settings entirely.
        val canStreamCopy = !flip &&
            settings.exportQuality == ExportQuality.MAXIMUM &&
            !settings.muteExportAudio &&
            !videoBumper

        val command = if (canStreamCopy) {
            // This path passes a length with -t, while the encode path passes the absolute end
            // position with -to. -avoid_negative_ts make_zero shifts the copied timestamps so the
            // output starts at zero.
            listOf(
                ffMpegPath, "-ss", toFFMpegTimeStampWithoutMillis(trimmingVideoStart),
                "-i", video.filePath, "-t", toFFMpegTimeStampWithoutMillis(trimmingVideoEnd - trimmingVideoStart),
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
                startTime = toFFMpegTimeStampWithoutMillis(trimmingVideoStart),
                endTime = toFFMpegTimeStampWithoutMillis(trimmingVideoEnd),
                flip = flip
            )
        }

        val totalDuration = trimmingVideoEnd - trimmingVideoStart
        val duration = java.time.Duration.ofMillis(totalDuration)
        val progressParser = FFMpegProgressParser(duration)

        CommandUtils.executeCommandWithProgress(command, object : CommandUtils.CommandOutputCallback {
            override fun didStart(process: Process) {
                callback.onProcessDidStart(process)
            }

            override fun onOutput(line: String) {
                val progress = progressParser.parseProgress(line)
                callback.onProgress(progress)
            }

            override fun onComplete() {
                callback.onComplete()
            }
        })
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
        flip: Boolean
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
            ffMpegPath, "-y",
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
     * stay in step. The duration is only the total given to the progress parser.
     */
    suspend fun playbackSpeed(
        inputFilePath: String, outFilePath: String,
        playbackSpeed: Double,
        duration: Duration,
        callback: FFMpegProgressCallback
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

        val command = listOf(
            ffMpegPath.toString(), "-i", inputFilePath,
            "-filter_complex", "setpts=$videoSpeed*PTS;$audioSpeedFilters",
            outFilePath
        )

        val progressParser = FFMpegProgressParser(duration)

        CommandUtils.executeCommandWithProgress(command, object : CommandUtils.CommandOutputCallback {
            override fun didStart(process: Process) {
                callback.onProcessDidStart(process)
            }

            override fun onOutput(line: String) {
                val progress = progressParser.parseProgress(line)
                callback.onProgress(progress)
            }

            override fun onComplete() {
                callback.onComplete()
            }
        })
    }

    /**
     * True whenever getGPUPreferredCodec returns anything. That includes the plain "h264" value it
     * returns on non-macOS systems when no vendor matches or ffmpeg lists no hardware
     * accelerations.
     */
    suspend fun isGPUEncoderAvailable(): Boolean {
        val encoder = getGPUPreferredCodec("encoder")
        return encoder.isNotEmpty()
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
     * onProcessDidStart receives a nullable process. onComplete is the only signal when
     * mergeVideos has nothing to merge.
     */
    interface FFMpegProgressCallback {
        fun onProcessDidStart(process: Process?)
        fun onProgress(progress: FFMpegProgress)
        fun onComplete()
    }
}
