/*
 * Receives each frame that vlcj renders into a native buffer, copies its RV32 pixels into a Skia
 * bitmap and publishes the result as Compose state. vlcj first calls getBufferFormat to pick the
 * layout and reports sizes through newFormatSize. It then calls display for each frame, which
 * copies the bytes out and passes them to updateImageBitmap. That bitmap is kept between frames
 * while the frame size stays the same.
 */
package com.callelia.desktop.ui.screens.video_player.vlcj

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap

import java.nio.ByteBuffer

import kotlin.math.abs

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ImageInfo

import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

/**
 * Converts the natively rendered RV32 frames from the Java buffer into a Compose [ImageBitmap] backed by a Skia bitmap.
 **/
class RenderCallbackAdapter : BufferFormatCallback, RenderCallback {
    /**
     * Composables reading this recompose when a frame is assigned; it stays null until a frame
     * with a positive size has been installed.
     */
    var imageBitmap by mutableStateOf<ImageBitmap?>(null)
        private set

    var isRotate by mutableStateOf(false)

    // Set once from the first valid display size: whether it is close to 16:9
    var isAspectCloseEnough: Boolean? = null

    /**
     * Skia bitmap shared across frames; it is replaced only when the frame width or height
     * changes.
     */
    private var reusableBitmap: Bitmap? = null

    override fun unlock(mediaPlayer: MediaPlayer?) {
        // Nothing to do
    }

    override fun allocatedBuffers(buffers: Array<out ByteBuffer>) {
        // nothing to do
    }

    override fun lock(mediaPlayer: MediaPlayer?) {
        // Nothing to do
    }

    override fun newFormatSize(
        bufferWidth: Int,
        bufferHeight: Int,
        displayWidth: Int,
        displayHeight: Int
    ) {
        // Non-positive sizes are skipped, so the flag is never set from them and the division
        // below cannot divide by zero.
        if (displayHeight <= 0 || displayWidth <= 0) return
        if (isAspectCloseEnough == null) {
            val imageAspect = displayWidth.toFloat() / displayHeight.toFloat()
            val targetAspect = 1.7777778f
            // Example: 1920x1080 gives 1.7777778, a difference of 0, so the flag is true;
            // 1280x1024 gives 1.25, so it is false.
            isAspectCloseEnough = abs(imageAspect - targetAspect) < 0.01f
        }
    }

    override fun display(
        mediaPlayer: MediaPlayer?,
        nativeBuffers: Array<out ByteBuffer>?,
        bufferFormat: BufferFormat?,
        displayWidth: Int,
        displayHeight: Int
    ) {
        if (nativeBuffers.isNullOrEmpty() || bufferFormat == null) return

        val buffer = nativeBuffers[0]
        // Reading starts from position zero no matter where earlier reads left the buffer.
        buffer.rewind()

        // RV32 uses 4 bytes per pixel, so 1920x1080 needs 8,294,400 bytes.
        val expectedSize = bufferFormat.width * bufferFormat.height * 4
        // A buffer shorter than one full frame is dropped, and the previous image stays shown.
        if (buffer.remaining() < expectedSize) return

        val byteArray = ByteArray(expectedSize)
        buffer.get(byteArray)

        updateImageBitmap(byteArray, bufferFormat.width, bufferFormat.height)
    }

    private fun updateImageBitmap(pixelData: ByteArray, width: Int, height: Int) {

        // The cached bitmap is reused only on an exact size match; otherwise a premultiplied
        // 32-bit bitmap is allocated and cached.
        val bitmap = reusableBitmap?.takeIf {
            it.width == width && it.height == height
        } ?: Bitmap().also {
            it.allocPixels(
                ImageInfo.makeS32(
                    width,
                    height,
                    ColorAlphaType.PREMUL
                )
            )
            reusableBitmap = it
        }

        // The row stride is width times 4 because the RV32 rows have no padding.
        bitmap.installPixels(
            bitmap.imageInfo,
            pixelData,
            width * 4
        )
        if (bitmap.width > 0 && bitmap.height > 0) {
            imageBitmap = bitmap.asComposeImageBitmap()
        }
    }

    override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat =
        RV32BufferFormat(sourceWidth, sourceHeight)
}
