/*
 * Runs a staged video export through FFmpeg helpers and reports each stage to the UI. exportVideo
 * stores its inputs, splits the trimmed range into chunks of up to 150 seconds with one overlay
 * slot per second, and builds the step list. It then runs one IO coroutine (exportJob) through map
 * pre-download, overlay rendering, per-chunk overlay application or plain conversion, chunk merge,
 * playback speed, optional bumper and finalization. Progress reaches _exportOperationState mostly
 * through coroutines posted to Main; standalone merges use mergeOperationState. Stages check
 * exportJob first, so cancel(), which nulls both jobs and wipes the temp folder, stops what
 * remains.
 */
package com.callelia.desktop.utils.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.settings.ExportQuality
import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.settings.VideoOverlaySettings
import com.callelia.desktop.models.settings.VideoTramlineSettings
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.models.video.VideoChunk
import com.callelia.desktop.models.video.VideoOverlay
import com.callelia.desktop.ui.screens.create_video.overlay.generateActivityOverlayImage
import com.callelia.desktop.ui.screens.create_video.view_models.ActivityViewModel
import com.callelia.desktop.ui.screens.create_video.view_models.MapPreDownload
import com.callelia.desktop.ui.screens.create_video.view_models.MapViewModel
import com.callelia.desktop.utils.FFMpegProgress
import com.callelia.desktop.utils.FFMpegUtils
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.extensions.toColorInt
import com.callelia.desktop.utils.video_overlay.ActivityOverlayHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.time.Duration
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/**
 * Holds one export at a time: the fields below are overwritten by each exportVideo call and read
 * back by the stage methods and by failure analytics.
 */
class FFMpegVideoExporter {
    /**
     * Taken around access to videoChunks, their overlay lists and overlayJobs inside the overlay
     * stages.
     */
    private val stateMutex = Mutex()
    /**
     * Shared starting progress for mergeOperationState, reused on each standalone merge.
     */
    private val initialOperationProgress = FFMpegProgress()

    private var process: Process? = null

    /**
     * Latest inner FFmpeg coroutine (merge, speed change, conversion or one overlay chunk); each
     * stage replaces it before joining it, and isJobFinished reads it.
     */
    private var job: Job? = null
    /**
     * The whole export pipeline launched by exportVideo; most stages return early when it is null
     * or no longer active.
     */
    private var exportJob: Job? = null

    /**
     * Rendered overlays gathered by generateOverlays in render order, failed ones included, for
     * handleOverlayResults to place into their chunks.
     */
    private var overlayJobs: MutableList<VideoOverlay> = mutableListOf()

    /**
     * Compose state for merges started without an ExportOperation; export stages report through
     * exportOperationState instead.
     */
    var mergeOperationState by mutableStateOf(
        FFMpegOperationState("", "", "", initialOperationProgress, false, null)
    )
        private set

    /**
     * Reset at the start of each stage that uses it; throttleUpdate is always fed the current time
     * in milliseconds.
     */
    private val progressThrottle = ProgressThrottle(500)

    /**
     * Chunk length in seconds. A 400-second trim yields chunks of 150, 150 and 100 seconds.
     */
    private val chunkDuration = 150
    /**
     * Rebuilt by generateVideosChunk for every export; each chunk carries its output path in the
     * temp folder, its per-second overlays and, after overlay application, its Video.
     */
    private var videoChunks: ArrayList<VideoChunk> = arrayListOf()

    /**
     * Holds the step list, current step, progress, result and error text the UI observes; written
     * from Main in most places.
     */
    private val _exportOperationState = MutableStateFlow(ExportOperationState())
    val exportOperationState: StateFlow<ExportOperationState> = _exportOperationState

    /**
     * Set on Main by finalizingExport from the exported file; null if that file could not be read
     * as a Video.
     */
    var resultVideo: Video? = null

    /**
     * Main-dispatched scope used both to post state updates and, with Dispatchers.IO, to launch
     * the FFmpeg jobs.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main)

    /**
     * These fields copy exportVideo's inputs so updateExportResult can attach them to failure
     * analytics.
     */
    private var startTime = System.currentTimeMillis()
    private var trimmingVideoStart = 0L
    private var trimmingVideoEnd = 0L
    private var exportSettings: VideoExportSettings? = null
    private var overlaySettings: VideoOverlaySettings? = null
    private var tramlineSettings: VideoTramlineSettings? = null
    private var videos: List<Video> = listOf()

    /**
     * Merges videos into outputFilePath. With an operation it runs as an export stage and reports
     * into exportOperationState; without one it reports into mergeOperationState. Returns the
     * result given to onComplete, or SUCCESS if onComplete is never called.
     */
    suspend fun startMergeVideos(
        videos: List<Video>,
        outputFilePath: String,
        operation: ExportOperation? = null,
    ): FFMpegOperationResult {
        // An export stage refuses to run once exportJob is null or no longer active, returning
        // FAILURE with no FFmpeg run; standalone merges skip this check.
        if (exportJob?.isActive != true && operation != null) {
            return FFMpegOperationResult.FAILURE
        }

        progressThrottle.reset()

        val totalDuration = Duration.ofMillis(videos.sumOf { it.metadata.durationInMillis })

        // Starts as SUCCESS and is overwritten only by onComplete.
        var result = FFMpegOperationResult.SUCCESS

        // The reset is joined so it lands on Main before any FFmpeg callback can write progress.
        if (operation == null) {
            viewModelScope.launch(Dispatchers.Main) {
                mergeOperationState = mergeOperationState.copy(
                    progress = initialOperationProgress,
                    isCompleted = false,
                    result = FFMpegOperationResult.IN_PROGRESS,
                    mergedVideoName = outputFilePath
                )
            }.join()
        }
        // Routes FFmpeg progress and completion to whichever state this merge reports into.
        val callback = object : FFMpegUtils.FFMpegProgressCallback {
            override fun onProgress(progress: FFMpegProgress) {
                if (operation != null) {
                    updateExportProgress(operation, progress)
                } else {
                    mergeOperationState = mergeOperationState.copy(progress = progress)
                }
            }

            override fun onComplete(operationResult: FFMpegOperationResult) {
                result = operationResult
                if (operation != null) {
                    updateExportResult(operation, operationResult)
                } else {
                    mergeOperationState = mergeOperationState.copy(
                        isCompleted = true,
                        result = operationResult,
                        mergedVideoName = outputFilePath
                    )
                }
            }
        }
        // The merge runs on IO and the caller suspends on join until mergeVideos returns.
        job = viewModelScope.launch(Dispatchers.IO) {
            FFMpegUtils.mergeVideos(videos, outputFilePath, callback)
        }
        job?.join()

        // A failed merge tears everything down, including any running export and the temp export
        // folder.
        if (result == FFMpegOperationResult.FAILURE) {
            cancel()
        }
        return result
    }

