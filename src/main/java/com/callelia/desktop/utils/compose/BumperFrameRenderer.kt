/*
 * Renders the four composable bumper frames to PNG files on the IO dispatcher, one scene per
 * frame, for the export's bumper clip.
 */
package com.callelia.desktop.utils.compose

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import com.callelia.desktop.utils.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat

/** Draws the bumper frames off screen into PNG files, for ffmpeg to make the bumper video of. */
object BumperFrameRenderer {
    /**
     * This order sets the N in each file name and the order of the returned list.
     */
    private val frames = listOf(bumperFrame1, bumperFrame2, bumperFrame3, bumperFrame4)

    /**
     * Renders each bumper frame at [width] x [height] into `bumper_frame_N.png` in the export's
     * temporary folder, replacing what is there, and returns the files in frame order.
     */
    suspend fun renderBumperFrames(width: Int, height: Int): List<File> = withContext(Dispatchers.IO) {
        frames.mapIndexed { index, frame ->
            val image = ImageComposeScene(width, height, content = frame).use { it.render() }
            // A failed encode throws IllegalStateException naming the 1-based frame, which ends
            // the whole render.
            val png = checkNotNull(image.encodeToData(EncodedImageFormat.PNG)) { "bumper frame ${index + 1} could not be encoded" }
            FileUtils.tempVideoExportFolder.resolve("bumper_frame_${index + 1}.png").apply { writeBytes(png.bytes) }
        }
    }
}
