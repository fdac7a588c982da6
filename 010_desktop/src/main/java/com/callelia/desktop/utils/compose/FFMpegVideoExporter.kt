/*
 * Runs a video export as an ordered list of FFmpeg-backed steps, and also offers a standalone
 * merge with its own Compose state. exportVideo stores its inputs in fields and builds the step
 * list with createSteps. Then, inside exportJob, it runs only the steps in that list: chunk
 * layout, map download, overlay capture, overlay pass per chunk, conversion or chunk merge,
 * playback speed, bumper or plain move, and finalizing. Each FFmpeg call runs in a launch on
 * viewModelScope, and its Job and Process are kept in fields so cancel() can stop it. Step
 * progress and results are copied into _exportOperationState on the Main dispatcher.
 */
package com.callelia.desktop.utils.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.GeoPoint
import com.callelia.desktop.models.SavedVideoGeoPoint
import com.callelia.desktop.models.settings.ExportQuality
import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.settings.VideoOverlaySettings
import com.callelia.desktop.models.settings.VideoTramlineSettings
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.models.video.VideoChunk
import com.callelia.desktop.models.video.VideoOverlay
import com.callelia.desktop.ui.screens.create_video.view_models.ActivityViewModel
import com.callelia.desktop.ui.screens.create_video.view_models.MapPreDownload
import com.callelia.desktop.ui.screens.create_video.view_models.MapViewModel
import com.callelia.desktop.utils.FFMpegProgress
import com.callelia.desktop.utils.FFMpegUtils
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.diagnosticsTools.CrashLogDiagnostics
import com.callelia.desktop.utils.extensions.toColorInt
import com.callelia.desktop.utils.video_overlay.ActivityOverlayHelper
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer

/**
 * Holds one export at a time: the fields below are overwritten by each exportVideo call and read
 * by later steps and by failure reporting.
 */
class FFMpegVideoExporter {

    /**
     * Zero progress used as the starting value of mergeOperationState; startMergeVideos copies it
     * with the total duration filled in.
     */
    private val initialOperationProgress = FFMpegProgress()

    /**
     * Latest FFmpeg process handed to any onProcessStart callback; each step overwrites it, and
     * cancel() and onDestroy() destroy whichever one is current.
     */
    internal var process: Process? = null
    /**
     * Job of the FFmpeg launch currently being awaited; it is set before each join so cancel() can
     * stop the running step.
     */
    private var job: Job? = null
    /**
     * Coroutine running the whole pipeline in exportVideo; steps check isActive on it to skip work
     * after a cancel, and cancel() sets it to null.
     */
    private var exportJob: Job? = null
    private var overlayJobs: MutableList<VideoOverlay> = mutableListOf()

    /**
     * Compose state for the standalone merge, meaning startMergeVideos called without an
     * operation; only this class can assign it.
     */
    var mergeOperationState: FFMpegOperationState by mutableStateOf(
        FFMpegOperationState(
            title = "",
            description = "",
            mediaPath = "",
            progress = initialOperationProgress,
            isInProgress = false,
            result = null,
        )
    )
        private set

    /**
     * Shared by every step that reports FFmpeg or capture progress; each such step calls reset()
     * before its own reports start.
     */
    internal val progressThrottle = ProgressThrottle(500L)

    /**
     * Length in seconds of each chunk built by generateVideosChunk; addOverlayToChunks also
     * divides by it to turn FFmpeg time into a share of one chunk.
     */
    private val chunkDuration = 150 // seconds
    /**
     * Chunk layout shared by generateVideosChunk, createSteps, generateOverlays,
     * addOverlayToChunks and exportVideo; generateVideosChunk clears and rebuilds it.
     */
    private val videoChunks: MutableList<VideoChunk> = mutableListOf()

    /**
     * Step list and per-step progress, exposed read-only through exportOperationState; it is
     * always replaced with a copy rather than changed in place.
     */
    private val _exportOperationState: MutableStateFlow<ExportOperationState> = MutableStateFlow(ExportOperationState())
    val exportOperationState: StateFlow<ExportOperationState> = _exportOperationState


    /**
     * Set by a successful standalone merge and by finalizingExport from the file at the result
     * path; it is null if that file could not be read as a video.
     */
    var resultVideo: Video? = null

    /**
     * Main-dispatcher scope; FFmpeg work is launched in it with Dispatchers.IO, while state
     * updates are launched on Main.
     */
    internal val viewModelScope = CoroutineScope(Dispatchers.Main)
    /**
     * Reset at the start of exportVideo; the seconds elapsed since then go into the success and
     * failure analytics.
     */
    private var startTime: Long = System.currentTimeMillis()

    /**
     * These copies of the exportVideo inputs let updateExportResult include them in failure
     * reports.
     */
    private var trimmingVideoStart: Long = 0
    private var trimmingVideoEnd: Long = 0
    private var exportSettings: VideoExportSettings? = null
    private var overlaySettings: VideoOverlaySettings? = null
    private var tramlineSettings: VideoTramlineSettings? = null
    private var videos = emptyList<Video>()

    /**
     * Kept so cancel() can stop an overlay capture that is still running.
     */
    private var activityOverlayScreenshotTaker: ActivityOverlayScreenshotTaker? = null

    /**
     * Stops the pipeline coroutine and the current FFmpeg process; unlike cancel(), it leaves job,
     * the capture and the temp folder as they are.
     */
    fun onDestroy() {
        exportJob?.cancel()
        process?.destroy()
    }

