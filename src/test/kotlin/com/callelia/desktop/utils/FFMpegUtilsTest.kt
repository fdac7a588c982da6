/*
 * Runs FFMpegUtils against real ffmpeg output, so ffmpeg must be on the PATH. One test converts a
 * generated 4 s clip that has sound and reads the result back with getVideoInfo. The other builds
 * a sound-only file carrying a cover picture and loads it through Video.getVideoFromFile. Each
 * test works in its own temp folder and deletes it at the end.
 */
package com.callelia.desktop.utils

import com.callelia.desktop.TestMedia
import com.callelia.desktop.models.settings.ExportFrameRate
import com.callelia.desktop.models.settings.ExportQuality
import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.video.Video
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking

class FFMpegUtilsTest {
    @Test
    fun `a converted video has the asked size, frame rate and millisecond trim, and no sound when muted`() = runBlocking<Unit> {
        val folder = Files.createTempDirectory("convert").toFile()
        // audio = true gives the source a sound track, so a lone stream in the output proves the
        // mute worked.
        val source = Video.getVideoFromFile(TestMedia.clip(File(folder, "source.mp4"), "2024-06-01T10:00:00Z", seconds = 4, audio = true))!!
        val out = File(folder, "out.mp4")
        val settings = VideoExportSettings(
            gpuProcessing = false, muteExportAudio = true,
            exportQuality = ExportQuality.QUALITY_854X480, exportFrameRate = ExportFrameRate.FPS_60,
        )
        val reports = mutableListOf<FFMpegProgress>()

        // Cuts 1.5 s starting 1 s into the clip; the duration check allows 0.1 s either way.
        FFMpegUtils.convertVideo(
            toVideoFile = source, outputFilePath = out.path, exportSettings = settings, home = null,
            ffmpegCallback = { reports += it }, startTimeOverlay = Duration.ofMillis(1_000), duration = Duration.ofMillis(1_500),
            flip = true, useMillisecondAccurateTrim = true,
        )

        val info = FFMpegUtils.getVideoInfo(out.path)!!
        // single() fails if any audio stream survived the mute.
        val video = info.streams!!.single()
        // Frame rate is compared as the "60/1" fraction string that getVideoInfo reports.
        assertEquals(listOf("video", 854, 480, "60/1"), listOf(video.type, video.width, video.height, video.framerate))
        assertEquals(1.5, info.metadata!!.duration.toDouble(), 0.1)
        // The last report passed to the callback must show the job no longer running.
        assertFalse(reports.last().isRunning)
        folder.deleteRecursively()
    }

    @Test
    fun `a file whose picture stream has no frame rate reads as a video with the rate not known`() = runBlocking<Unit> {
        // Sound with a cover picture: ffprobe gives the picture's frame rate as 0/0.
        val folder = Files.createTempDirectory("cover").toFile()
        val cover = File(folder, "cover.png")
        val file = File(folder, "sound.mp4")
        // check() turns a failed ffmpeg run into an error here rather than a confusing assertion
        // later.
        check(ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x64", "-frames:v", "1", cover.path).inheritIO().start().waitFor() == 0)
        val command = listOf(
            "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-t", "2", "-i", "anullsrc", "-i", cover.path,
            "-map", "0", "-map", "1", "-c:a", "aac", "-c:v", "png", "-disposition:v", "attached_pic", file.path,
        )
        check(ProcessBuilder(command).inheritIO().start().waitFor() == 0)

        val video = Video.getVideoFromFile(file)

        // The missing rate must come out as "N/A" rather than as a failure or a computed number.
        assertEquals("N/A", video?.metadata?.formattedFrameRate)
        folder.deleteRecursively()
    }
}
