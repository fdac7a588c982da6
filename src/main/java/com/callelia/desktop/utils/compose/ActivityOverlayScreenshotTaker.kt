/*
 * Renders the activity overlay off screen into one PNG per overlay slot, for the export to lay
 * over the clips. startCapturing builds a single ImageComposeScene whose content reads a Compose
 * int state holding the current second. For each slot it sets that second, moves the map, renders
 * until two frames in a row are byte-identical, and writes the image. The coroutine is kept in job
 * so stop can cancel it, and the scene is closed however the loop ends.
 */
package com.callelia.desktop.utils.compose

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Density
import com.callelia.desktop.models.settings.VideoOverlaySettings
import com.callelia.desktop.models.video.VideoOverlay
import com.callelia.desktop.ui.screens.create_video.overlay.ActivityOverlay
import com.callelia.desktop.ui.screens.create_video.view_models.ActivityViewModel
import com.callelia.desktop.ui.screens.create_video.view_models.MapViewModel
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.video_overlay.ActivityOverlayHelper
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.jetbrains.skia.EncodedImageFormat

/**
 * Draws the export's activity overlay once per overlay slot, off screen and at the video's size,
 * and writes each image as a PNG in the export's temporary folder, setting the slot's path.
 */
class ActivityOverlayScreenshotTaker(
    private val videoWidth: Int,
    private val videoHeight: Int,
    private val videoOverlaySettings: VideoOverlaySettings,
    private val mapViewModel: MapViewModel,
    private val activityViewModel: ActivityViewModel,
    private val tramlineOverlay: File?,
) {
    private companion object {
        /** A drawing is taken once two frames this far apart are alike (map tiles still arrive before). */
        const val SETTLE_MS = 30L
        /**
         * Upper bound on renders per slot, so a map that keeps changing stops after about 60 × 30
         * ms and the last frame is written as it is.
         */
        const val MAX_FRAMES = 60
    }

    private var job: Job? = null

    /**
     * Draws [overlays] in order, slot i at second [overlayTimestampMap][i] of the clips, reporting
     * 0..100 after each one, and then calls [onCompleteListener]; [stop] ends it without the call.
     */
    fun startCapturing(
        overlayTimestampMap: List<Int>,
        overlays: List<VideoOverlay>,
        onProgressListener: (Int) -> Unit,
        onCompleteListener: () -> Unit,
    ) {
        // The scene's content reads this state, so assigning it in the loop recomposes the overlay
        // at the new second.
        val second = mutableIntStateOf(0)
        // Decoded once and shared by every slot; null when there is no tramline file or ImageIO
        // cannot read it.
        val tramline: ImageBitmap? = tramlineOverlay?.let { ImageIO.read(it)?.toComposeImageBitmap() }
        // Export mode scales by the smaller video side over 1080, for example 720 / 1080 ≈ 0.667
        // for a 1280 × 720 video.
        val helper = ActivityOverlayHelper().apply { calculateScaleFactor(videoWidth, videoHeight, 1f, true) }
        job = CoroutineScope(Dispatchers.Default).launch {
            // Density 1 maps one dp to one pixel, so the overlay's size comes only from
            // helper.scale.
            val scene = ImageComposeScene(videoWidth, videoHeight, Density(1f)) {
                ActivityOverlay(second.intValue, videoOverlaySettings, activityViewModel, mapViewModel, tramline, helper.scale, Modifier.fillMaxSize())
            }
            try {
                // Scene clock in nanoseconds, advanced 30 ms per render and never reset between
                // slots, so time keeps moving forward.
                var time = 0L
                overlays.forEachIndexed { index, overlay ->
                    second.intValue = overlayTimestampMap.getOrElse(index) { overlay.duration.seconds.toInt() }
                    if (videoOverlaySettings.showMap) mapViewModel.updateCoordinatesAsync(activityViewModel.getPosition(second.intValue))
                    var previous: ByteArray? = null
                    var png: ByteArray
                    var frames = 0
                    do {
                        // Lets stop end the loop between renders; cancellation skips
                        // onCompleteListener, but the finally block still closes the scene.
                        ensureActive()
                        time += SETTLE_MS * 1_000_000
                        png = scene.render(time).encodeToData(EncodedImageFormat.PNG)!!.bytes
                        // The first render has nothing to compare with, so each slot gets at least
                        // two renders.
                        val settled = previous?.contentEquals(png) == true
                        previous = png
                        if (!settled) delay(SETTLE_MS)
                    } while (!settled && ++frames < MAX_FRAMES)
                    // The chunk index and the index within it give each slot its own file, which a
                    // later run overwrites.
                    val file = FileUtils.tempVideoExportFolder.resolve("overlay_${overlay.indexChunk}_${overlay.indexInChunk}.png")
                    file.writeBytes(png)
                    overlay.path = file.path
                    // Integer percent: 3 slots report 33, 66 and 100. An empty list reports
                    // nothing and goes straight to completion.
                    onProgressListener((index + 1) * 100 / overlays.size)
                }
            } finally {
                scene.close()
            }
            // Runs on the Default dispatcher, not the UI thread, and only when the loop ended
            // without an exception or cancellation.
            onCompleteListener()
        }
    }

    fun stop() {
        job?.cancel()
    }
}