    /**
     * Concatenates videos into outputFilePath. With a null operation this is a standalone merge
     * reported through mergeOperationState; with an operation it is one pipeline step reported in
     * the step list. Suspends until FFmpeg finishes and returns SUCCESS or FAILURE; a failure also
     * calls cancel().
     */
    suspend fun startMergeVideos(
        videos: List<Video>,
        outputFilePath: String,
        operation: ExportOperation? = null
    ): FFMpegOperationResult {
        // A pipeline step is refused once exportJob is no longer active, for example after
        // cancel() set it to null, so no FFmpeg run starts for a cancelled export.
        if (exportJob?.isActive != true && operation != null) {
            return FFMpegOperationResult.FAILURE
        }
        progressThrottle.reset()
        // Sum of input durations; clips of 30 000 ms and 45 000 ms give 75 s. It is only used as
        // the duration in the standalone progress state.
        val totalDuration: Duration = videos.fold(Duration.ZERO) { acc, v ->
            acc + Duration.ofMillis(v.metadata.durationInMillis)
        }

        // Written from the callbacks and read after join; it stays SUCCESS if neither onSuccess
        // nor onFailure runs.
        var mergeResult = FFMpegOperationResult.SUCCESS

        // The initial standalone state is set on Main and joined, so it is in place before any
        // progress callback copies from it.
        if (operation == null) {
            viewModelScope.launch(Dispatchers.Main) {
                mergeOperationState = FFMpegOperationState(
                    title = "",
                    description = "",
                    mediaPath = outputFilePath,
                    progress = initialOperationProgress.copy(duration = totalDuration),
                    isInProgress = true,
                    result = null,
                )
            }.join()
        }


        // FFmpeg runs on IO inside viewModelScope; the caller suspends on join below until it
        // ends.
        val executeMergeJob = viewModelScope.launch(Dispatchers.IO) {
            FFMpegUtils.mergeVideos(
                videos,
                outputFilePath,
                object : FFMpegUtils.FFMpegProgressCallback {
                    override fun onProcessStart(process: Process) {
                        this@FFMpegVideoExporter.process = process
                    }

                    // Standalone progress goes straight into mergeOperationState; pipeline
                    // progress replaces only the matching step, with a fresh epoch-second time, on
                    // Main.
                    override fun onProgress(progressInfo: FFMpegProgress) {
                        if (operation == null) {
                            mergeOperationState = mergeOperationState.copy(
                                progress = progressInfo,
                            )
                        } else {
                            viewModelScope.launch(Dispatchers.Main) {
                                val updatedList = _exportOperationState.value.steps.map { currentOperation ->
                                    if (currentOperation.operation == operation) {
                                        currentOperation.copy(
                                            progress = progressInfo,
                                            time = Instant.now().epochSecond
                                        )

                                    } else {
                                        currentOperation
                                    }
                                }
                                _exportOperationState.value = _exportOperationState.value.copy(
                                    steps = updatedList
                                )
                            }
                        }
                    }

                    override fun onSuccess(mediaPath: String?, output: String, progressInfo: FFMpegProgress) {
                        // A FAILURE already recorded by onFailure is not overwritten by a later
                        // success.
                        if (mergeResult != FFMpegOperationResult.FAILURE) {
                            mergeResult = FFMpegOperationResult.SUCCESS
                        }
                        if (operation == null) {
                            mergeOperationState = mergeOperationState.copy(
                                isInProgress = false,
                                result = FFMpegOperationResult.SUCCESS,
                                progress = progressInfo
                            )
                            // The merged file is read back, so resultVideo reflects the actual
                            // output on disk.
                            resultVideo = Video.getVideoFromFile(File(outputFilePath))
                        } else {
                            // Pipeline success only updates the step; resultVideo is set later by
                            // finalizingExport.
                            updateExportResult(operation, FFMpegOperationResult.SUCCESS)
                        }


                    }

                    // For a pipeline step the failure is recorded and the whole export is
                    // cancelled, which also stops exportJob.
                    override fun onFailure() {
                        mergeResult = FFMpegOperationResult.FAILURE
                        if (operation == null) {
                            mergeOperationState = mergeOperationState.copy(
                                isInProgress = false,
                                result = FFMpegOperationResult.FAILURE
                            )
                        } else {
                            updateExportResult(operation, FFMpegOperationResult.FAILURE)
                            cancel()
                        }
                    }
                }
            )
        }
        // Stored before join so cancel() can stop this merge while it runs.
        job = executeMergeJob
        executeMergeJob.join()
        // Cancels in both modes, so a failed standalone merge also empties the temp export folder
        // through cancel().
        if (mergeResult == FFMpegOperationResult.FAILURE) {
            cancel()
        }
        return mergeResult
    }

    /**
     * Re-encodes the file at settings.playbackSpeed as the PLAYBACK_SPEED step and returns the
     * outcome; unlike a merge failure, a failure here does not call cancel().
     */
    private suspend fun playbackSpeed(
        originalVideoPath: String,
        resultVideoPath: String,
        settings: VideoExportSettings,
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long,
    ): FFMpegOperationResult {
        progressThrottle.reset()
        var playbackResult =
            FFMpegOperationResult.SUCCESS
        // Output length is the trimmed span divided by the speed, passed to changePlaybackSpeed as
        // the output duration; 60 000 ms at speed 2.0 gives 30 000 ms.
        val totalDuration = Duration.ofMillis(trimmingVideoEnd - trimmingVideoStart)
        val outDuration = (totalDuration.toMillis() / settings.playbackSpeed).toLong().let {
            Duration.ofMillis(it)
        }

        val playbackSpeedJob = viewModelScope.launch(Dispatchers.IO) {
            FFMpegUtils.changePlaybackSpeed(
                originalVideoPath,
                resultVideoPath,
                settings,
                outDuration,
                object : FFMpegUtils.FFMpegProgressCallback {
                    override fun onProcessStart(process: Process) {
                        this@FFMpegVideoExporter.process = process
                    }

                    // Progress is throttled, and this overload of updateExportProgress keeps the
                    // step IN_PROGRESS until a result is recorded.
                    override fun onProgress(progressInfo: FFMpegProgress) {
                        val currentTime = System.currentTimeMillis()
                        progressThrottle.throttleUpdate(currentTime) {
                            updateExportProgress(ExportOperation.PLAYBACK_SPEED, progressInfo)
                        }
                    }

                    override fun onSuccess(mediaPath: String?, output: String, progressInfo: FFMpegProgress) {
                        playbackResult = FFMpegOperationResult.SUCCESS
                        updateExportResult(ExportOperation.PLAYBACK_SPEED, FFMpegOperationResult.SUCCESS)
                    }

                    override fun onFailure() {
                        playbackResult = FFMpegOperationResult.FAILURE
                        updateExportResult(ExportOperation.PLAYBACK_SPEED, FFMpegOperationResult.FAILURE)
                    }
                }
            )
        }
        job = playbackSpeedJob
        playbackSpeedJob.join()
        return playbackResult
    }

