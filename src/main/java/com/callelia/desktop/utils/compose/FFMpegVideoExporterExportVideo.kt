/*
 * Runs one video export as an ordered chain of optional stages, each gated by hasOperation:
 * chunking when activities exist, map preparation, overlay generation, overlay precomposition,
 * overlay burn-in, conversion, playback-speed change, then bumper or plain move into
 * resultFilePath. Intermediate results live in the temp export folder, and the file chosen after
 * conversion is carried forward as finalFile. The speed, bumper and move stages run only while
 * exportJob is active. After finalizingExport, the position at the trimmed start second is
 * appended to a cached JSON list of geo points, named after the exported video.
 */
package com.callelia.desktop.utils.compose

import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.models.SavedVideoGeoPoint
import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.settings.VideoOverlaySettings
import com.callelia.desktop.models.settings.VideoTramlineSettings
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.create_video.view_models.ActivityViewModel
import com.callelia.desktop.utils.FileUtils
import kotlinx.serialization.builtins.ListSerializer
import java.io.File

internal suspend fun FFMpegVideoExporter.exportVideoSteps(
    viewModel: ActivityViewModel,
    trimmingVideoStart: Long,
    trimmingVideoEnd: Long,
    overlaySettings: VideoOverlaySettings,
    videoWidth: Int,
    videoHeight: Int,
    tramlineSettings: VideoTramlineSettings,
    flip: Boolean,
    currentFilePath: String,
    exportSettings: VideoExportSettings,
    useMillisecondAccurateTrim: Boolean,
    resultFilePath: String
) {
    // Integer division turns the millisecond trim start into whole seconds, for example 12750 ms
    // gives second 12, used for the position lookup at the end.
    val startSec = (trimmingVideoStart / 1000).toInt()

    if (viewModel.hasActivities()) {
        generateVideosChunk(
            trimmingVideoStart = trimmingVideoStart,
            trimmingVideoEnd = trimmingVideoEnd,
        )
    }

    if (hasOperation(ExportOperation.PREPARE_MAP)) {
        preDownloadMap(
            trimmingVideoStart = trimmingVideoStart,
            trimmingVideoEnd = trimmingVideoEnd,
            viewModel = viewModel,
            overlaySettings = overlaySettings,
            videoWidth = videoWidth,
            videoHeight = videoHeight
        )
    }

    if (hasOperation(ExportOperation.CREATE_OVERLAY)) {
        generateOverlays(
            videoWidth = videoWidth,
            videoHeight = videoHeight,
            tramlineSettings = tramlineSettings,
            overlaySettings = overlaySettings,
            viewModel = viewModel,
            onProgress = { progress ->
                if (progress == 1.0) {
                    // A progress of exactly 1.0 skips the throttle so completion is never dropped;
                    // other values are rate-limited by progressThrottle against the current time.
                    updateExportProgress(ExportOperation.CREATE_OVERLAY, progress)
                } else {
                    progressThrottle.throttleUpdate(System.currentTimeMillis()) {
                        updateExportProgress(ExportOperation.CREATE_OVERLAY, progress)
                    }
                }
            }
        )

        // Without activities and with a tramline shown, the overlay stage is set to 1.0 here
        // instead of relying on the generateOverlays callback.
        if (!viewModel.hasActivities() && tramlineSettings.showTramline) {
            updateExportProgress(ExportOperation.CREATE_OVERLAY, 1.0)
        }
    }

    // A local copy of flip is kept so later stages can be told not to flip once the overlay pass
    // has run.
    var flip = flip
    val compositeOverlayPath: String? = if (hasOperation(ExportOperation.PRECOMPOSE_OVERLAY)) {
        precomposeOverlays()
    } else {
        null
    }
    // If precomposition was requested but produced no path, the export stops here, before
    // finalizingExport and before any location is saved.
    if (hasOperation(ExportOperation.PRECOMPOSE_OVERLAY) && compositeOverlayPath == null) {
        return
    }

    var overlayResultFile: File? = null
    if (hasOperation(ExportOperation.ADD_OVERLAY)) {
        overlayResultFile = FileUtils.tempVideoExportFolder.resolve("overlay_result.mp4")
        if (compositeOverlayPath != null) {
            addOverlaySinglePass(
                trimmingVideoStart = trimmingVideoStart,
                trimmingVideoEnd = trimmingVideoEnd,
                currentFilePath = currentFilePath,
                overlayVideoPath = compositeOverlayPath,
                outputPath = overlayResultFile.path,
                flip = flip,
                exportSettings = exportSettings
            )
        } else if (tramlineOverlayPath != null) {
            // Reached only when no composite overlay exists but a tramline image path does.
            addTramlineSinglePass(
                trimmingVideoStart = trimmingVideoStart,
                trimmingVideoEnd = trimmingVideoEnd,
                currentFilePath = currentFilePath,
                tramlineImagePath = tramlineOverlayPath!!,
                outputPath = overlayResultFile.path,
                flip = flip,
                exportSettings = exportSettings
            )
        }
        // Flip is reset for all later calls whenever the ADD_OVERLAY stage is enabled, whether or
        // not either overlay pass ran.
        flip = false
    }

    // The file carried forward is the converted output when CONVERT_VIDEO runs, else an existing
    // overlay result, else the first video chunk; if none applies it stays null and nothing is
    // written to resultFilePath.
    var convertedFile: File? = null
    if (hasOperation(ExportOperation.CONVERT_VIDEO)) {
        convertedFile = FileUtils.tempVideoExportFolder.resolve("converted_result.mp4")
        convertVideo(
            originalVideoPath = currentFilePath,
            resultVideoPath = convertedFile.path,
            settings = exportSettings,
            flip = flip,
            trimmingVideoStart = trimmingVideoStart,
            trimmingVideoEnd = trimmingVideoEnd,
            useMillisecondAccurateTrim = useMillisecondAccurateTrim
        )
    } else if (overlayResultFile != null && overlayResultFile.exists()) {
        convertedFile = overlayResultFile
    } else if (videoChunks.isNotEmpty()) {
        convertedFile = File(videoChunks.first().path)
    }

    var finalFile = convertedFile
    if (finalFile != null && exportJob?.isActive == true && hasOperation(ExportOperation.PLAYBACK_SPEED)) {
        val speedFile = getPlaybackSpeedFile(finalFile)
        val speedResult = playbackSpeed(
            originalVideoPath = finalFile.path,
            resultVideoPath = speedFile.path,
            exportSettings = exportSettings,
            trimmingVideoStart = trimmingVideoStart,
            trimmingVideoEnd = trimmingVideoEnd
        )
        // Only on success is the previous intermediate deleted and replaced; on failure the file
        // without the speed change continues to the last step.
        if (speedResult == FFMpegOperationResult.SUCCESS) {
            finalFile.delete()
            finalFile = speedFile
        }
    }

    if (finalFile != null && exportJob?.isActive == true) {
        // Either writes to resultFilePath with the bumper added or moves the file there unchanged.
        if (exportSettings.calleliaBumper) {
            addCalleliaBumper(finalFile, resultFilePath, exportSettings)
        } else {
            moveFile(finalFile, resultFilePath)
        }
    }

    // Called even when no file was produced or the job is no longer active.
    finalizingExport(resultFilePath)

    // A missing position or a result video that cannot be read ends the function silently, so no
    // geo point is stored.
    val savedPosition = viewModel.getFirstPositionFrom(startSecond = startSec) ?: return
    val video = Video.getVideoFromFile(File(resultFilePath)) ?: return
    val cacheKey = "export_videos_locations.json"
    // The whole list is loaded, or empty if absent, one entry is appended per export with no check
    // for an existing entry of the same name, and the list is saved back.
    val points = DataBaseManager.loadFromCache(
        fileName = cacheKey,
        serializer = ListSerializer(SavedVideoGeoPoint.serializer())
    ).orEmpty().toMutableList()
    points += SavedVideoGeoPoint(
        lat = savedPosition.latitude,
        lon = savedPosition.longitude,
        videoFileName = video.name
    )
    DataBaseManager.saveToCache(
        fileName = cacheKey,
        data = points,
        serializer = ListSerializer(SavedVideoGeoPoint.serializer())
    )
}
