package com.callelia.desktop.ui.controls

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale

import com.callelia.desktop.models.video.Video
import com.callelia.desktop.utils.FFMpegUtils
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.extensions.toFFMpegTimeStamp

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * A primitive version of [AsyncImage] that loads an image asynchronously.
 *
 * [modifier], [contentDescription] and [contentScale] will be
 * applied to the [Image] inside this AsyncImage.
 *
 * @param load Lambda to load a object that might take long time; e.g. as a http get.
 * @param painterFor Lambda to parse the loaded object to a [Painter].
 * @param contentDescription text used by accessibility services to describe what this image
 *  represents. This should always be provided unless this image is used for decorative purposes,
 *  and does not represent a meaningful action that a user can take. This text should be
 *  localized, such as by using [androidx.compose.ui.res.stringResource] or similar
 * @param modifier to apply to the underlying image.
 * @param contentScale Parameter to define how the content should scale (like fit, crop, etc...)
 */
@Composable
fun <T> AsyncImage(
    load: suspend () -> T,
    painterFor: @Composable (T) -> Painter,
    contentDescription: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    // With no keys, the load runs once while this call stays in the composition; a new load lambda
    // does not reload.
    val image: T? by produceState<T?>(null) {
        value = withContext(Dispatchers.IO) { load() }
    }

    // Nothing is drawn until the load completes.
    image?.let { image ->
        Image(
            painter = painterFor(image),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale
        )
    }
}

/**
 * A secondary function/variant of the main [AsyncImage] function that recomposes
 * and loads a target image when its key changes.
 */
@Composable
fun <T> AsyncImage(
    key: Any?,
    load: suspend () -> T,
    painterFor: @Composable (T) -> Painter,
    contentDescription: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    // The load restarts whenever key changes.
    val image: T? by produceState<T?>(null, key) {
        value = withContext(Dispatchers.IO) { load() }
    }

    image?.let { image ->
        Image(
            painter = painterFor(image),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale
        )
    }
}

private val PLACEHOLDER_BITMAP = ImageBitmap(1, 1)

/**
 * Max number of concurrent ffmpeg thumbnail extractions.
 */
private const val MAX_CONCURRENT_THUMBNAILS = 4

private val thumbnailSemaphore = Semaphore(MAX_CONCURRENT_THUMBNAILS)

/**
 * Seek ffmpeg to this point when extracting a thumbnail frame (1 second in).
 */
private const val THUMBNAIL_SEEK_MS = 1_000L

suspend fun Video.loadFFMpeg(maxWidth: Long = 1024): ImageBitmap {
    // Without metadata there is no creation time or duration for naming and seeking, so a
    // placeholder is returned.
    if (!isMetadataLoaded) {
        return PLACEHOLDER_BITMAP
    }
    val file = loadFFMpegAsFile(maxWidth)
    // ffmpeg may leave no output file; the placeholder is shown instead of failing the decode.
    return if (file.exists()) {
        file.inputStream().use { ips ->
            ips.readAllBytes().decodeToImageBitmap()
        }
    } else {
        PLACEHOLDER_BITMAP
    }
}

suspend fun String.loadFFMpeg(timeStamp: Long, maxWidth: Long = 1024): ImageBitmap {
    val file = loadFFMpegAsFile(timeStamp, maxWidth)
    // As in the Video variant, the placeholder stands in when ffmpeg left no output file.
    return if (file.exists()) {
        file.inputStream().use { ips ->
            ips.readAllBytes().decodeToImageBitmap()
        }
    } else {
        PLACEHOLDER_BITMAP
    }
}

suspend fun String.loadFFMpegAsFile(timeStamp: Long, maxWidth: Long = 1024): File {
    val fileIn = File(this)
    // The same path and timestamp always map to the same temp file name.
    val fileOut = FileUtils.getTempFile("preview_${fileIn.nameWithoutExtension}_$timeStamp.jpg")

    return FFMpegUtils.getVideoThumbnail(
        videoFile = fileIn,
        thumbnailFile = fileOut,
        maxWidth = maxWidth,
        seconds = timeStamp.toFFMpegTimeStamp()
    )
}

/**
 * Extract a single-frame JPG thumbnail from the video using ffmpeg.
 *
 * Seeks to the midpoint for videos shorter than twice [THUMBNAIL_SEEK_MS],
 * otherwise to [THUMBNAIL_SEEK_MS]; to the start if the duration is unknown.
 *
 * Concurrency-limited by [thumbnailSemaphore].
 */
suspend fun Video.loadFFMpegAsFile(maxWidth: Long = 1024): File {
    val fileIn = File(this.filePath)
    // The name holds the video's file id and maxWidth, so another video with the same creation
    // time, or a larger request, gets a thumbnail of its own.
    val fileOut = FileUtils.getTempFile("${this.id}_${this.metadata.lastFrameInMillis}_$maxWidth.jpg")
    // Return cached thumbnail if the file already exists.
    if (fileOut.exists()) return fileOut

    val durationMs = this.metadata.durationInMillis
    // Seek point examples: 1,500 ms gives min(1,000, 750) = 750 ms; 5,000 ms gives 1,000 ms. A
    // zero or negative duration seeks to the start.
    val seekMs = if (durationMs > 0) {
        minOf(THUMBNAIL_SEEK_MS, durationMs / 2)
    } else {
        0L
    }

    // At most MAX_CONCURRENT_THUMBNAILS ffmpeg runs at once; further callers suspend until a
    // permit is freed.
    return thumbnailSemaphore.withPermit {
        FFMpegUtils.getVideoThumbnail(
            videoFile = fileIn,
            thumbnailFile = fileOut,
            maxWidth = maxWidth,
            seconds = seekMs.toFFMpegTimeStamp()
        )
    }
}

fun File?.loadImageBitmap(): ImageBitmap {
    // A null or missing file yields an empty 0x0 bitmap, not the 1x1 placeholder.
    if (this == null) return ImageBitmap(0, 0)
    if (!this.exists()) return ImageBitmap(0, 0)
    return this.inputStream().use { ips ->
        ips.readAllBytes().decodeToImageBitmap()
    }
}