    /**
     * Runs the full export and suspends until exportJob ends. It returns true only if the file at
     * resultFilePath exists and exportJob was not cancelled. The trim bounds are in milliseconds,
     * and currentFilePath is the source path given to the overlay and conversion passes.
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
        // The fields are filled before anything else so failure reports from any step see this
        // export's inputs.
        startTime = System.currentTimeMillis()
        this.trimmingVideoStart = trimmingVideoStart
        this.trimmingVideoEnd = trimmingVideoEnd
        this.overlaySettings = overlaySettings
        this.tramlineSettings = tramlineSettings
        this.exportSettings = exportSettings
        this.videos = videos

        if (exportSettings.exportQuality == ExportQuality.MAXIMUM) {
            exportSettings.exportQuality.getMaximumQuality(videos)
        }

        val videoWidth = exportSettings.exportQuality.width
        val videoHeight = exportSettings.exportQuality.height
        // The step list is built before exportJob starts, so it reflects the chunk layout already
        // in videoChunks, such as the one primeExportSteps builds; this export's chunks are
        // rebuilt inside exportJob from the same trim bounds.
        createSteps(viewModel, overlaySettings, exportSettings, tramlineSettings.showTramline)

        exportJob = viewModelScope.launch(Dispatchers.IO) {
            // Each block runs only if createSteps listed its step, so the step list alone decides
            // which passes run.
            if (hasOperation(ExportOperation.GENERATE_CHUNKS)) {
                updateExportProgress(ExportOperation.GENERATE_CHUNKS, 0.0)
                // Rebuilds videoChunks and reports progress per chunk; the step is then marked
                // SUCCESS every time, since building the layout runs no FFmpeg process.
                generateVideosChunk(trimmingVideoStart, trimmingVideoEnd)
                updateExportResult(ExportOperation.GENERATE_CHUNKS, FFMpegOperationResult.SUCCESS)
            }
            if (hasOperation(ExportOperation.PREPARE_MAP)) {
                preDownloadMap(trimmingVideoStart, trimmingVideoEnd, viewModel, overlaySettings, videoWidth, videoHeight)
            }
            if (hasOperation(ExportOperation.CREATE_OVERLAY)) {
                // A progress of exactly 1.0 goes straight to updateExportProgress, which marks the
                // step SUCCESS; all other values pass through the throttle.
                generateOverlays(videoWidth, videoHeight, tramlineSettings, overlaySettings, viewModel) { progress ->
                    if (progress == 1.0) {
                        updateExportProgress(ExportOperation.CREATE_OVERLAY, progress)
                    } else {
                        val currentTime = System.currentTimeMillis()
                        progressThrottle.throttleUpdate(currentTime) {
                            updateExportProgress(ExportOperation.CREATE_OVERLAY, progress)
                        }
                    }
                }
            }
            // The flip flag goes to the overlay pass when it runs and is then cleared, so the
            // conversion branch flips only when no overlay pass did.
            var needFlip = flip
            if (hasOperation(ExportOperation.ADD_OVERLAY)) {
                // With no activities isSingleOverlay is true, which matches generateOverlays,
                // where tramline-only mode points every overlay at the one tramline image.
                val isSingleOverlay = !viewModel.hasActivities()
                addOverlayToChunks(trimmingVideoStart, currentFilePath, isSingleOverlay, needFlip, exportSettings)
                needFlip = false
            }


            var resultFile: File? = null

            // createSteps lists CONVERT_VIDEO only when there are neither activities nor a
            // tramline; the source is then converted between the trim bounds in one pass instead
            // of through chunks.
            if (hasOperation(ExportOperation.CONVERT_VIDEO)) {
                // Convert Video
                val resultVideoFile = FileUtils.tempVideoExportFolder.resolve("converted_result.mp4")
                convertVideo(currentFilePath, resultVideoFile.path, exportSettings, needFlip, trimmingVideoStart, trimmingVideoEnd)
                resultFile = resultVideoFile
            } else if (hasOperation(ExportOperation.MERGE_CHUNKS)) {
                // Merge Video Chunks
                val resultVideoFile = FileUtils.tempVideoExportFolder.resolve("chunks_result.mp4")
                resultFile = resultVideoFile
                // Only chunks whose output was read back have a video; addOverlayToChunks cancels
                // the export if any chunk cannot be read.
                val videoChunksList = videoChunks.mapNotNull { chunk -> chunk.video }
                // Two or more chunks are concatenated and a single chunk is used as it is; with
                // none, resultFile keeps pointing at chunks_result.mp4 without that file being
                // written.
                if (videoChunksList.size > 1) {
                    startMergeVideos(
                        videoChunksList,
                        resultVideoFile.path,
                        ExportOperation.MERGE_CHUNKS
                    )
                } else if (videoChunksList.isNotEmpty()) {
                    resultFile = File(videoChunksList.first().filePath)
                }
            } else {
                // Reached when an overlay step ran but MERGE_CHUNKS was not listed, for example
                // with a single chunk when the steps were built; the first chunk's output path
                // becomes the result.
                if (videoChunks.isNotEmpty()) {
                    resultFile = File(videoChunks.first().path)
                }
            }

            resultFile?.let { video ->
                if (exportJob?.isActive == true && hasOperation(ExportOperation.PLAYBACK_SPEED)) {
                    // Change Playback speed
                    val resultPlaybackFile = getPlaybackSpeedFile(video)
                    val speed = playbackSpeed(
                        originalVideoPath = video.path,
                        resultVideoPath = resultPlaybackFile.path,
                        settings = exportSettings,
                        trimmingVideoStart = trimmingVideoStart,
                        trimmingVideoEnd = trimmingVideoEnd,
                    )
                    // Only on success is the unsped input deleted and replaced by the _speed file;
                    // on failure the unsped file goes on to the bumper or the move.
                    if (speed == FFMpegOperationResult.SUCCESS) {
                        video.delete()
                        resultFile = resultPlaybackFile
                    }
                }
            }
            resultFile?.let { video ->
                if (exportJob?.isActive == true) {
                    // Adding bumper
                    if (exportSettings.calleliaBumper) {
                        // The bumper path writes the final file itself by concatenation; otherwise
                        // the intermediate file is moved to resultFilePath.
                        addCalleliaBumper(video, resultFilePath, exportSettings)
                    } else {
                        moveFile(video, resultFilePath)
                    }
                }
            }

            // Called even when the steps above were skipped; finalizingExport itself returns early
            // once exportJob is no longer active.
            finalizingExport(resultFilePath)

            // Save start position for export video
            val geoPoint: GeoPoint? = viewModel.getFirstPositionFrom((trimmingVideoStart / 1000).toInt())
            // The first position at the trim start, in whole seconds, is stored with the new
            // video's id and appended to the list cached in export_videos_locations.json; a
            // missing cache starts an empty list.
            if (geoPoint != null) {
                val resultVideo = Video.getVideoFromFile(File(resultFilePath))
                if (resultVideo != null) {
                    val videoId = resultVideo.id
                    val serializer = ListSerializer(SavedVideoGeoPoint.serializer())
                    val location = DataBaseManager.loadFromCache(
                        "export_videos_locations.json",
                        serializer,
                    ) ?: emptyList()

                    val videoLocations = (location.toMutableList().also {
                        it.add(SavedVideoGeoPoint(geoPoint.latitude, geoPoint.longitude, videoId))
                    })


                    DataBaseManager.saveToCache(
                        "export_videos_locations.json",
                        videoLocations,
                        serializer
                    )
                }
            }
        }
        // Waits for the pipeline. Because cancel() sets exportJob to null, exportJob?.isCancelled
        // below is then null rather than false, and a cancelled export counts as failed.
        exportJob?.join()

        // Merges the three settings maps with the video count and elapsed seconds; a key in a
        // later map replaces the same key from an earlier one.
        val analyticsMap = HashMap(
            exportSettings.toHashMap() + overlaySettings.toHashMap() + tramlineSettings.toHashMap() + hashMapOf(
                "numVideos" to videos.size.toString(),
                "exportTimeSeconds" to ((System.currentTimeMillis() - startTime) / 1000).toString()
            )
        )

        if (exportJob?.isCancelled == false) {
            if (File(resultFilePath).exists()) {
                AnalyticsManager.trackEvent(AnalyticEvent.VIDEO_EXPORT_SUCCESS, analyticsMap)
            }
        }
        return File(resultFilePath).exists() && exportJob?.isCancelled == false
    }

    /**
     * True when createSteps put this operation in the current step list.
     */
    private fun hasOperation(operation: ExportOperation): Boolean {
        val operations = _exportOperationState.value.steps
        return operations.firstOrNull { it.operation == operation } != null
    }

