/*
 * Runs an export as an ordered series of optional stages, each gated by hasOperation: map
 * pre-download, overlay generation and application, conversion or chunk merging, playback-speed
 * change, then delivery with or without a bumper. The stages share exporter state such as
 * videoChunks and exportJob, and later stages read files that earlier ones write, so their order
 * matters. One local file reference carries each stage's output forward, and finalizing is
 * requested last.
 */
package com.callelia.desktop.utils.compose

import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.settings.VideoOverlaySettings
import com.callelia.desktop.models.settings.VideoTramlineSettings
import com.callelia.desktop.ui.screens.create_video.view_models.ActivityViewModel
import com.callelia.desktop.utils.FileUtils
import java.io.File

private suspend fun FFMpegVideoExporter.exportVideoBody(
    trimmingVideoStart: Long,
    trimmingVideoEnd: Long,
    viewModel: ActivityViewModel,
    overlaySettings: VideoOverlaySettings,
    videoWidth: Int,
    videoHeight: Int,
    tramlineSettings: VideoTramlineSettings,
    currentFilePath: String,
    exportSettings: VideoExportSettings,
    resultFilePath: String,
) {
    // Stage 0: Preparation
    if (hasOperation(ExportOperation.PREPARE_MAP)) preDownloadMap(
        trimmingVideoStart = trimmingVideoStart,
        trimmingVideoEnd = trimmingVideoEnd,
        viewModel = viewModel,
        overlaySettings = overlaySettings,
        videoWidth = videoWidth,
        videoHeight = videoHeight
    )

    // Stage 1: Overlay Generation
    if (hasOperation(ExportOperation.CREATE_OVERLAY)) generateOverlays(
        videoWidth,
        videoHeight,
        trimmingVideoStart,
        tramlineSettings,
        overlaySettings,
        viewModel
    ) { progress ->
        if (progress == 1.0) {
            // Completion at exactly 1.0 bypasses progressThrottle and is reported directly;
            // intermediate values go through the throttle, keyed on the current time.
            updateExportProgress(ExportOperation.CREATE_OVERLAY, progress)
        } else {
            progressThrottle.throttleUpdate(System.currentTimeMillis()) {
                updateExportProgress(ExportOperation.CREATE_OVERLAY, progress)
            }
        }
    }
    // Stage 2: Add Overlay
    if (hasOperation(ExportOperation.ADD_OVERLAY)) {
        // The overlay is applied as a single overlay when the view model has no activities.
        val isSingleOverlay = !viewModel.hasActivities()
        addOverlayToChunks(
            offset = trimmingVideoStart,
            overlay = currentFilePath,
            isSingleOverlay = isSingleOverlay,
            videoExportSettings = exportSettings
        )
    }

    // Holds the latest stage's output, which is the next stage's input; if it stays null, the
    // speed and delivery stages are skipped.
    var resultOfPreviousOperation: File? = null

    // Stage 3: Video Conversion or Merging
    if (hasOperation(ExportOperation.CONVERT_VIDEO)) {
        // Conversion and merging are exclusive: when CONVERT_VIDEO is set, MERGE_CHUNKS is not
        // checked.
        resultOfPreviousOperation = FileUtils.tempVideoExportFolder.resolve("converted_result.mp4")
        convertVideo(
            inputFilePath = currentFilePath,
            outputFilePath = resultOfPreviousOperation.path,
            videoExportSettings = exportSettings,
            trimStartMs = trimmingVideoStart,
            trimEndMs = trimmingVideoEnd
        )
    } else if (hasOperation(ExportOperation.MERGE_CHUNKS)) {
        resultOfPreviousOperation = FileUtils.tempVideoExportFolder.resolve("chunks_result.mp4")
        // Chunks without a video are dropped; merging runs only for two or more videos, and a lone
        // video's file is used as it is.
        val videos = videoChunks.mapNotNull { it.video }
        if (videos.size > 1) {
            startMergeVideos(videos, resultOfPreviousOperation.path, ExportOperation.MERGE_CHUNKS)
        } else if (videos.isNotEmpty()) {
            resultOfPreviousOperation = File(videos.first().filePath)
        }
    } else {
        if (videoChunks.isNotEmpty()) {
            // With neither conversion nor merging requested, the first chunk's path becomes the
            // result.
            resultOfPreviousOperation = File(videoChunks.first().path)
        }
    }

    // Stage 4: Playback Speed Change
    if (resultOfPreviousOperation != null
        && exportJob?.isActive == true
        && hasOperation(ExportOperation.PLAYBACK_SPEED)
    ) {
        // The speed change also needs an active job; on SUCCESS the input file is deleted and
        // replaced by the new file, while any other result keeps the unchanged input for delivery.
        val playbackSpeedFile = resultOfPreviousOperation.getPlaybackSpeedFile()
        when (playbackSpeed(
            inputFilePath = resultOfPreviousOperation.path,
            outputFilePath = playbackSpeedFile.path,
            videoExportSettings = exportSettings,
            trimStartMs = trimmingVideoStart,
            trimEndMs = trimmingVideoEnd
        )) {
            FFMpegOperationResult.SUCCESS -> {
                resultOfPreviousOperation.delete()
                resultOfPreviousOperation = playbackSpeedFile
            }

            else -> {
            }
        }
    }

    // Stage 5: Callelia Bumper
    // Final step - copy to destination or add bumper
    if (resultOfPreviousOperation != null && exportJob?.isActive == true) {
        // Both branches write to resultFilePath; an inactive job skips delivery, but finalizing
        // below still runs.
        if (exportSettings.calleliaBumper) {
            addCalleliaBumper(resultOfPreviousOperation, resultFilePath, exportSettings)
        } else {
            moveFile(resultOfPreviousOperation, resultFilePath)
        }
    }


    // Stage 6: Finalizing
    finalizingExport(resultFilePath)
}
