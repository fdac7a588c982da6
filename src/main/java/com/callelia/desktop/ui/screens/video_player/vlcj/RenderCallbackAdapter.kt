/*
 * Turns frames decoded by a vlcj media player into Compose image bitmaps, acting as both the
 * buffer-format and render callback of a callback video surface. getBufferFormat picks an RV32
 * buffer size, capped by the preview-quality setting, and newFormatSize records the first display
 * size and whether it is near 16:9. Each display call copies the native buffer into a pooled byte
 * array and Skia bitmap, then publishes it through the observable imageBitmap. A shared atomic
 * counter tallies published frames.
 */
package com.callelia.desktop.ui.screens.video_player.vlcj

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap

import com.callelia.desktop.managers.SettingsManager

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.abs

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ImageInfo

import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

class RenderCallbackAdapter : BufferFormatCallback, RenderCallback {
    /**
     * Compose snapshot state, so composables reading it recompose each time display publishes a
     * frame.
     */
    var imageBitmap by mutableStateOf<ImageBitmap?>(null)
        private set

    var isRotate by mutableStateOf(false)

    /**
     * Stays null until the first positive display size arrives and acts as the flag that freezes
     * width and height.
     */
    var isAspectCloseEnough: Boolean? = null
    var width: Int = 0
    var height: Int = 0

    /**
     * Rendered-frame counter for the VLCj backend. Incremented each time a real
     * frame lands in the Compose image bitmap.
     */
    companion object {
        /**
         * Lives in the companion, so one counter is shared by every adapter instance; it is atomic
         * because display may run off the UI thread.
         */
        val renderedFrames = AtomicLong(0L)
    }

    /* Bitmap pool. Pre-allocating `poolSize` slots and reusing them per frame avoids
     * allocating a fresh ByteArray plus a fresh Bitmap for every frame. */
    private val poolSize = 3.coerceAtLeast(1)
    /**
     * Slot i of bitmapPool always wraps bufferPool[i], so the two arrays advance together through
     * poolIndex.
     */
    private val bitmapPool = arrayOfNulls<Bitmap>(poolSize)
    private val bufferPool = arrayOfNulls<ByteArray>(poolSize)
    private var poolIndex = 0

    override fun unlock(mediaPlayer: MediaPlayer?) = Unit
    override fun allocatedBuffers(buffers: Array<out ByteBuffer>) = Unit
    override fun lock(mediaPlayer: MediaPlayer?) = Unit

    override fun newFormatSize(
        bufferWidth: Int,
        bufferHeight: Int,
        displayWidth: Int,
        displayHeight: Int,
    ) {
        // Only the first positive display size is recorded; once isAspectCloseEnough is set, later
        // format changes leave it and width/height untouched.
        if (displayHeight > 0 && displayWidth > 0 && isAspectCloseEnough == null) {
            val imageAspect = displayWidth.toFloat() / displayHeight
            val targetAspect = 16f / 9
            // 1920x1080 gives 1.7778, which matches 16/9, so this is true; 1440x1080 gives 1.333,
            // so it is false.
            isAspectCloseEnough = (abs(imageAspect - targetAspect) < 0.01f)

            width = displayWidth
            height = displayHeight
        }
    }

    override fun display(
        mediaPlayer: MediaPlayer?,
        nativeBuffers: Array<out ByteBuffer>?,
        bufferFormat: BufferFormat?,
        displayWidth: Int,
        displayHeight: Int,
    ) {
        if (nativeBuffers.isNullOrEmpty() || bufferFormat == null) return

        val buffer = nativeBuffers[0]
        // Resets the read position to the start so the whole frame is copied.
        buffer.rewind()

        val w = bufferFormat.width
        val h = bufferFormat.height
        // RV32 uses four bytes per pixel, so a 1920x1080 frame needs 8,294,400 bytes.
        val expectedSize = w * h * 4
        // A buffer shorter than one full frame is dropped, leaving the previous bitmap on screen.
        if (buffer.remaining() < expectedSize) return

        val bitmap = if (poolSize <= 1) {
            renderFreshBitmap(buffer, expectedSize, w, h)
        } else {
            renderPooledBitmap(buffer, expectedSize, w, h)
        }
        // Only frames with a positive size are counted and published.
        if (bitmap.width > 0 && bitmap.height > 0) {
            renderedFrames.incrementAndGet()
            imageBitmap = bitmap.asComposeImageBitmap()
        }
    }

    /** Fallback path: when poolSize <= 1, allocate fresh per frame. */
    private fun renderFreshBitmap(buffer: ByteBuffer, size: Int, w: Int, h: Int): Bitmap {
        val byteArray = ByteArray(size)
        buffer.get(byteArray)
        return Bitmap().apply {
            installPixels(
                ImageInfo.makeS32(w, h, ColorAlphaType.PREMUL),
                byteArray,
                w * 4,
            )
        }
    }

    private fun renderPooledBitmap(buffer: ByteBuffer, size: Int, w: Int, h: Int): Bitmap {
        val slot = poolIndex
        // Cycles through slots 0, 1, 2, 0, so a slot is refilled three frames after it was last
        // used.
        poolIndex = (poolIndex + 1) % poolSize

        // The array is reused only when the frame size is unchanged; a resolution change allocates
        // a new array for that slot.
        val byteArray = bufferPool[slot]?.takeIf { it.size == size } ?: run {
            ByteArray(size).also { bufferPool[slot] = it }
        }
        buffer.get(byteArray)

        val bitmap = bitmapPool[slot] ?: Bitmap().also { bitmapPool[slot] = it }
        // Points the reused bitmap at this slot's array with a row stride of w * 4 bytes.
        bitmap.installPixels(
            ImageInfo.makeS32(w, h, ColorAlphaType.PREMUL),
            byteArray,
            w * 4,
        )
        return bitmap
    }

    override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat {
        val (w, h) = cappedRenderSize(sourceWidth, sourceHeight)
        return RV32BufferFormat(w, h)
    }

    /** Caps the render height at the preview-quality limit, keeping the aspect ratio and even dimensions. */
    private fun cappedRenderSize(sourceWidth: Int, sourceHeight: Int): Pair<Int, Int> {
        // A cap of zero or less turns capping off.
        val cap = SettingsManager.settings.videoPreviewQuality.maxRenderHeight
        if (cap > 0 && sourceHeight > 0 && sourceWidth > 0 && sourceHeight > cap) {
            val scale = cap.toDouble() / sourceHeight
            // The mask clears the low bit so the width is even: a 1366x768 source with cap 480
            // scales by 0.625 to 853.75, which becomes 853 and then 852.
            val scaledWidth = (sourceWidth * scale).toInt() and 1.inv()
            val scaledHeight = cap and 1.inv()
            return scaledWidth.coerceAtLeast(2) to scaledHeight.coerceAtLeast(2)
        }
        // Sources within the cap, or with a non-positive dimension, keep their own size.
        return sourceWidth to sourceHeight
    }
}