    /**
     * Changes the speed of the trimmed video. The result is FAILURE whenever the output file is
     * missing after completion, whatever FFmpeg reported.
     */
    private suspend fun playbackSpeed(
        originalVideoPath: String,
        resultVideoPath: String,
        settings: VideoExportSettings,
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long
    ): FFMpegOperationResult {
        progressThrottle.reset()

        var result = FFMpegOperationResult.SUCCESS

        val totalDuration = Duration.ofMillis(trimmingVideoEnd - trimmingVideoStart)
        // Length after the speed change: a 60,000 ms trim at speed 2.0 gives 30,000 ms, and at 0.5
        // gives 120,000 ms.
        val adjustedDuration = Duration.ofMillis((totalDuration.toMillis() / settings.playbackSpeed).toLong())

        val callback = object : FFMpegUtils.FFMpegProgressCallback {
            override fun onProgress(progress: FFMpegProgress) {
                updateExportProgress(ExportOperation.PLAYBACK_SPEED, progress)
            }

            override fun onComplete(operationResult: FFMpegOperationResult) {
                result = if (File(resultVideoPath).exists()) operationResult else FFMpegOperationResult.FAILURE
                updateExportResult(ExportOperation.PLAYBACK_SPEED, result)
            }
        }
        // Runs on IO and is joined, so the returned result is the one set by onComplete.
        job = viewModelScope.launch(Dispatchers.IO) {
            FFMpegUtils.changePlaybackSpeed(originalVideoPath, resultVideoPath, settings, adjustedDuration, callback)
        }
        job?.join()
        return result
    }


    /**
     * Runs the whole export and suspends until it ends. Returns true only if the file at
     * resultFilePath exists and exportJob is still set and not cancelled.
     */
    suspend fun exportVideo(
        videos: List<Video>,
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long,
        flip: Boolean,
        exportSettings: VideoExportSettings,
        overlaySettings: VideoOverlaySettings,
        tramlineSettings: VideoTramlineSettings,
        viewModel: ActivityViewModel,
        resultFilePath: String,
        currentFilePath: String,
    ): Boolean {
        // Stored for failure analytics and export timing.
        startTime = System.currentTimeMillis()
        this.trimmingVideoStart = trimmingVideoStart
        this.trimmingVideoEnd = trimmingVideoEnd
        this.overlaySettings = overlaySettings
        this.tramlineSettings = tramlineSettings
        this.exportSettings = exportSettings
        this.videos = videos

        // Called before width and height are read on the next lines; its return value is not used
        // here.
        if (exportSettings.exportQuality == ExportQuality.MAXIMUM) {
            exportSettings.exportQuality.getMaximumQuality(videos)
        }

        val finalWidth = exportSettings.exportQuality.width
        val finalHeight = exportSettings.exportQuality.height

        // Chunking must come first: createSteps uses videoChunks.size to decide whether a merge
        // step exists.
        generateVideosChunk(trimmingVideoStart, trimmingVideoEnd)
        createSteps(viewModel, overlaySettings, exportSettings, tramlineSettings.showTramline)

        // Stages run one after another inside this coroutine; a stage left out of the step list is
        // skipped via hasOperation.
        exportJob = viewModelScope.launch(Dispatchers.IO) {
            // Default output of the merge or conversion; it may be replaced by the single chunk's
            // file or by the speed-changed file.
            var outputFile = FileUtils.getTempVideoExportFolder().resolve("merged_video.mp4")

            if (hasOperation(ExportOperation.PREPARE_MAP)) {
                preDownloadMap(trimmingVideoStart, trimmingVideoEnd, viewModel, overlaySettings, finalWidth, finalHeight)
            }

            // Overlay path: render the per-second images, burn them into each chunk, then join the
            // chunks. isSingleOverlay is true when there are no activities, the case where every
            // slot points at the one tramline image.
            if (hasOperation(ExportOperation.ADD_OVERLAY)) {
                generateOverlays(
                    finalWidth,
                    finalHeight,
                    trimmingVideoStart,
                    tramlineSettings,
                    overlaySettings,
                    viewModel
                )
                addOverlayToChunks(
                    trimmingVideoStart,
                    currentFilePath,
                    !viewModel.hasActivities(),
                    flip,
                    exportSettings
                )
                // Chunks whose Video could not be read are dropped by mapNotNull.
                if (hasOperation(ExportOperation.MERGE_CHUNKS)) {
                    startMergeVideos(
                        videoChunks.mapNotNull { it.video },
                        outputFile.path,
                        ExportOperation.MERGE_CHUNKS
                    )
                } else {
                    // With one chunk there is nothing to merge, so its file is the output.
                    outputFile = File(videoChunks.first().path)
                }
            } else {
                // No overlays at all: the source is trimmed and converted in one pass.
                convertVideo(currentFilePath, outputFile.path, exportSettings, flip, trimmingVideoStart, trimmingVideoEnd)
            }

            if (hasOperation(ExportOperation.PLAYBACK_SPEED)) {
                val speedFile = getPlaybackSpeedFile(outputFile)
                // On failure there is no speed file, and the unchanged file moves on instead.
                if (playbackSpeed(outputFile.path, speedFile.path, exportSettings, trimmingVideoStart, trimmingVideoEnd) == FFMpegOperationResult.SUCCESS) {
                    outputFile = speedFile
                }
            }

            // The bumper stage writes straight to resultFilePath; otherwise the temp output is
            // copied there.
            if (exportSettings.calleliaBumper) {
                addCalleliaBumper(outputFile, resultFilePath, exportSettings)
            } else {
                moveFile(outputFile, resultFilePath)
            }

            finalizingExport(resultFilePath)
        }
        // The caller suspends here until the pipeline ends or is cancelled.
        exportJob?.join()

        val exportTime = hashMapOf(
            "exportTimeSeconds" to ((System.currentTimeMillis() - startTime) / 1000).toString()
        )
        // After cancel() exportJob is null, so isCancelled == false is false and neither is
        // success tracked nor true returned.
        if (exportJob?.isCancelled == false && File(resultFilePath).exists()) {
            AnalyticsManager.trackEvent(AnalyticEvent.VIDEO_EXPORT_SUCCESS, exportTime)
        }
        return File(resultFilePath).exists() && exportJob?.isCancelled == false
    }

