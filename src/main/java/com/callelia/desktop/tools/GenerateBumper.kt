/*
 * Command-line entry point that renders bumper frames and encodes them with the bumper audio into
 * a video through FFMpegUtils. It then reports whether the output file exists. Size, frame rate
 * and output path come from system properties with defaults. Rendering finishes before encoding
 * starts because the frame files are passed to the encoder, and encoding uses default export
 * settings with GPU acceleration off.
 */
package com.callelia.desktop.tools

import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.utils.FFMpegProgress
import com.callelia.desktop.utils.FFMpegUtils
import com.callelia.desktop.utils.compose.BumperFrameRenderer
import java.io.File
import kotlinx.coroutines.runBlocking

private const val BYTES_PER_KB = 1024

/**
 * CLI tool to generate the bumper video.
 */
fun main() {
    // toInt throws NumberFormatException when a property holds a non-numeric value.
    val width = System.getProperty("bumper.width", "3840").toInt()
    val height = System.getProperty("bumper.height", "2160").toInt()
    val fps = System.getProperty("bumper.fps", "30").toInt()
    val output = System.getProperty("bumper.output", "callelia_bumper_4k.mp4")

    // Resources dir — prefer the common resources path
    val resourcesDir = System.getProperty("bumper.common.resources.dir")
        ?: System.getProperty("compose.application.resources.dir")
    val audioFile = File(resourcesDir).resolve("callelia_bumper_audio.m4a")

    println("Generating bumper: ${width}x${height} @ ${fps}fps -> $output")

    // runBlocking keeps main waiting until both suspending steps complete, so the file check below
    // sees the final result.
    runBlocking {
        // Step 1: Render frames
        println("Rendering SVG frames to PNGs...")
        val frames = BumperFrameRenderer.renderBumperFrames(width, height)
        frames.forEachIndexed { i, f ->
            println("  Frame ${i + 1}: ${f.path} (${f.length() / BYTES_PER_KB} KB)")
        }

        // Step 2: Encode video
        println("Encoding bumper video...")
        FFMpegUtils.generateBumperVideo(
            frameFiles = frames,
            audioFile = audioFile,
            outputFilePath = output,
            videoExportSettings = VideoExportSettings(),
            fps = fps,
            targetWidth = width,
            targetHeight = height,
            videoEncoder = null,
            isGPUAccelerated = false,
            callback = object : FFMpegUtils.FFMpegProgressCallback {
                override fun onProcessDidStart(process: java.lang.Process?) {}
                override fun onProgress(progress: FFMpegProgress) {
                    // The \r returns to the line start so each update overwrites the last;
                    // onComplete then ends the line.
                    print("\r  Progress: ${"%.0f".format(progress.progress)}%")
                }
                override fun onComplete() { println() }
            }
        )
    }

    val outFile = File(output)
    // Success is judged only by the output file existing, not by its size or content.
    if (outFile.exists()) {
        println("Done! Output: ${outFile.absolutePath} (${outFile.length() / BYTES_PER_KB} KB)")
    } else {
        System.err.println("FAILED: Output file not created")
    }
}