    /**
     * Builds the ordered step list from the settings and replaces the whole export state, dropping
     * earlier progress. No activities, no tramline, speed 1.0 and no bumper give GENERATE_CHUNKS,
     * CONVERT_VIDEO, FINALIZING. Activities with the map shown, three chunks, speed 2.0 and the
     * bumper give GENERATE_CHUNKS, PREPARE_MAP, CREATE_OVERLAY, ADD_OVERLAY, MERGE_CHUNKS,
     * PLAYBACK_SPEED, ADD_BUMPER, FINALIZING.
     */
    private fun createSteps(
        viewModel: ActivityViewModel,
        overlaySettings: VideoOverlaySettings,
        exportSettings: VideoExportSettings,
        showTramline: Boolean,
    ) {
        val operations = mutableListOf<ExportOperationStepProgress>()
        operations.add(
            ExportOperationStepProgress(
                title = "Generating video chunks",
                progress = FFMpegProgress(),
                operation = ExportOperation.GENERATE_CHUNKS
            )
        )
        if (viewModel.hasActivities() && overlaySettings.showMap) {
            operations.add(
                ExportOperationStepProgress(
                    title = "Preparing map",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.PREPARE_MAP
                )
            )
        }
        if (viewModel.hasActivities()) {
            operations.add(
                ExportOperationStepProgress(
                    title = "Preparing activity overlays",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.CREATE_OVERLAY
                )
            )
        } else if (showTramline) {
            // The tramline-only overlay step starts out already marked SUCCESS.
            operations.add(
                ExportOperationStepProgress(
                    title = "Preparing tramline overlay",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.CREATE_OVERLAY,
                    result = FFMpegOperationResult.SUCCESS
                )
            )
        }
        if (viewModel.hasActivities()) {
            operations.add(
                ExportOperationStepProgress(
                    title = "Applying activity overlays",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.ADD_OVERLAY
                )
            )
        } else if (showTramline) {
            operations.add(
                ExportOperationStepProgress(
                    title = "Applying tramline overlay",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.ADD_OVERLAY
                )
            )
        }
        // MERGE_CHUNKS needs more than one chunk plus an overlay pass. CONVERT_VIDEO is added only
        // when there is no overlay pass at all, so with an overlay pass and one chunk neither step
        // is listed.
        if (videoChunks.size > 1 && (viewModel.hasActivities() || showTramline)) {
            operations.add(
                ExportOperationStepProgress(
                    title = "Concatenating video chunks",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.MERGE_CHUNKS
                )
            )
        } else {
            if (!viewModel.hasActivities() && !showTramline) {
                operations.add(
                    ExportOperationStepProgress(
                        title = "Converting video",
                        progress = FFMpegProgress(),
                        operation = ExportOperation.CONVERT_VIDEO
                    )
                )
            }
        }

        // Any speed other than exactly 1.0 adds this step.
        if (exportSettings.playbackSpeed != 1.0) {
            operations.add(
                ExportOperationStepProgress(
                    title = "Setup playback speed",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.PLAYBACK_SPEED
                )
            )
        }
        if (exportSettings.calleliaBumper) {
            operations.add(
                ExportOperationStepProgress(
                    title = "Adding Velora bumper",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.ADD_BUMPER,
                )
            )
        }

        operations.add(
            ExportOperationStepProgress(
                title = "Finalizing video export",
                progress = FFMpegProgress(),
                operation = ExportOperation.FINALIZING
            )
        )

        // Replacing the whole state resets every step's progress and result.
        _exportOperationState.value = ExportOperationState(
            steps = operations
        )
    }

    /**
     * Used by finalizing and by cancel() to empty the temp export folder.
     */
    private suspend fun clearData(directory: File) {
        FileUtils.clearData(directory)
    }

    /**
     * Empties the temp export folder, then reads the file at filePath as a video. FINALIZING
     * becomes SUCCESS if that works and FAILURE otherwise; 0.3 and 0.8 are fixed progress marks
     * around the two actions.
     */
    private suspend fun finalizingExport(filePath: String) {
        if (exportJob?.isActive != true) return
        updateExportProgress(ExportOperation.FINALIZING, 0.3)
        clearData(FileUtils.tempVideoExportFolder)
        updateExportProgress(ExportOperation.FINALIZING, 0.8)
        val resultVideo = Video.getVideoFromFile(File(filePath))
        this@FFMpegVideoExporter.resultVideo = resultVideo
        if (this@FFMpegVideoExporter.resultVideo != null) {
            updateExportResult(ExportOperation.FINALIZING, FFMpegOperationResult.SUCCESS)
        } else {
            updateExportResult(ExportOperation.FINALIZING, FFMpegOperationResult.FAILURE)
        }
    }

    /**
     * Moves the intermediate file to resultFilePath on the IO dispatcher.
     */
    private suspend fun moveFile(mergedFile: File, resultFilePath: String) {

        withContext(Dispatchers.IO) {
            FFMpegUtils.moveFileInBackground(mergedFile, resultFilePath)
        }
    }