    /**
     * True when createSteps added a step for the operation, which is what decides whether
     * exportVideo runs that stage.
     */
    private fun hasOperation(operation: ExportOperation): Boolean {
        return _exportOperationState.value.steps.find { it.operation == operation } != null
    }

    /**
     * Builds the ordered step list from the export options. With activities, a shown map, three
     * chunks, speed 1.5 and the bumper it is PREPARE_MAP, CREATE_OVERLAY, ADD_OVERLAY,
     * MERGE_CHUNKS, PLAYBACK_SPEED, ADD_BUMPER, FINALIZING. Tramline only with one chunk gives
     * CREATE_OVERLAY, ADD_OVERLAY, FINALIZING.
     */
    private fun createSteps(
        viewModel: ActivityViewModel,
        overlaySettings: VideoOverlaySettings,
        exportSettings: VideoExportSettings,
        showTramline: Boolean,
    ) {
        val steps = mutableListOf<ExportOperationStepProgress>()
        // If has activity and show map
        if (viewModel.hasActivities() && overlaySettings.showMap) {
            steps.add(
                ExportOperationStepProgress(
                    name = "Preparing map",
                    operation = ExportOperation.PREPARE_MAP
                )
            )
        }

        if (viewModel.hasActivities()) {
            steps.add(
                ExportOperationStepProgress(
                    name = "Preparing activity overlays",
                    operation = ExportOperation.CREATE_OVERLAY
                )
            )
        } else if (showTramline) {
            // The tramline-only step is created already marked SUCCESS.
            steps.add(
                ExportOperationStepProgress(
                    name = "Preparing tramline overlay",
                    operation = ExportOperation.CREATE_OVERLAY,
                    result = FFMpegOperationResult.SUCCESS
                )
            )
        }

        if (viewModel.hasActivities()) {
            steps.add(
                ExportOperationStepProgress(
                    name = "Applying activity overlays",
                    operation = ExportOperation.ADD_OVERLAY
                )
            )
        } else if (showTramline) {
            steps.add(
                ExportOperationStepProgress(
                    name = "Applying tramline overlay",
                    operation = ExportOperation.ADD_OVERLAY
                )
            )
        }

        // A merge step needs overlays and more than one chunk; with no overlays a convert step is
        // added instead. Overlays with one chunk add neither.
        if (videoChunks.size > 1 && (viewModel.hasActivities() || showTramline)) {
            steps.add(
                ExportOperationStepProgress(
                    name = "Concatenating video chunks",
                    operation = ExportOperation.MERGE_CHUNKS
                )
            )
        } else if (!viewModel.hasActivities() && !showTramline) {
            steps.add(
                ExportOperationStepProgress(
                    name = "Converting video",
                    operation = ExportOperation.CONVERT_VIDEO
                )
            )
        }

        // Any speed other than exactly 1.0 adds the step.
        if (exportSettings.playbackSpeed != 1.0) {
            steps.add(
                ExportOperationStepProgress(
                    name = "Setup playback speed",
                    operation = ExportOperation.PLAYBACK_SPEED
                )
            )
        }

        if (exportSettings.calleliaBumper) {
            steps.add(
                ExportOperationStepProgress(
                    name = "Adding callelia bumper",
                    operation = ExportOperation.ADD_BUMPER
                )
            )
        }

        // FINALIZING is always the last step.
        steps.add(
            ExportOperationStepProgress(
                name = "Finalizing video export",
                operation = ExportOperation.FINALIZING
            )
        )
        // Replaces the whole state, so progress, result and error text of a previous export are
        // dropped.
        _exportOperationState.value = ExportOperationState(steps)
    }

    private suspend fun clearData(directory: File) {
        FileUtils.clearData(directory)
    }

    /**
     * Cleans up and publishes the exported file. Progress moves 0.0, 0.3, 1.0 around the
     * temp-folder wipe and the read of the final file.
     */
    private suspend fun finalizingExport(filePath: String) {
        // Skipped when the export was cancelled.
        if (exportJob?.isActive != true) {
            return
        }
        withContext(Dispatchers.Main) {
            _exportOperationState.value =
                exportOperationState.value.copy(
                    currentStep = ExportOperation.FINALIZING,
                    progress = FFMpegProgress(percentage = 0.0)
                )
        }
        // The output already sits at filePath, so the temp folder with its chunks, overlays and
        // intermediates can go.
        clearData(FileUtils.getTempVideoExportFolder())
        withContext(Dispatchers.Main) {
            _exportOperationState.value =
                exportOperationState.value.copy(
                    currentStep = ExportOperation.FINALIZING,
                    progress = FFMpegProgress(percentage = 0.3)
                )
        }
        // If the file cannot be read as a Video, resultVideo becomes null and videoPath is empty.
        val videoFile = Video.getVideoFromFile(File(filePath))
        withContext(Dispatchers.Main) {
            resultVideo = videoFile
            _exportOperationState.value =
                exportOperationState.value.copy(
                    currentStep = ExportOperation.FINALIZING,
                    progress = FFMpegProgress(percentage = 1.0),
                    videoPath = videoFile?.path ?: ""
                )
        }
    }


    /**
     * Copies then deletes the source; an existing file at resultFilePath is overwritten.
     */
    private suspend fun moveFile(mergedFile: File, resultFilePath: String) {
        withContext(Dispatchers.IO) {
            mergedFile.copyTo(File(resultFilePath), overwrite = true)
            mergedFile.delete()
        }
    }

