package com.callelia.desktop.utils

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.models.FFMpegVideoInfo
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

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
                val obj = json.decodeFromString<FFMpegVideoInfo>(jsonString)

                // Validate required fields exist
                if (obj.streams.isNullOrEmpty()) {
                    AppFileLogger.log("Warning: No streams found in video file: $videoFilePath")
                    AppFileLogger.log("$videoFilePath is likely corrupt.")
                    return null
                }
                if (obj.metadata == null) {
                    AppFileLogger.log("Warning: No metadata found in video file: $videoFilePath")
                    AppFileLogger.log("$videoFilePath is likely corrupt.")
                    return null
                }
                return obj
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
     * yields NaN, on which roundToInt throws.
     */
    fun formatFrameRate(frameRate: String?): String {
        if (frameRate == null) return "N/A"

        val parts = frameRate.split("/")
        val numerator = parts[0].toDoubleOrNull() ?: return "N/A"
        val denominator = parts.getOrNull(1)?.toDoubleOrNull() ?: 1.0

        val fp = numerator / denominator
        return "${fp.roundToInt()} fps"
    }
}