    /**
     * Appends the bumper clip from the application resources directory after the main video and
     * writes finalVideoPath. Both clips are first normalized with the same export settings into
     * the temp folder and then concatenated. Any missing or unreadable input cancels the export
     * and marks ADD_BUMPER as failed; success depends only on finalVideoPath existing afterwards.
     */
    private suspend fun addCalleliaBumper(toVideoFile: File, finalVideoPath: String, settings: VideoExportSettings) {
        // Add Bumper
        val resources = System.getProperty("compose.application.resources.dir")
        // compose.application.resources.dir is the system property Compose Desktop sets to the
        // packaged resources folder.
        val bumperVideo = Video.getVideoFromFile(
            File(resources).resolve("callelia_bumper.mp4")
        )
        val mainVideo = Video.getVideoFromFile(toVideoFile)
        if (bumperVideo == null || mainVideo == null) {
            cancel()
            updateExportResult(ExportOperation.ADD_BUMPER, FFMpegOperationResult.FAILURE)
            return
        } else {
            // This callback only captures the process, so cancel() can kill a normalization run;
            // the output files are checked to judge the result.
            val noOpCallback = object : FFMpegUtils.FFMpegProgressCallback {
                override fun onProcessStart(process: Process) {
                    this@FFMpegVideoExporter.process = process
                }

                override fun onProgress(progressInfo: FFMpegProgress) {}
                override fun onSuccess(mediaPath: String?, output: String, progressInfo: FFMpegProgress) {}
                override fun onFailure() {}
            }
            // Prepare intermediates to avoid concat incompatibilities
            val normalizedMain = FileUtils.tempVideoExportFolder.resolve("main_normalized.mp4")
            // Each normalization covers the clip from 0 to its full length, so nothing is trimmed
            // away.
            FFMpegUtils.normalizeVideoForConcat(
                input = mainVideo,
                outputFilePath = normalizedMain.path,
                settings = settings,
                trimmingVideoStart = 0L,
                trimmingVideoEnd = mainVideo.metadata.durationInMillis,
                callback = noOpCallback
            )
            val normalizedBumper = FileUtils.tempVideoExportFolder.resolve("callelia_bumper_normalized.mp4")
            FFMpegUtils.normalizeVideoForConcat(
                input = bumperVideo,
                outputFilePath = normalizedBumper.path,
                settings = settings,
                trimmingVideoStart = 0L,
                trimmingVideoEnd = bumperVideo.metadata.durationInMillis,
                callback = noOpCallback
            )

            // Whether each normalization worked is judged by whether its output file exists.
            if (!normalizedMain.exists() || !normalizedBumper.exists()) {
                cancel()
                updateExportResult(ExportOperation.ADD_BUMPER, FFMpegOperationResult.FAILURE)
                return
            }

            // The normalized files are read back because mergeVideos takes Video objects.
            val mainNorm = Video.getVideoFromFile(normalizedMain)
            val bumperNorm = Video.getVideoFromFile(normalizedBumper)
            if (mainNorm == null || bumperNorm == null) {
                cancel()
                updateExportResult(ExportOperation.ADD_BUMPER, FFMpegOperationResult.FAILURE)
                return
            }

            // The main video comes first and the bumper second; only this merge reports ADD_BUMPER
            // progress.
            FFMpegUtils.mergeVideos(
                videos = listOf(mainNorm, bumperNorm),
                outputFilePath = finalVideoPath,
                callback = object : FFMpegUtils.FFMpegProgressCallback {
                    override fun onProcessStart(process: Process) {
                        this@FFMpegVideoExporter.process = process
                    }

                    override fun onProgress(progressInfo: FFMpegProgress) {
                        val currentTime = System.currentTimeMillis()
                        progressThrottle.throttleUpdate(currentTime) {
                            updateExportProgress(ExportOperation.ADD_BUMPER, progressInfo)
                        }
                    }

                    override fun onSuccess(mediaPath: String?, output: String, progressInfo: FFMpegProgress) {

                    }

                    override fun onFailure() {

                    }
                }
            )
        }

        // The step's result depends on whether the output exists, because the merge callbacks
        // ignore success and failure.
        if (File(finalVideoPath).exists()) {
            updateExportResult(ExportOperation.ADD_BUMPER, FFMpegOperationResult.SUCCESS)
        } else {
            cancel()
            updateExportResult(ExportOperation.ADD_BUMPER, FFMpegOperationResult.FAILURE)
        }
    }

    /**
     * Calls MapPreDownload.preDownloadMap for the route between the trim bounds and reports
     * PREPARE_MAP progress. The bounds are cut to whole seconds, so 65 500 ms becomes 65. The map
     * size is 300 times the overlay scale computed for this video size with the map shown.
     */
    private suspend fun preDownloadMap(
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long,
        viewModel: ActivityViewModel,
        overlaySettings: VideoOverlaySettings,
        videoWidth: Int,
        videoHeight: Int,
    ) {
        progressThrottle.reset()
        val helper = ActivityOverlayHelper()
                    helper.calculateScaleFactor(
                videoWidth = videoWidth,
                videoHeight = videoHeight,
                zoomFactor = 1f,
                showMap = true,
            )
        // The scale comes from calculateScaleFactor above, with zoom 1 and the map shown, for this
        // export's width and height.
        val mapSize = 300 * helper.scale
        val mapPreDownload = MapPreDownload(
            size = mapSize,
            mapStyle = overlaySettings.mapStyle
        )

        mapPreDownload.preDownloadMap(
            path = viewModel.getRoute(Duration.ofMillis(trimmingVideoStart).toSeconds().toInt(), Duration.ofMillis(trimmingVideoEnd).toSeconds().toInt()),
            zoom = overlaySettings.mapZoom,
        ) { progress ->
            if (progress == 1.0) {
                updateExportProgress(ExportOperation.PREPARE_MAP, progress)
            } else {
                val currentTime = System.currentTimeMillis()
                progressThrottle.throttleUpdate(currentTime) {
                    updateExportProgress(ExportOperation.PREPARE_MAP, progress)
                }
            }
        }
    }

    /**
     * Sets progress as a fraction: the matching step gets the value, a new epoch-second time, and
     * SUCCESS once the value reaches 1.0, otherwise IN_PROGRESS, so 0.999 stays IN_PROGRESS. The
     * update runs on Main, so each read, copy and write of the step list happens on the UI thread.
     */
    private fun updateExportProgress(
        operation: ExportOperation,
        progress: Double,
    ) {
        viewModelScope.launch(Dispatchers.Main) {
            val updatedList = _exportOperationState.value.steps.map { currentOperation ->
                if (currentOperation.operation == operation) {
                    currentOperation.copy(
                        progress = FFMpegProgress(progress),
                        time = Instant.now().epochSecond,
                        result = if (progress >= 1.0) FFMpegOperationResult.SUCCESS else FFMpegOperationResult.IN_PROGRESS
                    )
                } else {
                    currentOperation
                }
            }
            _exportOperationState.value = _exportOperationState.value.copy(
                steps = updatedList
            )

        }
    }

    /**
     * Sets raw FFmpeg progress: the step always becomes IN_PROGRESS here, so only
     * updateExportResult or the fraction overload can finish it.
     */
    private fun updateExportProgress(
        operation: ExportOperation,
        progress: FFMpegProgress,
    ) {
        viewModelScope.launch(Dispatchers.Main) {
            val updatedList = _exportOperationState.value.steps.map { currentOperation ->
                if (currentOperation.operation == operation) {
                    currentOperation.copy(
                        progress = progress,
                        time = Instant.now().epochSecond,
                        result = FFMpegOperationResult.IN_PROGRESS
                    )

                } else {
                    currentOperation
                }
            }
            _exportOperationState.value = _exportOperationState.value.copy(
                steps = updatedList
            )

        }
    }