    /**
     * Adds the bundled bumper clip: converts it with the export settings, turns it and the video
     * into TS files, then concatenates both into finalVideoPath. Progress bands are 0.05–0.25,
     * 0.25–0.45, 0.45–0.65 and 0.7–1.0; these progress lambdas set the state directly rather than
     * posting to Main.
     */
    private suspend fun addCalleliaBumper(toVideoFile: File, finalVideoPath: String, settings: VideoExportSettings) {
        // Load the bumper video file from resources
        val bumperFile = File(System.getProperty("compose.application.resources.dir")).resolve(
            "callelia_bumper.mp4"
        )
        // The bumper is read from the Compose Desktop resources directory named by the
        // compose.application.resources.dir system property.
        val bumperResourceVideo = Video.getVideoFromFile(bumperFile)
        val finalVideo = Video.getVideoFromFile(toVideoFile)

        // A missing bumper or source video stops the export; the FAILURE posted after cancel()
        // follows its IDLE reset, so FAILURE is what remains.
        if (bumperResourceVideo == null || finalVideo == null) {
            cancel()
            viewModelScope.launch(Dispatchers.Main) {
                _exportOperationState.value =
                    exportOperationState.value.copy(
                        result = FFMpegOperationResult.FAILURE,
                        errorMessage = "Bumper video or current video are missing"
                    )
            }
            return
        }

        // First convert the bumper to match the main video's specifications before converting to ts files.
        val outBumperFile = FileUtils.getTempVideoExportFolder().resolve("callelia_bumper_converted.mp4")
        // Conversion covers the whole bumper, from 0 to its full duration, and is not treated as a
        // chunk.
        FFMpegUtils.convertVideo(
            video = bumperResourceVideo,
            outputPath = outBumperFile.path,
            settings = settings,
            trimmingVideoStart = 0,
            trimmingVideoEnd = bumperResourceVideo.metadata.durationInMillis,
            isChunk = false
        ) {
            println("Convert bumper to video: ${it.percentage}")
            // Example: conversion at 50% shows 0.2 * 0.5 + 0.05 = 0.15.
            _exportOperationState.value =
                exportOperationState.value.copy(
                    currentStep = ExportOperation.ADD_BUMPER,
                    progress = FFMpegProgress(
                        percentage = (0.2 * it.percentage) + 0.05,
                        remainingTime = it.remainingTime,
                    )
                )
        }

        // The conversion result is not returned here, so the file's presence is the success test.
        if (!outBumperFile.exists()) {
            cancel()
            viewModelScope.launch(Dispatchers.Main) {
                _exportOperationState.value =
                    exportOperationState.value.copy(
                        result = FFMpegOperationResult.FAILURE,
                        errorMessage = "Output bumper video is missing"
                    )
            }
            return
        }


        // Convert bumper video to ts
        val bumperTs = FileUtils.getTempVideoExportFolder().resolve("callelia_bumper.ts")
        // Duration is in whole seconds by integer division: a 4,900 ms bumper passes 4 seconds.
        FFMpegUtils.convertToTS(
            inputPath = outBumperFile.path,
            outputPath = bumperTs.path,
            duration = Duration.ofSeconds(bumperResourceVideo.metadata.durationInMillis / 1000)
        ) {
            println("Convert bumper to TS: ${it.percentage}")

            _exportOperationState.value =
                exportOperationState.value.copy(
                    currentStep = ExportOperation.ADD_BUMPER,
                    progress = FFMpegProgress(
                        percentage = (0.2 * it.percentage) + 0.25,
                        remainingTime = it.remainingTime,
                    )
                )
        }

        // Convert final video to ts
        val originalTs = FileUtils.getTempVideoExportFolder().resolve(toVideoFile.nameWithoutExtension + ".ts")
        FFMpegUtils.convertToTS(
            inputPath = toVideoFile.path,
            outputPath = originalTs.path,
            duration = Duration.ofSeconds(finalVideo.metadata.durationInMillis / 1000)
        ) {
            println("Convert original video to TS: ${it.percentage}")

            _exportOperationState.value =
                exportOperationState.value.copy(
                    currentStep = ExportOperation.ADD_BUMPER,
                    progress = FFMpegProgress(
                        percentage = (0.2 * it.percentage) + 0.45,
                        remainingTime = it.remainingTime,
                    )
                )
        }

        // Both TS files are read back; either failing to read stops the export.
        val originalVideoTsVideo = Video.getVideoFromFile(originalTs)
        val bumperVideoTsVideo = Video.getVideoFromFile(bumperTs)

        if (originalVideoTsVideo == null || bumperVideoTsVideo == null) {
            cancel()
            viewModelScope.launch(Dispatchers.Main) {
                _exportOperationState.value =
                    exportOperationState.value.copy(
                        result = FFMpegOperationResult.FAILURE,
                        errorMessage = "Failed to add callelia bumper"
                    )
            }
            return
        }

        // Concatenate ts files at once
        val videos = arrayListOf<Video>()
        videos.add(bumperVideoTsVideo)
        videos.add(originalVideoTsVideo)
        // Summed before the division, so the truncation happens once on the total.
        val totalDuration = Duration.ofSeconds(videos.sumOf { it.metadata.durationInMillis } / 1000)

        // Writes the joined file straight to finalVideoPath; its progress fills the 0.7–1.0 band,
        // so 50% shows 0.85.
        FFMpegUtils.mergeTwoTS(
            inputVideo1 = originalTs.path,
            inputVideo2 = bumperTs.path,
            duration = totalDuration,
            outputFile = finalVideoPath
        ) {
            println("Concatenate with bumper: ${it.percentage}")

            _exportOperationState.value =
                exportOperationState.value.copy(
                    currentStep = ExportOperation.ADD_BUMPER,
                    progress = FFMpegProgress(
                        percentage = (0.3 * it.percentage) + 0.7,
                        remainingTime = it.remainingTime,
                    )
                )
        }

        // Success leaves videoPath null for now; finalizingExport fills it after reading the file.
        if (File(finalVideoPath).exists()) {
            viewModelScope.launch(Dispatchers.Main) {
                _exportOperationState.value =
                    exportOperationState.value.copy(
                        result = FFMpegOperationResult.SUCCESS,
                        currentStep = ExportOperation.ADD_BUMPER,
                        progress = FFMpegProgress(percentage = 1.0),
                        errorMessage = "",
                        videoPath = null
                    )
            }
        } else {
            cancel()
            viewModelScope.launch(Dispatchers.Main) {
                _exportOperationState.value =
                    exportOperationState.value.copy(
                        result = FFMpegOperationResult.FAILURE,
                        errorMessage = "Failed to add callelia bumper"
                    )
            }
        }
    }

