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
        val source = Video.getVideoFromFile(TestMedia.clip(File(folder, "source.mp4"), "2024-06-01T10:00:00Z", seconds = 4, audio = true))!!
        val out = File(folder, "out.mp4")
        val settings = VideoExportSettings(
            gpuProcessing = false, muteExportAudio = true,
            exportQuality = ExportQuality.QUALITY_854X480, exportFrameRate = ExportFrameRate.FPS_60,
        )
        val reports = mutableListOf<FFMpegProgress>()

        FFMpegUtils.convertVideo(
            toVideoFile = source, outputFilePath = out.path, exportSettings = settings, home = null,
            ffmpegCallback = { reports += it }, startTimeOverlay = Duration.ofMillis(1_000), duration = Duration.ofMillis(1_500),
            flip = true, useMillisecondAccurateTrim = true,
        )

        val info = FFMpegUtils.getVideoInfo(out.path)!!
        val video = info.streams!!.single()
        assertEquals(listOf("video", 854, 480, "60/1"), listOf(video.type, video.width, video.height, video.framerate))
        assertEquals(1.5, info.metadata!!.duration.toDouble(), 0.1)
        assertFalse(reports.last().isRunning)
        folder.deleteRecursively()
    }
}