    /**
     * Records the final result of one step. On FAILURE it first reports the failure: it writes a
     * crash log under tempFolder/logs, sends analytics params with the failed step, settings and
     * trim bounds, a thread exception, a fail event and the export-fail log report, then deletes
     * the log. The step's result, time and error message are then set on Main.
     */
    internal fun updateExportResult(
        operation: ExportOperation, result: FFMpegOperationResult,
    ) {
        if (result == FFMpegOperationResult.FAILURE) {
            val steps = _exportOperationState.value.steps
            val params = HashMap(
                hashMapOf(
                    "exportTimeSeconds" to ((System.currentTimeMillis() - startTime) / 1000).toString(),
                    "failedStep" to operation.name,
                    "failedMessage" to operation.failedMessage,
                    "totalSteps" to steps.toString(),
                    "trimmingVideoStart" to trimmingVideoStart.toString(),
                    "trimmingVideoEnd" to trimmingVideoEnd.toString(),
                    "overlaySettings" to overlaySettings.toString(),
                    "tramlineSettings" to tramlineSettings.toString(),
                    "exportSettings" to exportSettings.toString(),
                    "hasActivity" to videos.any { it.activityData != null }.toString(),
                    "videosCount" to videos.size.toString(),
                )
            )

            // runCatching turns a failure to create or write the log into null, so reporting still
            // goes ahead and nothing is deleted.
            val logFile: File? = runCatching {
                FileUtils.tempFolder.resolve("logs").apply {
                    mkdirs()
                }.resolve(
                    "export_crash_${LocalDateTime.now().format(DateTimeFormatter.ofPattern("ddMMyyyy-HHmmss"))}.log"
                ).apply {
                    writeText(
                        CrashLogDiagnostics.buildCrashLog(
                            title = "Export Crash Log",
                            infoRows = listOf(
                                "LogFile Created Success",
                                "Failed step: ${operation.name}",
                                "Failed message: ${operation.failedMessage}",
                                "",
                                CrashLogDiagnostics.buildVideoDiagnostics(
                                    videos = videos,
                                    exportSettings = exportSettings,
                                    overlaySettings = overlaySettings,
                                    tramlineSettings = tramlineSettings,
                                    trimmingVideoStart = trimmingVideoStart,
                                    trimmingVideoEnd = trimmingVideoEnd,
                                )
                            ),
                        )
                    )
                }
            }.getOrNull()

            AnalyticsManager.trackThreadException(Throwable("Video export failed with params: $params"))
            AnalyticsManager.trackEvent(AnalyticEvent.VIDEO_EXPORT_FAIL, params)
            AnalyticsManager.sendExportFailLogsToSentry(
                message = "Video export failed: ${operation.name}",
            )
            logFile?.runCatching { delete() }
        }

        // errorMessage is set only for FAILURE and cleared for every other result.
        viewModelScope.launch(Dispatchers.Main) {

            val updatedList = _exportOperationState.value.steps.map { currentOperation ->
                if (currentOperation.operation == operation) {
                    currentOperation.copy(
                        time = Instant.now().epochSecond,
                        result = result,
                        errorMessage = if (result == FFMpegOperationResult.FAILURE) operation.failedMessage else null
                    )
                } else {
                    currentOperation
                }
            }
            _exportOperationState.value = _exportOperationState.value.copy(
                steps = updatedList
            )


        }
    }

    /**
     * Splits the trimmed span, in whole seconds, into chunks of up to chunkDuration seconds, each
     * with one overlay slot per second. For a trim from 0 to 400 000 ms, totalSeconds is 400 and
     * the loop closes chunks at i = 149, 299 and 399. That gives chunks of 0–150, 150–300 and
     * 300–400 s, reporting progress 0.375, 0.75 and 1.0.
     */
    private fun generateVideosChunk(
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long,
        reportProgress: Boolean = true,
    ) {
        videoChunks.clear()
        val totalDuration = Duration.ofMillis(trimmingVideoEnd - trimmingVideoStart)
        // toSeconds truncates, so 2 500 ms gives 2 s; a zero or negative span is raised to 1 s,
        // which gives a single one-second chunk.
        val totalSeconds = totalDuration.toSeconds().toInt().coerceAtLeast(1)
        var index = 0
        var counter = 0
        var currentChunkSize = minOf(chunkDuration, totalSeconds)
        var lastReportedProgress = -1.0

        for (i in 0 until totalSeconds) {
            // Seconds are counted until the chunk is full or the last second is reached; only then
            // is a chunk emitted.
            if (counter + 1 != currentChunkSize && i != totalSeconds - 1) {
                counter++
                continue
            }

            // end is exclusive: after second i the chunk covers the range from end minus the chunk
            // size up to end.
            val end = i + 1
            val start = end - currentChunkSize
            val chunk = VideoChunk(
                index = index,
                start = Duration.ofSeconds(start.toLong()),
                duration = Duration.ofSeconds(currentChunkSize.toLong()),
                end = Duration.ofSeconds(end.toLong()),
                path = FileUtils.tempVideoExportFolder.resolve("chunk_$index.mp4").path,
            )

            val overlays = mutableListOf<VideoOverlay>()
            // One overlay per second of the chunk, timed in seconds from the trim start.
            // chunkIndex equals the chunk's index because chunks are appended in order, and
            // localIndex counts from 0 within the chunk. path starts empty, and generateOverlays
            // sets it in tramline-only mode.
            for (c in 0 until currentChunkSize) {
                val overlay = VideoOverlay(
                    path = "",
                    time = Duration.ofSeconds(c + chunk.start.toSeconds()),
                    chunkIndex = videoChunks.size,
                    localIndex = overlays.size,
                )
                overlays.add(overlay)
            }
            chunk.overlays = overlays
            videoChunks.add(chunk)

            // The next chunk size is what remains, capped at chunkDuration; with 400 s, after i =
            // 299 it is min(150, 100) = 100.
            currentChunkSize = minOf(chunkDuration, totalSeconds - i - 1)
            counter = 0
            index++
            if (reportProgress) {
                // The progress is relative to the source video, so it uses time in seconds.
                val progress = end.toDouble() / totalSeconds
                // Report only steps of at least 1%, plus completion.
                if (progress - lastReportedProgress >= 0.01 || progress >= 1.0) {
                    lastReportedProgress = progress
                    updateExportProgress(ExportOperation.GENERATE_CHUNKS, progress)
                }
            }
        }
    }

