/*
 * Turns decoded video frames from a vlcj media player into a Compose ImageBitmap held in
 * observable state. vlcj asks for a buffer format, which is always RV32 at the source size, then
 * reports the display size, which is checked once against 16:9. It then calls display for each
 * frame. display copies the native buffer into a new byte array and passes it to the Swing event
 * thread, where it becomes a Skia bitmap.
 */
package com.callelia.desktop.ui.screens.video_player.vlcj

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap

import java.nio.ByteBuffer

import javax.swing.SwingUtilities

import kotlin.math.abs

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ImageInfo

import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

internal class RenderCallbackAdapter : BufferFormatCallback, RenderCallback {
    var imageBitmap by mutableStateOf<ImageBitmap?>(null)
        private set
    var isRotate by mutableStateOf(false)

    /**
     * Null until the first newFormatSize call with a positive display size, then fixed. For
     * example, 1920x1080 gives 1.7778, which is true, and 640x480 gives 1.3333, which is false.
     */
    var isAspectCloseEnough: Boolean? = null

    override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat {
        return RV32BufferFormat(sourceWidth, sourceHeight)
    }

    override fun unlock(mediaPlayer: MediaPlayer?) {}

    override fun allocatedBuffers(buffers: Array<out ByteBuffer>) {}

    override fun lock(mediaPlayer: MediaPlayer?) {}

    override fun newFormatSize(
        bufferWidth: Int,
        bufferHeight: Int,
        displayWidth: Int,
        displayHeight: Int
    ) {
        if (displayHeight > 0 && displayWidth > 0 && isAspectCloseEnough == null) {
            val imageAspect = displayWidth.toFloat() / displayHeight.toFloat()
            val targetAspect = 16f / 9f
            val aspectDiff = abs(imageAspect - targetAspect)
            isAspectCloseEnough = aspectDiff < 0.01f
        }
    }

    override fun display(
        mediaPlayer: MediaPlayer?,
        nativeBuffers: Array<out ByteBuffer>?,
        bufferFormat: BufferFormat?,
        displayWidth: Int,
        displayHeight: Int
    ) {
        // Frames with no buffers or no format are dropped, and the previous imageBitmap stays
        // shown.
        if (nativeBuffers.isNullOrEmpty() || bufferFormat == null) return

        val buffer = nativeBuffers[0]
        // Rewinding makes the read start at position 0 whatever earlier reads left behind.
        buffer.rewind()

        // RV32: 4 bytes per pixel
        val expectedSize = bufferFormat.width * bufferFormat.height * 4

        // A buffer shorter than the packed size is skipped; for example, 1920x1080 needs 8,294,400
        // bytes.
        if (buffer.remaining() < expectedSize) return

        val byteArray = ByteArray(expectedSize)
        buffer.get(byteArray)

        // Each frame gets its own array, so queued updates never share pixel data.
        SwingUtilities.invokeLater {
            updateImageBitmapInternal(byteArray, bufferFormat.width, bufferFormat.height)
        }
    }

    private fun updateImageBitmapInternal(pixelData: ByteArray, width: Int, height: Int) {
        val skiaBitmap = Bitmap().apply {
            allocPixels(ImageInfo.makeS32(width, height, ColorAlphaType.PREMUL))
        }
        // A row stride of width*4 matches the packed RV32 rows, with no padding.
        skiaBitmap.installPixels(skiaBitmap.imageInfo, pixelData, width * 4)

        // A zero-sized frame never replaces the current image.
        if (skiaBitmap.width > 0 && skiaBitmap.height > 0) {
            imageBitmap = skiaBitmap.asComposeImageBitmap()
        }
    }
}
