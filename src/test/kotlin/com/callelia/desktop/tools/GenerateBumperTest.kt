/*
 * Runs the bumper generator's main with its size and output set through system properties, then
 * checks the result with ffmpeg. The video must be 320 by 180, about four seconds long and with an
 * audio stream. Its centre must be red at half a second and green at two and a half.
 */
package com.callelia.desktop.tools

import com.callelia.desktop.utils.FFMpegUtils
import java.awt.Color
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class GenerateBumperTest {
    @Test
    fun `the bumper tool writes a four-second video of the asked size showing the frames in turn`() = runBlocking<Unit> {
        val folder = Files.createTempDirectory("bumper").toFile()
        val output = File(folder, "bumper.mp4")
        val properties = mapOf("bumper.width" to "320", "bumper.height" to "180", "bumper.output" to output.path)
        properties.forEach { (key, value) -> System.setProperty(key, value) }
        try {
            main()
        } finally {
            // The properties are cleared in finally, so they do not reach later tests even when
            // main throws.
            properties.keys.forEach(System::clearProperty)
        }

        val info = FFMpegUtils.getVideoInfo(output.path)!!
        val video = info.streams!!.first { it.type == "video" }
        assertEquals(320 to 180, video.width to video.height)
        assertEquals(4.0, info.metadata!!.duration.toDouble(), 0.1)
        assertTrue(info.streams!!.any { it.type == "audio" })

        // The placeholder art: a red shape in the first second, a green one in the third.
        fun centre(second: String): Color {
            val png = File(folder, "snapshot.png")
            runBlocking { FFMpegUtils.getVideoSnapshot(output.path, second, png.path) }
            val image = ImageIO.read(png)
            // The middle pixel of a snapshot taken at second; each call overwrites snapshot.png.
            return Color(image.getRGB(image.width / 2, image.height / 2))
        }
        val first = centre("00:00:00.500")
        val third = centre("00:00:02.500")
        assertTrue(first.red > 150 && first.green < 100, "first frame: $first")
        assertTrue(third.green > 100 && third.red < 100, "third frame: $third")
        folder.deleteRecursively()
    }
}