    /**
     * Runs addOverlayToChunkInBackground for each chunk in turn and reads each output back as that
     * chunk's video. Progress adds finished chunks to the FFmpeg time within the current chunk.
     * With 3 chunks, one finished and 75 s reported, that is 1/3 + 75 × (1/3 ÷ 150) = 0.5.
     */
    private suspend fun addOverlayToChunks(
        trimmingVideoStart: Long,
        currentFilePath: String,
        isSingleOverlay: Boolean,
        flip: Boolean,
        settings: VideoExportSettings,
    ) {
        if (exportJob?.isActive != true) return
        progressThrottle.reset()
        updateExportProgress(ExportOperation.ADD_OVERLAY, 0.0)
        val chunksCount = videoChunks.size
        // Each chunk's share of the step; with zero chunks the loop below never runs and no result
        // is recorded.
        val chunkProgress = 1.0 / chunksCount
        val addedChunksCount = AtomicInteger(0)


        val callback = object : FFMpegUtils.FFMpegProgressCallback {
            override fun onProcessStart(process: Process) {
                this@FFMpegVideoExporter.process = process
            }

            override fun onProgress(progressInfo: FFMpegProgress) {
                val currentTime = System.currentTimeMillis()
                progressThrottle.throttleUpdate(currentTime) {
                    updateExportProgress(ExportOperation.ADD_OVERLAY, addedChunksCount.get() * chunkProgress + ((progressInfo.time?.toSeconds()?.toInt() ?: 0)) * (chunkProgress / chunkDuration))
                }
            }

            // The outcome is not taken from these callbacks; each chunk is judged by whether its
            // output reads back as a video.
            override fun onSuccess(mediaPath: String?, output: String, progressInfo: FFMpegProgress) {

            }

            override fun onFailure() {

            }
        }
        // Chunks run one at a time, because each launch is joined before the next. job always
        // points at the running chunk so cancel() can stop it. A failed chunk cancels the export
        // and ends the loop, so no FFmpeg job starts for the next chunk.
        val jobs = videoChunks.toList()
        jobs.forEach { chunk ->
            viewModelScope.launch(Dispatchers.IO) {
                FFMpegUtils.addOverlayToChunkInBackground(
                    chunk = chunk,
                    currentFilePath = currentFilePath,
                    trimmingVideoStart = trimmingVideoStart,
                    isSingleOverlay = isSingleOverlay,
                    flip = flip,
                    settings = settings,
                    callback = callback,
                )
            }.also { job = it }.join()
            // A chunk whose output cannot be read as a video fails the step; SUCCESS is recorded
            // only after the last chunk.
            chunk.video = Video.getVideoFromFile(File(chunk.path))
            val count = addedChunksCount.incrementAndGet()
            if (chunk.video == null) {
                updateExportResult(ExportOperation.ADD_OVERLAY, FFMpegOperationResult.FAILURE)
                cancel()
                return
            } else if (count == chunksCount) {
                updateExportResult(ExportOperation.ADD_OVERLAY, FFMpegOperationResult.SUCCESS)
            }
        }
    }

    /**
     * Prepares the overlays for every chunk second. In tramline-only mode it renders one tramline
     * image and points every overlay at it. Otherwise it builds a MapViewModel for the route and
     * an ActivityOverlayScreenshotTaker, hands it the timestamp map and the flattened overlay
     * list, and suspends until the taker's completion block runs.
     */
    private suspend fun generateOverlays(
        videoWidth: Int,
        videoHeight: Int,
        tramlineSettings: VideoTramlineSettings,
        overlaySettings: VideoOverlaySettings,
        viewModel: ActivityViewModel,
        onProgress: ((Double) -> Unit)? = null,
    ) {
        progressThrottle.reset()
        // Uses each clip's trimStartMs and trimEndMs from the videos field set by exportVideo, not
        // the chunk layout.
        val overlayTimestampMap = buildOverlayTimestampMap(videos)

        // The tramline image is rendered with the same scale computation as the map, at zoom 1
        // with the map shown, in the current unit system.
        val tramlineImage: File? = if (tramlineSettings.showTramline) {
            val helper = ActivityOverlayHelper()
            helper.calculateScaleFactor(
                videoWidth = videoWidth,
                videoHeight = videoHeight,
                zoomFactor = 1f,
                showMap = true,
            )
            generateTramlineOverlayImage(
                videoWidth = videoWidth,
                videoHeight = videoHeight,
                tramlineSettings = tramlineSettings,
                scaleFactor = helper.scale,
                showMap = true,
                zoomFactor = 1f,
                unitsSystem = SettingsManager.unitSystem.value
            )
        } else null

        // Tramline-only mode: overlay path must point to tramline image for FFmpeg.
        if (!viewModel.hasActivities() && tramlineSettings.showTramline) {
            // If rendering yields no file, the paths stay empty, and the method still returns
            // without capturing.
            val tramlinePath = tramlineImage?.path
            if (tramlinePath != null) {
                videoChunks.forEach { chunk ->
                    chunk.overlays.forEach { it.path = tramlinePath }
                }
            }
            return
        }

        // Flattened in chunk order, so the list runs across all chunks second by second.
        val overlays = videoChunks.flatMap { it.overlays }
        val mapViewModel = MapViewModel(
            startPoint = viewModel.startPoint,
            mapStyle = overlaySettings.mapStyle,
        )
        // The map gets the full route from getRoute() with no bounds, plus the rider and path
        // colors from the overlay settings.
        mapViewModel.updateMarkerColor(overlaySettings.riderColor)
        mapViewModel.setRoute(
            viewModel.getRoute(),
            Color(overlaySettings.pathColor.toColorInt())
        )


        // Stored in the field before capture starts so cancel() can stop it midway.
        activityOverlayScreenshotTaker = ActivityOverlayScreenshotTaker(
            width = videoWidth,
            height = videoHeight,
            settings = overlaySettings,
            mapViewModel = mapViewModel,
            activityViewModel = viewModel,
            tramlineImageFile = tramlineImage,
        )

        // Suspends until startCapturing calls its completion block, which resumes the
        // continuation.
        suspendCancellableCoroutine { continuation ->
            activityOverlayScreenshotTaker?.startCapturing(
                overlayTimestampMap = overlayTimestampMap,
                overlays = overlays,
                onProgress = { progress -> onProgress?.invoke(progress) },
            ) {
                continuation.resume(Unit)
            }
        }
    }

    /**
     * Single-pass path used when there are no overlays: converts the source between the trim
     * bounds with the export settings and optional flip, and reports CONVERT_VIDEO. A failure
     * cancels the whole export.
     */
    private suspend fun convertVideo(
        originalVideoPath: String,
        resultVideoPath: String,
        settings: VideoExportSettings,
        flip: Boolean,
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long,
    ) {
        // Skipped once the export is no longer active.
        if (exportJob?.isActive != true) return
        val callback = object : FFMpegUtils.FFMpegProgressCallback {
            override fun onProcessStart(process: Process) {
                this@FFMpegVideoExporter.process = process
            }

            override fun onProgress(progressInfo: FFMpegProgress) {
                val currentTime = System.currentTimeMillis()
                progressThrottle.throttleUpdate(currentTime) {
                    updateExportProgress(ExportOperation.CONVERT_VIDEO, progressInfo)
                }
            }

            override fun onSuccess(mediaPath: String?, output: String, progressInfo: FFMpegProgress) {
                updateExportResult(ExportOperation.CONVERT_VIDEO, FFMpegOperationResult.SUCCESS)
            }

            override fun onFailure() {
                updateExportResult(ExportOperation.CONVERT_VIDEO, FFMpegOperationResult.FAILURE)
                cancel()
            }
        }


        val video = Video.getVideoFromFile(File(originalVideoPath))
        // If the source cannot be read as a video, the step fails and the export is cancelled
        // without running a conversion.
        if (video == null) {
            updateExportResult(ExportOperation.CONVERT_VIDEO, FFMpegOperationResult.FAILURE)
            cancel()
            return
        }
        val videoConvertJob = viewModelScope.launch(Dispatchers.IO) {
            FFMpegUtils.convertVideoInBackground(
                video = video,
                resultVideoPath = resultVideoPath,
                settings = settings,
                startTime = trimmingVideoStart,
                endTime = trimmingVideoEnd,
                flip = flip,
                callback = callback,
            )
        }
        // Stored so cancel() can stop the conversion while join waits.
        job = videoConvertJob
        videoConvertJob.join()
    }