    /**
     * Fetches map data for the route inside the trimmed range before overlays are rendered. The
     * map size is 300 scaled by the factor ActivityOverlayHelper computes for the export
     * resolution.
     */
    private suspend fun preDownloadMap(
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long,
        viewModel: ActivityViewModel,
        overlaySettings: VideoOverlaySettings,
        width: Int,
        height: Int
    ) {
        progressThrottle.reset()

        val helper = ActivityOverlayHelper()
        helper.calculateScaleFactor(width, height, 1f, true)

        val fullMapSize = 300 * helper.scale
        val preDownload = MapPreDownload(fullMapSize)
        // Trim bounds are cut to whole seconds for getRoute: 12,800 ms becomes 12.
        val start = Duration.ofMillis(trimmingVideoStart).toSeconds().toInt()
        val end = Duration.ofMillis(trimmingVideoEnd).toSeconds().toInt()

        val route = viewModel.getRoute(start, end)
        preDownload.preDownloadMap(route, overlaySettings.mapZoom) {
            // Completion bypasses the throttle so the final 1.0 is always posted; intermediate
            // values go through progressThrottle.
            if (it == 1.0) {
                viewModelScope.launch(Dispatchers.Main) {
                    _exportOperationState.value =
                        exportOperationState.value.copy(
                            currentStep = ExportOperation.PREPARE_MAP,
                            progress = FFMpegProgress(percentage = it)
                        )
                }
            } else {
                progressThrottle.throttleUpdate(System.currentTimeMillis()) {
                    viewModelScope.launch(Dispatchers.Main) {
                        _exportOperationState.value =
                            exportOperationState.value.copy(
                                currentStep = ExportOperation.PREPARE_MAP,
                                progress = FFMpegProgress(percentage = it)
                            )
                    }
                }
            }
        }
    }

    /**
     * Posts a plain percentage for the given step on Main, with no remaining-time value.
     */
    private fun updateExportProgress(operation: ExportOperation, progress: Double) {
        viewModelScope.launch(Dispatchers.Main) {
            _exportOperationState.value =
                exportOperationState.value.copy(
                    currentStep = operation,
                    progress = FFMpegProgress(percentage = progress)
                )
        }
    }

    /**
     * Posts the full FFmpeg progress, remaining time included, on Main.
     */
    private fun updateExportProgress(operation: ExportOperation, progress: FFMpegProgress) {
        viewModelScope.launch(Dispatchers.Main) {
            _exportOperationState.value =
                exportOperationState.value.copy(
                    currentStep = operation,
                    progress = progress
                )
        }
    }

    /**
     * Records the outcome of a step. A failure is also sent to analytics, both as an exception and
     * as an event, with the settings and trim bounds stored by exportVideo.
     */
    private fun updateExportResult(operation: ExportOperation, result: FFMpegOperationResult) {
        if (result == FFMpegOperationResult.FAILURE) {
            val currentState = _exportOperationState.value
            val steps = currentState.steps

            // True when any source video carries activity data.
            val hasActivity = videos.any { it.activityData != null }
            val params = hashMapOf(
                "exportTimeSeconds" to ((System.currentTimeMillis() - startTime) / 1000).toString(),
                "failedStep" to operation.name,
                "failedMessage" to operation.failedMessage,
                "totalSteps" to steps.toString(),
                "trimmingVideoStart" to trimmingVideoStart.toString(),
                "trimmingVideoEnd" to trimmingVideoEnd.toString(),
                "overlaySettings" to overlaySettings.toString(),
                "tramlineSettings" to tramlineSettings.toString(),
                "exportSettings" to exportSettings.toString(),
                "hasActivity" to hasActivity.toString(),
                "videosCount" to videos.size.toString()
            )
            AnalyticsManager.trackThreadException(
                Throwable("Video export failed with params: $params")
            )
            AnalyticsManager.trackEvent(AnalyticEvent.VIDEO_EXPORT_FAIL, params)
        }
        // Every result, success or failure, is posted on Main with its step.
        viewModelScope.launch(Dispatchers.Main) {
            _exportOperationState.value =
                exportOperationState.value.copy(
                    currentStep = operation,
                    result = result
                )
        }
    }

    /**
     * Splits the trim range into chunks of chunkDuration seconds and gives each chunk one overlay
     * per second. A chunk closes when its counter reaches the current size or at the last second;
     * with 400 seconds they close at i = 149, 299 and 399 with starts 0, 150 and 300. Fractional
     * seconds are dropped, and a range under one second makes no chunks.
     */
    private fun generateVideosChunk(trimmingVideoStart: Long, trimmingVideoEnd: Long) {
        videoChunks.clear()
        val totalDuration = Duration.ofMillis(trimmingVideoEnd - trimmingVideoStart)
        val totalDurationInSeconds = totalDuration.toSeconds().toInt()
        var internalIterationCount = 0
        // Size of the chunk being filled: the full chunkDuration, or what is left when less.
        var currentChunkSize = minOf(chunkDuration, totalDurationInSeconds)
        var currentChunkIndex = 0

        for (i in 0 until totalDurationInSeconds step 1) {
            if (internalIterationCount + 1 == currentChunkSize || i == totalDurationInSeconds - 1) {
                // The chunk ends at second i, so it starts currentChunkSize − 1 seconds earlier.
                val start = (i + 1 - currentChunkSize).toLong()
                val duration = currentChunkSize.toLong()
                val end = Duration.ofSeconds(start + duration)
                val chunk = VideoChunk(
                    index = currentChunkIndex,
                    start = Duration.ofSeconds(start),
                    duration = Duration.ofSeconds(duration),
                    end = end,
                    path = FileUtils.getTempVideoExportFolder()
                        .resolve("chunk_$currentChunkIndex.mp4").path,
                )

                // Overlay timestamps are seconds from the trim start, chunkIndex equals this
                // chunk's index, and overlayIndex is the slot within the chunk; paths stay empty
                // until rendering.
                val renderChunks = arrayListOf<VideoOverlay>()
                (0 until duration).map { timestamp ->
                    val overlay =
                        VideoOverlay(
                            path = "",
                            timestamp = Duration.ofSeconds(timestamp + chunk.start.toSeconds()),
                            chunkIndex = videoChunks.size,
                            overlayIndex = renderChunks.size
                        )
                    renderChunks.add(overlay)
                }
                chunk.overlays = renderChunks

                videoChunks.add(chunk)
                // Next chunk's size comes from the seconds left after i: after i = 299 of 400, 100
                // remain.
                currentChunkSize = minOf(chunkDuration, totalDurationInSeconds - i - 1)
                internalIterationCount = 0
                currentChunkIndex++
            } else {
                internalIterationCount++
            }
        }
    }

