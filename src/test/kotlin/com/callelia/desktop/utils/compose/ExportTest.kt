/*
 * Runs FFMpegVideoExporter.exportVideo on a generated 3 s clip, with the bumper and GPU off and
 * 854x480 output. Results are checked with getVideoInfo and with single frames grabbed by ffmpeg.
 * The success cases check the size, that every shown step ended in SUCCESS, and that an activity
 * adds drawn overlays that change the picture. The failure cases check that a missing source, or a
 * sound track an mp4 cannot hold, makes exportVideo return false and marks the convert step
 * FAILURE. They first wait on Dispatchers.Main, where step updates are posted.
 */
package com.callelia.desktop.utils.compose

import com.callelia.desktop.TestMedia
import com.callelia.desktop.models.settings.ActivityDataSource
import com.callelia.desktop.models.settings.ExportQuality
import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.settings.VideoOverlaySettings
import com.callelia.desktop.models.settings.VideoTramlineSettings
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.create_video.view_models.ActivityViewModel
import com.callelia.desktop.utils.FFMpegUtils
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.time.Instant
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class ExportTest {
    private val root = Files.createTempDirectory("export").toFile()
    private val settings = VideoExportSettings(calleliaBumper = false, gpuProcessing = false, exportQuality = ExportQuality.QUALITY_854X480)

    /**
     * Each call writes clip.mp4 again, timestamped 10 s after the start of the ride used below.
     */
    private fun clip(): Video = runBlocking {
        Video.getVideoFromFile(TestMedia.clip(File(root, "clip.mp4"), "2024-06-01T10:00:10Z", seconds = 3))!!
    }

    /**
     * Grabs the frame 1 s in as a PNG, optionally through a filter, so the clip and an export can
     * be compared pixel by pixel.
     */
    private fun frame(path: String, filter: String?): BufferedImage {
        val png = File(root, "frame_${File(path).name}.png")
        val command = listOf("ffmpeg", "-v", "error", "-y", "-ss", "1", "-i", path) + (filter?.let { listOf("-vf", it) } ?: emptyList()) + listOf("-frames:v", "1", png.path)
        check(ProcessBuilder(command).inheritIO().start().waitFor() == 0)
        return ImageIO.read(png)
    }

    /**
     * Averages the red, green and blue bytes of a packed pixel: 0xFF8040 gives (255 + 128 + 64) /
     * 3 = 149.
     */
    private fun brightness(rgb: Int): Int = ((rgb shr 16 and 0xff) + (rgb shr 8 and 0xff) + (rgb and 0xff)) / 3

    @Test
    fun `a clip without activity or tramline is converted to the chosen size`() = runBlocking<Unit> {
        val clip = clip()
        val result = File(root, "out.mp4")
        val exporter = FFMpegVideoExporter()

        // Exports the whole clip, from 0 to its full length, with empty overlay and tramline
        // settings and an activity model that has matched nothing.
        val done = exporter.exportVideo(
            listOf(clip), 0, clip.metadata.durationInMillis, false, settings, VideoOverlaySettings(), VideoTramlineSettings(),
            ActivityViewModel(), result.path, clip.filePath,
        )

        assertTrue(done)
        val video = FFMpegUtils.getVideoInfo(result.path)!!.streams!!.first { it.type == "video" }
        assertEquals(854 to 480, video.width to video.height)
        // Every step the export shows ends, none is left running.
        assertTrue(exporter.exportOperationState.value.steps.all { it.result == FFMpegOperationResult.SUCCESS })
    }

    @Test
    fun `with an activity, each second gets its drawn overlay and the overlays are laid over the video`() = runBlocking<Unit> {
        val clip = clip()
        val viewModel = ActivityViewModel()
        // The ride starts 10 s before the clip's timestamp, so the clip's 3 s fall inside it.
        val fit = TestMedia.fitRide(File(root, "ride.fit"), Instant.parse("2024-06-01T10:00:00Z"), 60)
        // The activity has to be matched to the clip before the export, because the exporter reads
        // it from this view model.
        viewModel.findAssociatedActivity(listOf(clip), 0, ActivityDataSource.FIT, fit.path)
        // showMap = false leaves the map out of the overlay.
        val overlay = VideoOverlaySettings(dataSource = ActivityDataSource.FIT, gpxFitFilePath = fit.path, showMap = false)
        val result = File(root, "overlaid.mp4")
        val exporter = FFMpegVideoExporter()

        val done = exporter.exportVideo(
            listOf(clip), 0, clip.metadata.durationInMillis, false, settings, overlay, VideoTramlineSettings(),
            viewModel, result.path, clip.filePath,
        )

        assertTrue(done)
        // Three seconds of clip give three overlays with a drawn image across all chunks; entries
        // with an empty path are not counted.
        assertEquals(3, exporter.videoChunks.flatMap { it.overlays }.count { it.path.isNotEmpty() })
        // The dashboard's panel covers the top left of the picture; the clip shows there without it.
        val plain = frame(clip.filePath, "scale=854:480")
        val overlaid = frame(result.path, null)
        // Mean brightness difference over the 61 by 24 block from (14, 14) to (74, 37), using
        // integer division by its 1464 pixels.
        val difference = (14 until 75).sumOf { x -> (14 until 38).sumOf { y -> kotlin.math.abs(brightness(plain.getRGB(x, y)) - brightness(overlaid.getRGB(x, y))) } } / (61 * 24)
        assertTrue(difference > 20, "top left changed by $difference")
    }

    /**
     * Exactly one convert step is expected; single() fails otherwise.
     */
    private fun convertStep(exporter: FFMpegVideoExporter) = exporter.exportOperationState.value.steps.single { it.operation == ExportOperation.CONVERT_VIDEO }

    @Test
    fun `a clip that is gone when the export starts fails the conversion and ends the export`() = runBlocking<Unit> {
        val clip = clip()
        // The file is deleted after its metadata was read, so the export starts on a clip whose
        // source is gone.
        File(clip.filePath).delete()
        val result = File(root, "gone.mp4")
        val exporter = FFMpegVideoExporter()

        val done = exporter.exportVideo(
            listOf(clip), 0, clip.metadata.durationInMillis, false, settings, VideoOverlaySettings(), VideoTramlineSettings(),
            ActivityViewModel(), result.path, clip.filePath,
        )
        // The step updates run on Main, in order: this runs after them.
        withContext(Dispatchers.Main) {}

        assertFalse(done)
        // The conversion step, not a later one, is where the failure must be recorded.
        assertEquals(FFMpegOperationResult.FAILURE, convertStep(exporter).result)
        // The export ends by its own cancel, not by a failed copy of the missing file, which would end the exporter's scope.
        assertTrue(exporter.viewModelScope.isActive)
    }

    @Test
    fun `a clip whose sound cannot go into an mp4 fails the conversion instead of exporting an empty file`() = runBlocking<Unit> {
        // A mov with PCM sound: the conversion copies the sound, which an mp4 cannot hold, so ffmpeg stops.
        val mov = File(root, "pcm.mov")
        val command = listOf(
            "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15", "-f", "lavfi", "-i", "sine=frequency=440",
            "-t", "3", "-pix_fmt", "yuv420p", "-c:a", "pcm_s16le", mov.path,
        )
        check(ProcessBuilder(command).inheritIO().start().waitFor() == 0)
        val clip = Video.getVideoFromFile(mov)!!
        val result = File(root, "pcm.mp4")
        val exporter = FFMpegVideoExporter()

        // muteExportAudio = false keeps the PCM track in the conversion, which is what makes it
        // fail.
        val done = exporter.exportVideo(
            listOf(clip), 0, clip.metadata.durationInMillis, false, settings.copy(muteExportAudio = false), VideoOverlaySettings(),
            VideoTramlineSettings(), ActivityViewModel(), result.path, clip.filePath,
        )
        withContext(Dispatchers.Main) {}

        assertFalse(done)
        // No output file may be left behind.
        assertFalse(result.exists())
        assertEquals(FFMpegOperationResult.FAILURE, convertStep(exporter).result)
    }
}