    /**
     * Builds a sibling path with _speed before the extension; chunks_result.mp4 becomes
     * chunks_result_speed.mp4.
     */
    private fun getPlaybackSpeedFile(originalFile: File): File {
        val parentDir = originalFile.parentFile
        val originalName = originalFile.nameWithoutExtension
        val originalExt = originalFile.extension
        val newFileName = "${originalName}_speed.$originalExt"
        return File(parentDir, newFileName)
    }

    /**
     * Only clears isInProgress on the standalone merge state; export steps and files are left as
     * they are.
     */
    fun reset() {
        mergeOperationState = mergeOperationState.copy(
            isInProgress = false
        )
    }

    /**
     * True only while job is set and not cancelled; after cancel() sets job to null it returns
     * false.
     */
    fun isJobFinished(): Boolean {
        return job?.isCancelled == false
    }

    /**
     * Stops everything this class started: the overlay capture, the current step's job, the
     * pipeline job and the FFmpeg process. Each is then set to null, so checks such as
     * exportJob?.isActive read as inactive. The merge state is updated on Main, and the temp
     * export folder is emptied in a new IO scope outside viewModelScope.
     */
    fun cancel() {
        activityOverlayScreenshotTaker?.stop()
        activityOverlayScreenshotTaker = null
        job?.cancel()
        job = null
        exportJob?.cancel()
        exportJob = null
        process?.destroy()
        process = null
        overlayJobs.clear()
        viewModelScope.launch(Dispatchers.Main) {
            mergeOperationState = mergeOperationState.copy(
                isInProgress = false
            )
        }
        CoroutineScope(Dispatchers.IO).launch {
            clearData(FileUtils.tempVideoExportFolder)
        }
    }

    /**
     * Warm-up UI state so the export steps can be rendered immediately on start.
     * Does not start or cancel jobs, and is safe if called redundantly.
     */
    fun primeExportSteps(
        viewModel: ActivityViewModel,
        overlaySettings: VideoOverlaySettings,
        exportSettings: VideoExportSettings,
        showTramline: Boolean,
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long,
    ) {
        // Build the chunk layout without reporting progress.
        generateVideosChunk(
            trimmingVideoStart = trimmingVideoStart,
            trimmingVideoEnd = trimmingVideoEnd,
            reportProgress = false,
        )
        // Create the export steps.
        createSteps(viewModel, overlaySettings, exportSettings, showTramline)
        // Mark an initial 0% progress so the first step can show as started.
        updateExportProgress(ExportOperation.GENERATE_CHUNKS, 0.0)
    }

    /**
     * Maps every second of the trimmed output to a second on the concatenated
     * timeline of the full source clips, so skipped trim regions are counted.
     */
    private fun buildOverlayTimestampMap(clips: List<Video>): List<Int> {
        // Clip A of 10 000 ms trimmed to 2 000–5 000 ms gives seconds 2, 3 and 4. Clip B of 8 000
        // ms with trimEndMs 0 counts as untrimmed and, offset by A's full 10 000 ms, gives 10 to
        // 17.
        val timestamps = mutableListOf<Int>()
        var totalTimelineMs = 0L

        clips.forEach { clip ->
            val clipDurationMs = clip.metadata.durationInMillis.coerceAtLeast(0L)
            // trimStart is clamped into the clip, and a trimEnd of 0 stands for the clip's full
            // length; a nonzero trimEnd is clamped between trimStart and the clip end.
            val trimStartMs = clip.trimStartMs.coerceIn(0L, clipDurationMs)
            val trimEndMs = clip.trimEndMs
                .takeIf { it != 0L }
                ?.coerceIn(trimStartMs, clipDurationMs)
                ?: clipDurationMs
            val outputDurationMs = (trimEndMs - trimStartMs).coerceAtLeast(0L)
            // Whole seconds only: 3 500 ms of output gives 3 entries.
            val outputSeconds = (outputDurationMs / 1000).toInt()

            repeat(outputSeconds) { sec ->
                // Position of this output second on the full source timeline.
                val fullClipSource = (totalTimelineMs + trimStartMs + (sec * 1000L)) / 1000
                timestamps.add(fullClipSource.toInt())
            }

            // The offset grows by the full clip length, so the next clip's seconds start after
            // every earlier clip's untrimmed length.
            totalTimelineMs += clipDurationMs
        }

        return timestamps
    }

    /**
     * Reports GENERATE_CHUNKS progress, clamped to [0, 1].
     */
    fun updateGenerateChunksProgress(progress: Double) {
        // A value of 1.2 becomes 1.0, which the fraction overload records as SUCCESS.
        updateExportProgress(ExportOperation.GENERATE_CHUNKS, progress.coerceIn(0.0, 1.0))
    }

    /**
     * Marks GENERATE_CHUNKS as finished or failed.
     */
    fun completeGenerateChunks(success: Boolean) {
        // Lets code outside the pipeline finish the GENERATE_CHUNKS step; a failure goes through
        // the full failure reporting in updateExportResult.
        updateExportResult(
            ExportOperation.GENERATE_CHUNKS,
            if (success) FFMpegOperationResult.SUCCESS else FFMpegOperationResult.FAILURE
        )
    }

    /**
     * Trims sourceVideo between startMs and endMs into outputFilePath and suspends until FFmpeg
     * finishes. Progress goes only to the caller's onProgress, not to the step list. The result
     * starts as FAILURE, so it stays FAILURE unless onSuccess runs.
     */
    suspend fun trimVideoToTempForConcatWithProgress(
        sourceVideo: Video,
        exportSettings: VideoExportSettings,
        startMs: Long,
        endMs: Long,
        outputFilePath: String,
        onProgress: (FFMpegProgress) -> Unit,
    ): FFMpegOperationResult {
        // An AtomicReference, because the callbacks may run on another thread while the result is
        // read after join.
        val result = AtomicReference(FFMpegOperationResult.FAILURE)
        val trimJob = viewModelScope.launch(Dispatchers.IO) {
            FFMpegUtils.trimVideoInBackground(
                video = sourceVideo,
                resultVideoPath = outputFilePath,
                settings = exportSettings,
                startTime = startMs,
                endTime = endMs,
                callback = object : FFMpegUtils.FFMpegProgressCallback {
                    override fun onProcessStart(process: Process) {
                        // Captured so cancel() can destroy this trim's process; the trim job
                        // itself is not stored in job.
                        this@FFMpegVideoExporter.process = process
                    }

                    override fun onProgress(progressInfo: FFMpegProgress) {
                        onProgress.invoke(progressInfo)
                    }

                    override fun onSuccess(mediaPath: String?, output: String, progressInfo: FFMpegProgress) {
                        result.set(FFMpegOperationResult.SUCCESS)
                    }

                    override fun onFailure() {
                        result.set(FFMpegOperationResult.FAILURE)
                    }
                },
            )
        }
        trimJob.join()
        return result.get()
    }
}
