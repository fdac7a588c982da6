/*
 * Turns decoded video frames from vlcj into a Compose ImageBitmap that the UI can observe. vlcj
 * first calls getBufferFormat, which fixes a 32-bit RGB format and a matching Skia ImageInfo. It
 * then calls allocatedBuffers, which sizes a reusable byte array. Each display call copies the
 * native frame into that array, wraps it in a fresh Skia Bitmap and publishes it through Compose
 * state.
 */
package com.callelia.desktop.ui.screens.video_player.vlcj

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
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

internal class RenderCallbackAdapter : BufferFormatCallback, RenderCallback {
    /**
     * Computed only on the first newFormatSize call and kept afterwards; null means no size has
     * been reported yet.
     */
    var isAspectCloseEnough: Boolean? = null

    var imageBitmap: ImageBitmap?
        get() {
            return imageBitmapState.value
        }

        private set(value) {
            imageBitmapState.value = value
        }

    /**
     * Backing Compose state, so assigning imageBitmap in display recomposes whatever reads it.
     */
    private val imageBitmapState: MutableState<ImageBitmap?> = mutableStateOf(null)
    private var byteArray: ByteArray? = null
    private var imageInfo: ImageInfo? = null

    override fun unlock(mediaPlayer: MediaPlayer?) {
    }

    override fun allocatedBuffers(buffers: Array<out ByteBuffer>) {
        // One RV32 plane holds width*height*4 bytes, so a 1920x1080 source gives an 8,294,400-byte
        // array.
        byteArray = ByteArray(buffers[0].limit())
    }

    override fun lock(mediaPlayer: MediaPlayer?) {
    }

    override fun newFormatSize(bufferWidth: Int, bufferHeight: Int, displayWidth: Int, displayHeight: Int) {
        if (isAspectCloseEnough == null) {
            // Example: 1920/1080 is about 1.7778, which matches 16/9 within 0.01 and gives true;
            // 4:3 (1.333) gives false.
            val targetAspect = 16f / 9f
            val imageAspect = displayWidth.toFloat() / displayHeight.toFloat()
            val epsilon = 0.01f
            isAspectCloseEnough = abs(imageAspect - targetAspect) < epsilon
        }
    }

    override fun display(
        mediaPlayer: MediaPlayer?,
        nativeBuffers: Array<out ByteBuffer>?,
        bufferFormat: BufferFormat?,
        displayWidth: Int,
        displayHeight: Int
    ) {
        if (nativeBuffers == null) return

        // Frames arriving before getBufferFormat has set imageInfo are dropped.
        val imageInfo = this.imageInfo ?: return

        imageInfo.let { info ->
            nativeBuffers[0].let { buffer ->
                buffer.get(byteArray)
                // The get above moved the buffer position to its end, so it is reset to zero
                // before the next frame is read.
                buffer.rewind()
                // A new Bitmap is built per frame so the ImageBitmap already handed to Compose is
                // not overwritten in place.
                val bitmap = Bitmap()
                bitmap.allocPixels(info)
                bitmap.installPixels(byteArray)

                imageBitmap = bitmap.asComposeImageBitmap()
            }
        }
    }

    override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat {
        // N32 opaque matches RV32's 32 bits per pixel, so installPixels can take the copied bytes
        // unchanged.
        imageInfo = ImageInfo.makeN32(sourceWidth, sourceHeight, ColorAlphaType.OPAQUE)
        return RV32BufferFormat(sourceWidth, sourceHeight)
    }
}