    /**
     * Burns the rendered overlays into each chunk's slice of the source, one chunk at a time, and
     * reads each result back as the chunk's Video.
     */
    private suspend fun addOverlayToChunks(
        trimmingVideoStart: Long,
        currentFilePath: String,
        isSingleOverlay: Boolean,
        flip: Boolean,
        settings: VideoExportSettings
    ) {
        if (exportJob?.isActive != true) {
            return
        }

        progressThrottle.reset()

        withContext(Dispatchers.Main) {
            _exportOperationState.value =
                exportOperationState.value.copy(
                    currentStep = ExportOperation.ADD_OVERLAY,
                    progress = FFMpegProgress(percentage = 0.0)
                )
        }


        val totalChunks = stateMutex.withLock { videoChunks.size }
        // Overall progress: with 4 chunks, 2 done and the current one at 50%, it is 2 * 0.25 + 0.5
        // * 0.25 = 0.625.
        val progressPerChunk = 1.0 / totalChunks
        val processedChunks = AtomicInteger(0)

        val ffmpegCallback = object : FFMpegUtils.FFMpegProgressCallback {
            override fun onProgress(progress: FFMpegProgress) {
                val finishedChunks = processedChunks.get()
                val overallProgress = finishedChunks * progressPerChunk + progress.percentage * progressPerChunk
                println("Overlay chunk ${finishedChunks + 1}/$totalChunks: ${progress.percentage}")
                progressThrottle.throttleUpdate(System.currentTimeMillis()) {
                    updateExportProgress(ExportOperation.ADD_OVERLAY, overallProgress)
                }
            }
        }

        // A snapshot of the list is iterated so the lock is not held across the FFmpeg runs.
        val listCopy = stateMutex.withLock { videoChunks.toList() }

        for (chunk in listCopy) {
            // Each chunk gets its own IO job, joined before the next starts, so chunks are encoded
            // in order.
            job = viewModelScope.launch(Dispatchers.IO) {
                FFMpegUtils.addOverlayToChunk(
                    chunk,
                    currentFilePath,
                    trimmingVideoStart,
                    isSingleOverlay,
                    flip,
                    settings,
                    ffmpegCallback
                )
            }
            job?.join()
            // A missing or unreadable chunk file gives null, which fails the step below.
            val chunkVideo = Video.getVideoFromFile(File(chunk.path))

            stateMutex.withLock {
                chunk.video = chunkVideo
            }

            val newProcessedChunks = processedChunks.incrementAndGet()

            if (chunkVideo != null) {
                // SUCCESS is posted only once the last chunk is read back.
                if (newProcessedChunks == totalChunks) {
                    withContext(Dispatchers.Main) {
                        _exportOperationState.value =
                            exportOperationState.value.copy(
                                currentStep = ExportOperation.ADD_OVERLAY,
                                progress = FFMpegProgress(percentage = 1.0),
                                result = FFMpegOperationResult.SUCCESS,
                                errorMessage = ""
                            )
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    _exportOperationState.value =
                        exportOperationState.value.copy(
                            currentStep = ExportOperation.ADD_OVERLAY,
                            progress = FFMpegProgress(percentage = 1.0),
                            result = FFMpegOperationResult.FAILURE,
                            errorMessage = "Overlay Generating Failed",
                        )
                }
                // This cancels exportJob, the coroutine running this loop, so the loop and the later
                // stages are skipped and no FFmpeg job starts for the next chunk.
                cancel()
                return
            }

        }
    }

    /**
     * Renders the overlay images: one tramline image when the tramline is shown, then one activity
     * image per second of the trim, and hands the results to handleOverlayResults to place and
     * retry.
     */
    private suspend fun generateOverlays(
        videoWidth: Int,
        videoHeight: Int,
        trimmingVideoStart: Long,
        tramlineSettings: VideoTramlineSettings,
        overlaySettings: VideoOverlaySettings,
        viewModel: ActivityViewModel,
        onProgress: ((Double) -> Unit)? = null
    ) {
        progressThrottle.reset()

        val trimmingVideoStartSeconds = (trimmingVideoStart / 1000).toInt()
        var tramlineFile: File? = null
        if (tramlineSettings.showTramline) {
            val helper = ActivityOverlayHelper()
            // The tramline image is scaled by the same helper factor used for the map size.
            helper.calculateScaleFactor(videoWidth, videoHeight, 1f, true)
            tramlineFile = generateTramlineOverlayImage(
                videoWidth,
                videoHeight,
                tramlineSettings,
                helper.scale,
                true,
                1f,
                SettingsManager.unitSystem.value
            )
        }

        // If no activities, make overlays point to tramline
        if (!viewModel.hasActivities() && tramlineSettings.showTramline) {
            // Without a tramline file there is nothing to point at, and the overlays keep their
            // empty paths.
            val path = tramlineFile?.path ?: return
            stateMutex.withLock {
                videoChunks.forEach { chunk ->
                    chunk.overlays.forEach { overlay ->
                        overlay.path = path
                    }
                }
            }
            return
        }

        // Count of overlays rendered with an existing file, shared with handleOverlayResults so
        // retries continue the same count.
        val processedFrames = Ref.IntRef()
        val mapviewModels = arrayListOf<MapViewModel>()
        // With one part there is one MapViewModel and one range covering every overlay.
        val numberOfParts = 1

        val allOverlays = stateMutex.withLock {
            videoChunks.flatMap { it.overlays }
        }
        val overlaySize = allOverlays.size

        // A missing activity start counts as 0.
        val startTimestamp = (viewModel.startTimestamp ?: 0) + trimmingVideoStartSeconds

        for (i in 0 until numberOfParts) {
            val mapViewModel = MapViewModel(viewModel.startPoint)
            mapViewModel.updateMarkerColor(overlaySettings.rideColor)
            mapViewModel.setRoute(
                fullRoute = viewModel.getRoute(), color = Color(overlaySettings.pathColor.toColorInt())
            )
            mapviewModels.add(mapViewModel)
        }

        val executionStart = Date()

        // With one part and 600 overlays this is the single range 0 until 600.
        val groupedRange = splitListIntoChunks(overlaySize, numberOfParts)
        stateMutex.withLock {
            overlayJobs = mutableListOf()
        }

        val updateIntervalMs = 500
        var lastUpdateTime = System.currentTimeMillis()

        groupedRange.forEachIndexed { index, range ->
            for (item in range) {
                // Checked before every frame, so cancel() stops rendering within one frame.
                if (exportJob?.isActive != true) {
                    return
                }
                // Adds at least 50 ms per frame: 600 frames take at least 30 seconds.
                delay(50)
                // item is the overlay's position across all chunks, which is its second from the
                // trim start, so adding the trim start gives its second within the source.
                val overlay = generateActivityOverlayImage(
                    videoWidth = videoWidth,
                    videoHeight = videoHeight,
                    timestamp = item + trimmingVideoStartSeconds,
                    overlaySettings = overlaySettings,
                    viewModel = viewModel,
                    mapViewModel = mapviewModels[index],
                    tramlineFile = tramlineFile,
                    renderOverlay = allOverlays[item],
                    index = index
                )
                // The activity's first frame is rendered a second time
                if (item + trimmingVideoStartSeconds == startTimestamp) {
                    generateActivityOverlayImage(
                        videoWidth = videoWidth,
                        videoHeight = videoHeight,
                        timestamp = item + trimmingVideoStartSeconds,
                        overlaySettings = overlaySettings,
                        viewModel = viewModel,
                        mapViewModel = mapviewModels[index],
                        tramlineFile = tramlineFile,
                        renderOverlay = allOverlays[item],
                        index = index
                    )
                }
                // Only frames with an existing image count toward progress; the rest are retried
                // later.
                if (overlay.path.isNotEmpty() && File(overlay.path).exists()) {
                    stateMutex.withLock {
                        processedFrames.element += 1
                    }
                    val progress = (processedFrames.element.toDouble() / overlaySize)
                    println("Create overlay progress: $progress")
                    val currentTime = System.currentTimeMillis()
                    // The state is posted at most every 500 ms, plus once at 1.0.
                    if (currentTime - lastUpdateTime >= updateIntervalMs || progress == 1.0) {
                        lastUpdateTime = currentTime
                        withContext(Dispatchers.Main) {
                            onProgress?.invoke(progress)
                            _exportOperationState.value =
                                exportOperationState.value.copy(
                                    currentStep = ExportOperation.CREATE_OVERLAY,
                                    progress = FFMpegProgress(percentage = progress)
                                )
                        }
                    }
                }
                // Every rendered overlay is kept, failed ones too, so handleOverlayResults can
                // sort them.
                stateMutex.withLock {
                    overlayJobs.add(overlay)
                }
            }
        }
        // Receives the overlayJobs list itself, not a copy.
        handleOverlayResults(
            mapviewModels = mapviewModels,
            tramlineFile = tramlineFile,
            videoWidth = videoWidth,
            videoHeight = videoHeight,
            overlaySettings = overlaySettings,
            viewModel = viewModel,
            processedFrames = processedFrames,
            totalFrames = overlaySize,
            onProgress = onProgress,
            overlays = overlayJobs
        )

        val speed = Date().time - executionStart.time
        println("Generated time: ${speed}ms")
    }


    /**
     * Places each rendered overlay into its chunk slot and re-renders those that have no image
     * file, until none are left or the export stops.
     */
    private suspend fun handleOverlayResults(
        mapviewModels: ArrayList<MapViewModel>,
        tramlineFile: File?,
        videoWidth: Int,
        videoHeight: Int,
        overlaySettings: VideoOverlaySettings,
        viewModel: ActivityViewModel,
        processedFrames: Ref.IntRef,
        totalFrames: Int,
        onProgress: ((Double) -> Unit)?,
        overlays: List<VideoOverlay>
    ) {
        if (exportJob?.isActive != true) {
            return
        }

        val failedRenderChunks = arrayListOf<VideoOverlay>()

        // Apply all generated overlays to their chunks in one lock
        stateMutex.withLock {
            // Overlays with chunkIndex −1 are neither placed nor retried.
            overlays.forEach { overlay ->
                if (overlay.chunkIndex != -1 && overlay.path.isNotEmpty() && File(overlay.path).exists()) {
                    videoChunks[overlay.chunkIndex].overlays[overlay.overlayIndex] = overlay
                } else if (overlay.chunkIndex != -1) {
                    failedRenderChunks.add(overlay)
                }
            }
        }

        if (failedRenderChunks.isEmpty()) {
            println("All overlays generated successfully")
        } else {
            println("Failed files: $failedRenderChunks")
            // Retries the head of the list once; an entry leaves the list after a successful render,
            // and one that fails again fails the step and cancels the export.
            while (true) {
                if (failedRenderChunks.isEmpty() || exportJob?.isActive != true) {
                    break
                }
                val failedRenderChunk = failedRenderChunks[0]

                // Retries use the first map view model and part index 0, matching the single-part
                // rendering.
                val newFrame = generateActivityOverlayImage(
                    videoWidth = videoWidth,
                    videoHeight = videoHeight,
                    timestamp = failedRenderChunk.timestamp.toSeconds().toInt() + (trimmingVideoStart / 1000).toInt(),
                    overlaySettings = overlaySettings,
                    viewModel = viewModel,
                    mapViewModel = mapviewModels[0],
                    tramlineFile = tramlineFile,
                    renderOverlay = failedRenderChunk,
                    index = 0
                )

                if (newFrame.path.isNotEmpty() && File(newFrame.path).exists()) {
                    stateMutex.withLock {
                        videoChunks[newFrame.chunkIndex].overlays[newFrame.overlayIndex] = newFrame
                        failedRenderChunks.removeAt(0)
                        processedFrames.element += 1
                    }
                    // Retry progress is posted after every success with no throttling.
                    val progress = (processedFrames.element.toDouble() / totalFrames)

                    println("Create overlay progress: $progress")
                    withContext(Dispatchers.Main) {
                        onProgress?.invoke(progress)
                        _exportOperationState.value =
                            exportOperationState.value.copy(
                                currentStep = ExportOperation.CREATE_OVERLAY,
                                progress = FFMpegProgress(progress)
                            )
                    }
                } else {
                    // cancel() nulls exportJob, so the loop breaks on its next check.
                    cancel()
                    updateExportResult(ExportOperation.CREATE_OVERLAY, FFMpegOperationResult.FAILURE)
                }
            }
        }
    }

    /**
     * Trims and converts the source straight to the output when no overlays are used, reporting
     * under CONVERT_VIDEO.
     */
    private suspend fun convertVideo(
        originalVideoPath: String,
        resultVideoPath: String,
        settings: VideoExportSettings,
        flip: Boolean,
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long
    ) {
        // Skipped when the export has already stopped.
        if (exportJob?.isActive != true) {
            return
        }
        val ffmpegCallback = object : FFMpegUtils.FFMpegProgressCallback {
            override fun onProgress(progress: FFMpegProgress) {
                updateExportProgress(ExportOperation.CONVERT_VIDEO, progress)
            }

            override fun onComplete(operationResult: FFMpegOperationResult) {
                // A failed conversion leaves no file to move on, so it cancels the export first.
                if (operationResult == FFMpegOperationResult.FAILURE) cancel()
                updateExportResult(ExportOperation.CONVERT_VIDEO, operationResult)
            }
        }

        val originalVideo = Video.getVideoFromFile(File(originalVideoPath))
        // An unreadable source cancels the export and ends the stage with a FAILURE state and no
        // FFmpeg run. cancel() posts an IDLE reset to Main first, so this state is the one left.
        if (originalVideo == null) {
            cancel()
            viewModelScope.launch(Dispatchers.Main) {
                _exportOperationState.value =
                    exportOperationState.value.copy(
                        currentStep = ExportOperation.CONVERT_VIDEO,
                        progress = FFMpegProgress(percentage = 1.0),
                        result = FFMpegOperationResult.FAILURE,
                        errorMessage = "Overlay Generating Failed"
                    )
            }
            return
        }

        // Runs on IO and is joined; the result is reported only through the callback, and this
        // method returns nothing.
        job = viewModelScope.launch(Dispatchers.IO) {
            FFMpegUtils.convertVideo(
                originalVideo,
                resultVideoPath,
                settings,
                trimmingVideoStart,
                trimmingVideoEnd,
                flip,
                ffmpegCallback
            )
        }
        job?.join()
    }

    /**
     * Builds the sibling path for the speed-changed file: merged_video.mp4 becomes
     * merged_video_speed.mp4 in the same folder.
     */
    private fun getPlaybackSpeedFile(
        originalFile: File
    ): File {
        val parentDir = originalFile.parentFile
        val originalName = originalFile.nameWithoutExtension
        val extension = originalFile.extension
        val newFileName = "${originalName}_speed.${extension}"
        return File(parentDir, newFileName)
    }

    /**
     * Splits indices 0 until listSize into consecutive ranges, the first remainder ranges one
     * longer: 10 items into 3 parts gives 0 until 4, 4 until 7 and 7 until 10.
     */
    private fun splitListIntoChunks(listSize: Int, parts: Int): List<IntRange> {
        val chunkSize = listSize / parts
        val remainder = listSize % parts
        var startIndex = 0
        val result = mutableListOf<IntRange>()

        for (i in 0 until parts) {
            val endIndex = startIndex + chunkSize + if (i < remainder) 1 else 0
            val range = startIndex until endIndex
            result.add(range)
            startIndex = endIndex
        }
        return result
    }

    /**
     * Clears the completion flag and result of a standalone merge; progress and the merged file
     * name stay.
     */
    fun reset() {
        mergeOperationState = mergeOperationState.copy(
            isCompleted = false,
            result = null
        )
    }

    /**
     * True while the latest inner job exists and is not cancelled, whether or not it has finished;
     * false after cancel() nulls it.
     */
    fun isJobFinished(): Boolean {
        return job?.isCancelled == false
    }

    /**
     * Stops everything: cancels and nulls both jobs so later isActive checks read null, clears
     * overlayJobs, posts an idle state and wipes the temp export folder. It is also called from
     * inside the pipeline, where it cancels the very coroutine that calls it.
     */
    fun cancel() {
        job?.cancel()
        job = null
        exportJob?.cancel()
        exportJob = null
        process?.destroy()
        process = null
        overlayJobs.clear()
        // The reset keeps the step list; only the current step, progress, result and error text
        // return to their idle values.
        viewModelScope.launch(Dispatchers.Main) {
            _exportOperationState.value =
                exportOperationState.value.copy(
                    currentStep = ExportOperation.IDLE,
                    progress = FFMpegProgress(percentage = 0.0),
                    result = FFMpegOperationResult.IN_PROGRESS,
                    errorMessage = "",
                )
        }
        // Cleanup runs on a new IO scope, so it does not depend on viewModelScope.
        CoroutineScope(Dispatchers.IO).launch {
            clearData(FileUtils.getTempVideoExportFolder())
        }
    }
}
