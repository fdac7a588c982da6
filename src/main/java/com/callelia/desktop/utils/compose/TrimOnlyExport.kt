/*
 * Cuts a clip without re-encoding by calling FFMpegUtils' stream-copy trim, and judges success
 * from the process exit code and the output's size.
 */
package com.callelia.desktop.utils.compose

import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.video_player.VideoPlayerViewModel
import com.callelia.desktop.utils.FFMpegUtils
import java.io.File
import java.time.Duration

/**
 * Copies [startMs] to [endMs] of [video] into [outputVideoPath] without encoding (ffmpeg's stream
 * copy, so the cut falls on the key frame before the start), for an UpRide upload. The running
 * ffmpeg is kept in [viewModel]'s upRideExportProcess while it runs, so that cancelling the export
 * ends it; progress (0..1) goes to [onProgressReceived]. True when ffmpeg ended well and wrote the
 * file.
 */
suspend fun trimOnlyExport(
    outputVideoPath: String,
    video: Video,
    startMs: Long,
    endMs: Long,
    viewModel: VideoPlayerViewModel,
    onProgressReceived: (Double) -> Unit,
): Boolean {
    // Set from the start callback, so the exit code can be read once the trim call returns.
    var process: Process? = null
    FFMpegUtils.trimVideoWithStreamCopy(
        toVideoFile = video,
        outputFilePath = outputVideoPath,
        startTimeOverlay = Duration.ofMillis(startMs),
        duration = Duration.ofMillis(endMs - startMs),
        onProgress = { onProgressReceived(it.progress) },
        onProcessStarted = {
            process = it
            viewModel.upRideExportProcess = it
        },
    )
    // Cleared after the trim returns, so a later cancel no longer targets this process.
    viewModel.upRideExportProcess = null
    // False when no process started (null), when it exited non-zero, or when the file is empty or
    // missing, since File.length gives 0 for both.
    return process?.exitValue() == 0 && File(outputVideoPath).length() > 0
}
