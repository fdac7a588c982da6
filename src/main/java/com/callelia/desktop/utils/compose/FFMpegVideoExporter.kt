/*
 * Runs the desktop video export through ffmpeg: it merges clips, cuts them into chunks with
 * per-second overlay slots, renders activity or tramline overlays, burns them in or converts in
 * one pass, and can also change playback speed, append a bumper and finalize the result.
 * exportVideo records its arguments in fields, builds an ordered step list with createSteps, and
 * runs exportVideoSteps inside exportJob. Most step methods return at once unless exportJob is
 * active. Each step launches an ffmpeg worker into job on the IO dispatcher and joins it. Steps
 * report through updateExportProgress and updateExportResult, which rewrite the matching entry of
 * the exported step list on the Main dispatcher. When a step fails it calls cancel, which tears
 * down the jobs and clears the temporary export folder.
 */
package com.callelia.desktop.utils.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.AnalyticsProfile
import com.callelia.desktop.managers.SettingsManager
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume

/**
 * One instance holds the state of a single export: the step list, the chunks, the current jobs and
 * the settings snapshot. The step methods read and overwrite these fields as they run.
 */
class FFMpegVideoExporter {
    /**
     * Baseline progress that a standalone merge copies, with the merge's total duration filled in,
     * into mergeOperationState.
     */
    private val initialOperationProgress = FFMpegProgress()
    /**
     * Destroyed and cleared by onDestroy and cancel.
     */
    internal var process: Process? = null
    /**
     * Holds the ffmpeg worker coroutine started most recently by a step. Each step overwrites it
     * and joins it before it reads the outcome. cancel cancels it, and isJobFinished reports on
     * it.
     */
    private var job: Job? = null
    /**
     * Holds the coroutine for a whole export. Guarded step methods return early unless it is
     * active, and exportVideo reads isCancelled after the join. cancel sets it to null, so every
     * later check on it fails.
     */
    internal var exportJob: Job? = null
    private var overlayJobs = mutableListOf<VideoOverlay>()
    /**
     * Compose state for a standalone merge, started when startMergeVideos is called without an
     * operation. It is written from coroutines launched on the Main dispatcher and from the ffmpeg
     * callback.
     */
    var mergeOperationState: FFMpegOperationState by mutableStateOf(
        FFMpegOperationState("", "", "", initialOperationProgress, false, null),
    )
        internal set
    /**
     * Reset at the start of each step so that timing left over from the previous step does not
     * hold back its first update. preDownloadMap passes its map progress through it.
     */
    internal val progressThrottle = ProgressThrottle(500L)
    private val chunkDuration = 150 //seconds. After this value will be generate a new chunk
    /**
     * Rebuilt by generateVideosChunk. Each chunk carries one overlay slot per second. Those slots
     * get image paths from generateOverlays or the screenshot taker, and precomposeOverlays then
     * reads them.
     */
    internal var videoChunks = arrayListOf<VideoChunk>()
    /**
     * Set only by generateOverlays, and only when the view model has no activities and a tramline
     * is shown.
     */
    internal var tramlineOverlayPath: String? = null

    // Export operation state for step indication view
    private val _exportOperationState = MutableStateFlow(ExportOperationState())
    /**
     * Read-only view of the step list that the step indicator observes. Every write goes through
     * createSteps or the three update methods.
     */
    val exportOperationState: StateFlow<ExportOperationState> = _exportOperationState
    /**
     * Set by finalizingExport from the finished file. It stays null if that file cannot be read as
     * a Video.
     */
    var resultVideo: Video? = null
    /**
     * Uses the Main dispatcher, so state updates launched here run there. Workers are launched
     * into the same scope with the IO dispatcher.
     */
    internal val viewModelScope = CoroutineScope(Dispatchers.Main)
    /**
     * Reset by exportVideo. Both the success analytics and the failure report use it to compute
     * exportTimeSeconds.
     */
    private var startTime = System.currentTimeMillis()
    /**
     * This field and the next four store the arguments of the latest exportVideo call.
     * updateExportResult includes them in failure reports, and finalizingExport reads the tramline
     * flag. Before the first call they hold zero or null, and a failure report then contains the
     * text "null".
     */
    private var trimmingVideoStart: Long = 0L
    private var trimmingVideoEnd: Long = 0L
    private var exportSettings: VideoExportSettings? = null
    private var overlaySettings: VideoOverlaySettings? = null
    private var tramlineSettings: VideoTramlineSettings? = null

    /**
     * Created by generateOverlays for activity exports. cancel stops it and clears it first,
     * before the jobs are cancelled.
     */
    private var activityOverlayScreenshotTaker: ActivityOverlayScreenshotTaker? = null
    /**
     * Also taken from exportVideo. Failure reports use it to count clips and to check for activity
     * data.
     */
    private var videos = listOf<Video>()

    companion object {
        // addCalleliaBumper fails the frame step unless the renderer returns exactly this many
        // frames.
        private const val BUMPER_FRAME_COUNT = 4
        // Added to the main video length to give the total duration that concat progress is
        // measured against.
        private const val BUMPER_DURATION_MS = 4000L
        // Last fallback for the bumper frame rate, used when neither the settings nor the probed
        // file give an integer rate.
        private const val DEFAULT_FRAME_RATE = 30
    }

    /**
     * Cancels the export and destroys the process, but unlike cancel it leaves job, the screenshot
     * taker, the step state and the temp files as they are.
     */
    fun onDestroy() {
        exportJob?.cancel()
        process?.destroy()
    }

    /**
     * Works in two modes. With no operation it is a standalone merge that reports into
     * mergeOperationState. With an operation it is an export step that reports into the step list,
     * and it returns FAILURE unless exportJob is active. The result is SUCCESS when the output
     * file exists at the moment ffmpeg reports it has stopped. A FAILURE also cancels everything.
     */
    suspend fun startMergeVideos(
        videos: List<Video>,
        outputFilePath: String,
        operation: ExportOperation? = null,
    ): FFMpegOperationResult {
        if (exportJob?.isActive != true && operation != null) {
            return FFMpegOperationResult.FAILURE
        }
        progressThrottle.reset()
        // Total length across all clips. For example, clips of 10000 ms and 5500 ms give 15.5 s,
        // which becomes the duration that standalone merge progress is measured against.
        var totalDuration = Duration.ofMillis(videos.sumOf { it.metadata.durationInMillis })
        // The callback overwrites this once ffmpeg reports that it is no longer running.
        var success = FFMpegOperationResult.SUCCESS

        if (operation == null) {
            // Joined so that the initial state, including the total duration, is in place before
            // the ffmpeg callback copies its progress from it.
            viewModelScope.launch(Dispatchers.Main) {
                mergeOperationState = FFMpegOperationState(
                    "",
                    "",
                    outputFilePath,
                    initialOperationProgress.copy(duration = totalDuration),
                    true,
                    null,
                )
            }.join()
        }

        val ffmpegCallback: (FFMpegProgress) -> Unit = { progress ->
            if (operation != null) {
                updateExportProgress(operation, progress)
            } else {
                // Copies only the time, the running flag and the fraction, so the total duration
                // set at the start is kept.
                val updatedProgress = mergeOperationState.progress.copy(
                    time = progress.time,
                    isRunning = progress.isRunning,
                    progress = progress.progress,
                )
                if (updatedProgress != mergeOperationState.progress) {
                    mergeOperationState = mergeOperationState.copy(
                        progress = updatedProgress,
                    )
                }
            }
            if (!progress.isRunning) {
                // Whether the output file exists is the only success test. The process exit status
                // is not checked here.
                success = if (File(outputFilePath).exists()) {
                    FFMpegOperationResult.SUCCESS
                } else {
                    FFMpegOperationResult.FAILURE
                }
                if (operation != null) {
                    updateExportResult(operation, success)
                }
            }
        }

        // Runs ffmpeg off the main thread. The join makes this method return only after ffmpeg and
        // its last callback have finished.
        job = viewModelScope.launch(Dispatchers.IO) {
            FFMpegUtils.mergeVideos(videos, outputFilePath, ffmpegCallback)
        }
        job?.join()
        // A failed merge cancels everything: jobs, process and the temp export folder.
        if (success == FFMpegOperationResult.FAILURE) {
            cancel()
        }
        return success
    }

    /**
     * Produces the sped-up file and reports under the PLAYBACK_SPEED step. ffmpeg is given the
     * output length, which is the trimmed length divided by the speed. For example, a trim of 0 to
     * 60000 ms at speed 2.0 gives 30 s.
     */
    internal suspend fun playbackSpeed(
        originalVideoPath: String,
        resultVideoPath: String,
        exportSettings: VideoExportSettings,
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long,
    ): FFMpegOperationResult {
        progressThrottle.reset()
        var success = FFMpegOperationResult.SUCCESS

        val totalDuration = Duration.ofMillis(trimmingVideoEnd - trimmingVideoStart)
        val updatedTotalDuration =
            Duration.ofMillis((totalDuration.toMillis() / exportSettings.playbackSpeed).toLong())

        // Progress objects go to the step unchanged, so the step stays IN_PROGRESS until the stop
        // report sets its result from whether the output file exists.
        val ffmpegCallback: (FFMpegProgress) -> Unit = { progress ->
            updateExportProgress(ExportOperation.PLAYBACK_SPEED, progress)
            if (!progress.isRunning) {
                success = if (File(resultVideoPath).exists()) {
                    FFMpegOperationResult.SUCCESS
                } else {
                    FFMpegOperationResult.FAILURE
                }
                updateExportResult(ExportOperation.PLAYBACK_SPEED, success)
            }
        }

        job = viewModelScope.launch(
            Dispatchers.IO,
        ) {
            FFMpegUtils.playbackSpeedVideo(
                originalVideoPath,
                resultVideoPath,
                exportSettings,
                updatedTotalDuration,
                ffmpegCallback,
            )
        }
        // The value returned is the last one the callback set. It stays SUCCESS if ffmpeg never
        // reports that it stopped.
        job?.join()
        return success
    }

    /**
     * Snapshots its arguments for the failure reports, works out the output size, makes sure the
     * step list exists, and runs the steps inside exportJob. It then sends analytics. It returns
     * true only when the result file exists and exportJob is still set and not cancelled. Because
     * cancel sets exportJob to null, a cancelled export returns false even if the file exists.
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
        useMillisecondAccurateTrim: Boolean = false,
    ): Boolean {
        this.startTime = System.currentTimeMillis()
        this.trimmingVideoStart = trimmingVideoStart
        this.trimmingVideoEnd = trimmingVideoEnd
        this.overlaySettings = overlaySettings
        this.tramlineSettings = tramlineSettings
        this.exportSettings = exportSettings
        this.videos = videos
        val videoWidth: Int
        val videoHeight: Int
        // For MAXIMUM, getMaximumQuality is first called with the clips, and only then are width
        // and height read from the quality.
        if (exportSettings.exportQuality == ExportQuality.MAXIMUM) {
            exportSettings.exportQuality.getMaximumQuality(videos)
            videoWidth = exportSettings.exportQuality.width
            videoHeight = exportSettings.exportQuality.height
        } else {
            videoWidth = exportSettings.exportQuality.width
            videoHeight = exportSettings.exportQuality.height
        }

        // Create the steps if they don't exist yet
        if (_exportOperationState.value.steps.isEmpty()) {
            // Skipped when primeExportSteps, or any earlier call, has already filled the list.
            // This keeps the progress that was already recorded, such as the start of chunk
            // generation.
            createSteps(viewModel, overlaySettings, exportSettings, tramlineSettings.showTramline)
        }
        // Started by the join below, once exportJob is set: the steps check it as they begin.
        exportJob = viewModelScope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
            exportVideoSteps(
                viewModel,
                trimmingVideoStart,
                trimmingVideoEnd,
                overlaySettings,
                videoWidth,
                videoHeight,
                tramlineSettings,
                flip,
                currentFilePath,
                exportSettings,
                useMillisecondAccurateTrim,
                resultFilePath,
            )
        }
        // Waits for all the steps, or for a cancel to stop them, before the outcome is judged.
        exportJob?.join()
        // Kotlin map plus keeps the later value on a duplicate key, so tramline settings override
        // overlay settings, and those override export settings.
        val exportSettingsMap = exportSettings.toHashMap() +
            overlaySettings.toHashMap() +
            tramlineSettings.toHashMap()
        // toMutableMap returns a LinkedHashMap, which is a HashMap, so the cast holds.
        val exportParams = (
            exportSettingsMap + hashMapOf(
                "numVideos" to "${videos.size}",
                "exportTimeSeconds" to "${(System.currentTimeMillis() - startTime) / 1000}",
            )
            ).toMutableMap() as HashMap<String, String>
        // Success analytics and profile updates are sent only for an export that is still set, was
        // not cancelled, and left the result file on disk.
        if (exportJob != null && exportJob?.isCancelled == false && File(resultFilePath).exists()) {
            AnalyticsManager.trackEvent(AnalyticEvent.VIDEO_EXPORT_SUCCESS, exportParams)

            // Update user profile after successful export
            AnalyticsProfile.incrementProfile("videosExported")
            AnalyticsProfile.incrementProfile("totalClipsInExports", videos.size.toLong())
            // Reads the elapsed seconds back from the params map, with 0 if the value is missing
            // or not a number.
            AnalyticsProfile.incrementProfile(
                "totalExportSeconds",
                exportParams["exportTimeSeconds"]?.toLongOrNull() ?: 0L,
            )
            AnalyticsProfile.touch("lastExportAt")
            // Records which quality, frame rate, overlay source and tramline choice the last
            // successful export used.
            AnalyticsProfile.setProfile(
                JSONObject()
                    .put("lastExportQuality", exportSettings.exportQuality.name)
                    .put("lastExportFrameRate", exportSettings.exportFrameRate.name)
                    .put("usesOverlay", overlaySettings.dataSource.name != "NONE")
                    .put("usesTramlines", tramlineSettings.showTramline),
            )
            // Sets a profile flag only when the overlay data source has exactly this enum name.
            if (overlaySettings.dataSource.name == "STRAVA") {
                AnalyticsProfile.markProfileFlag("usedStravaOverlay")
            }
        }
        // Reads exportJob again here, so a cancel made during the analytics calls above also makes
        // the result false.
        return File(resultFilePath).exists() && exportJob?.isCancelled == false
    }

    /**
     * Check operation exists at export operation list
     */
    internal fun hasOperation(operation: ExportOperation): Boolean = _exportOperationState
        .value
        .steps
        .firstOrNull { it.operation == operation } != null

    /**
     * creates the list of the operations that are going to execute at export video
     */
    private fun createSteps(
        viewModel: ActivityViewModel,
        overlaySettings: VideoOverlaySettings,
        exportSettings: VideoExportSettings,
        showTramline: Boolean,
    ) {
        // Builds the step list in display order. For example, with activities, a map, speed 1.5
        // and no bumper the order is GENERATE_CHUNKS, PREPARE_MAP, CREATE_OVERLAY,
        // PRECOMPOSE_OVERLAY, ADD_OVERLAY, PLAYBACK_SPEED, FINALIZING. With no activities, no
        // tramline, speed 1.0 and a bumper it is CONVERT_VIDEO, the three bumper steps,
        // FINALIZING.
        val steps =
            mutableListOf<ExportOperationStepProgress>()
        // This is the only step created with IN_PROGRESS. All the others start with a null result
        // until something reports on them.
        val generateChunksProgress =
            ExportOperationStepProgress(
                action = "Preparing source video",
                description = "",
                progress = FFMpegProgress(),
                operation = ExportOperation.GENERATE_CHUNKS,
                result = FFMpegOperationResult.IN_PROGRESS,
            )
        //region activity steps
        // Chunks are made only for activities (exportVideoSteps), so only then is it a step.
        if (viewModel.hasActivities()) steps.add(generateChunksProgress)
        // The map is prepared only when there are activities and the map is shown.
        if (viewModel.hasActivities() && overlaySettings.showMap) {
            val preDownloadMapProgress =
                ExportOperationStepProgress(
                    action = "Preparing map",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.PREPARE_MAP,
                    result = null,
                )
            steps.add(preDownloadMapProgress)
        }
        // Activity exports get both an overlay step and a precompose step. A tramline-only export
        // reuses CREATE_OVERLAY with a different label and has no precompose step.
        if (viewModel.hasActivities()) {
            val overlayProgress =
                ExportOperationStepProgress(
                    action = "Preparing activity overlays",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.CREATE_OVERLAY,
                    result = null,
                )
            steps.add(overlayProgress)

            val precompose =
                ExportOperationStepProgress(
                    action = "Precomposing overlay video",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.PRECOMPOSE_OVERLAY,
                    result = null,
                )
            steps.add(precompose)
        } else if (showTramline) {
            // Exists only when there are no activities and the tramline is shown.
            val overlayProgress =
                ExportOperationStepProgress(
                    action = "Preparing tramline overlay",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.CREATE_OVERLAY,
                    result = null,
                )
            steps.add(overlayProgress)
        }
        // ADD_OVERLAY is one operation under two labels. Updates find steps by operation, so only
        // one of these entries can exist.
        if (viewModel.hasActivities()) {
            val mergeOverlaysProgress =
                ExportOperationStepProgress(
                    action = "Applying activity overlays",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.ADD_OVERLAY,
                    result = null,
                )
            steps.add(mergeOverlaysProgress)
        } else if (showTramline) {
            val mergeOverlaysProgress =
                ExportOperationStepProgress(
                    action = "Applying tramline overlay",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.ADD_OVERLAY,
                    result = null,
                )
            steps.add(mergeOverlaysProgress)
        }
        // Without activities or tramline, the video is converted in a single pass.
        if (!viewModel.hasActivities() && !showTramline) {
            val convertProgress =
                ExportOperationStepProgress(
                    action = "Converting video",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.CONVERT_VIDEO,
                    result = null,
                )
            steps.add(convertProgress)
        }
        //endregion
        //region playback speed step
        if (exportSettings.playbackSpeed != 1.0) {
            // The comparison is exact, so any speed other than 1.0 adds this step.
            val playbackSpeedProgress =
                ExportOperationStepProgress(
                    action = "Setup playback speed",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.PLAYBACK_SPEED,
                    result = null,
                )
            steps.add(playbackSpeedProgress)
        }
        //endregion
        // region bumper segment
        if (exportSettings.calleliaBumper) {
            // The three bumper steps are added in the order in which addCalleliaBumper reports on
            // them.
            steps.add(
                ExportOperationStepProgress(
                    action = "Rendering bumper frames",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.RENDER_BUMPER_FRAMES,
                    result = null,
                ),
            )
            steps.add(
                ExportOperationStepProgress(
                    action = "Generating bumper video",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.GENERATE_BUMPER_VIDEO,
                    result = null,
                ),
            )
            steps.add(
                ExportOperationStepProgress(
                    action = "Concatenating with bumper",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.CONCAT_WITH_BUMPER,
                    result = null,
                ),
            )
        }
        //endregion
        val finalizingProgress =
            ExportOperationStepProgress(
                action = "Finalizing video export",
                description = "",
                progress = FFMpegProgress(),
                operation = ExportOperation.FINALIZING,
                result = null,
            )
        // FINALIZING is always added last, whatever the options.
        steps.add(finalizingProgress)

        // Update the export operation state with the steps
        _exportOperationState.value = ExportOperationState(steps = steps)
    }

    /**
     * Empties the given folder through FileUtils. cancel uses it on the temp export folder.
     */
    private suspend fun clearData(directory: File) {
        FileUtils.clearData(directory)
    }

    /**
     * Deletes only overlay images and videos that were generated, plus the tramline images unless
     * they are to be kept. For example, overlay_12.png and map_tile.png are deleted, chunk_0.mp4
     * is kept because mp4 is not in the extension set, and tramline_overlay_opaque.png is kept
     * when preserveTramlineOverlay is true.
     */
    private suspend fun clearTempExportFiles(preserveTramlineOverlay: Boolean) {
        val tempDirectory = FileUtils.tempVideoExportFolder
        // A temp folder that is missing, or is not a directory, leaves nothing to delete.
        if (!tempDirectory.exists() || !tempDirectory.isDirectory) {
            return
        }

        withContext(Dispatchers.IO) {
            // A null listing, from an I/O error, deletes nothing.
            tempDirectory.listFiles()?.forEach { file ->
                val extension = file.extension.lowercase()
                val isGeneratedOverlayAsset =
                    extension in setOf("png", "gif", "webm", "mov") &&
                        (
                            file.name.startsWith("overlay_") ||
                                file.name.startsWith("map") ||
                                file.name.startsWith("chunk_")
                            )
                val isTramlineOverlayAsset =
                    file.name == "tramline_overlay_opaque.png" ||
                        file.name == "tramline_overlay_preview.png"

                if (isGeneratedOverlayAsset || (!preserveTramlineOverlay && isTramlineOverlayAsset)) {
                    file.delete()
                }
            }
        }
    }

    /**
     * The last step. It reports fixed progress marks of 0.3 and 0.8 around the cleanup. It
     * succeeds when the final file can be read as a Video, and it stores that Video in
     * resultVideo.
     */
    internal suspend fun finalizingExport(filePath: String) {
        if (exportJob?.isActive != true) return
        updateExportProgress(ExportOperation.FINALIZING, 0.3)
        // Tramline images are kept when the tramline is in use, so that a later export can reuse
        // them.
        clearTempExportFiles(preserveTramlineOverlay = tramlineSettings?.showTramline == true)
        updateExportProgress(ExportOperation.FINALIZING, 0.8)
        resultVideo = Video.getVideoFromFile(File(filePath))
        if (resultVideo != null) {
            updateExportResult(ExportOperation.FINALIZING, FFMpegOperationResult.SUCCESS)
        } else {
            updateExportResult(ExportOperation.FINALIZING, FFMpegOperationResult.FAILURE)
        }
    }

    /**
     * Copies the file to the target path and overwrites any file already there. The source file
     * stays where it is.
     */
    internal suspend fun moveFile(mergedFile: File, resultFilePath: String) {
        withContext(Dispatchers.IO) {
            mergedFile.copyRecursively(
                File(resultFilePath),
                true,
            )
        }
    }

    /**
     * Appends a bumper to the finished video in three reported steps: render the frames, build a
     * bumper clip with audio, then concatenate. Every check that fails cancels the export, marks
     * that step FAILURE and returns without running the remaining steps.
     */
    internal suspend fun addCalleliaBumper(
        toVideoFile: File,
        finalVideoPath: String,
        settings: VideoExportSettings,
    ) {
        // The bumper audio is read from the packaged application resources folder that Compose
        // Desktop names in this system property.
        val resources = System.getProperty("compose.application.resources.dir")
        val bumperFolder = File(resources)
        val bumperAudio = bumperFolder.resolve("callelia_bumper_audio.m4a")
        val width = settings.exportQuality.width
        val height = settings.exportQuality.height
        val videoInfo = FFMpegUtils.getVideoInfo(toVideoFile.path)
        val videoInfoStream = videoInfo?.streams?.find { it.type == "video" }
        // Uses the frame rate from the settings unless it is 0. Otherwise it probes the video: "30
        // fps" gives 30, while "29.97 fps" fails toIntOrNull, and an unreadable file gives no
        // value. Both of those cases fall back to DEFAULT_FRAME_RATE.
        val frameRate = settings.getFFMpegFrameRate().takeIf { it != 0 } ?: Video.getVideoFromFile(toVideoFile)
            ?.metadata
            ?.formattedFrameRate
            ?.replace(" fps", "")
            ?.toIntOrNull() ?: DEFAULT_FRAME_RATE

        // The 0.0 progress report marks the step as started, so that its elapsed time can be
        // measured.
        updateExportProgress(ExportOperation.RENDER_BUMPER_FRAMES, 0.0)
        val bumperFrames = BumperFrameRenderer.renderBumperFrames(
            width = width,
            height = height,
        )
        // A short or overfull frame list ends the bumper process before ffmpeg is run.
        if (bumperFrames.size != BUMPER_FRAME_COUNT) {
            cancel()
            updateExportResult(ExportOperation.RENDER_BUMPER_FRAMES, FFMpegOperationResult.FAILURE)
            return
        }
        // Frames that were returned but never written to disk also fail the step.
        val missingBumperFrame = bumperFrames.firstOrNull { !it.exists() }
        if (missingBumperFrame != null) {
            cancel()
            updateExportResult(ExportOperation.RENDER_BUMPER_FRAMES, FFMpegOperationResult.FAILURE)
            return
        }
        updateExportResult(ExportOperation.RENDER_BUMPER_FRAMES, FFMpegOperationResult.SUCCESS)

        // Reset before each ffmpeg phase so that throttle timing from the previous phase does not
        // carry over.
        progressThrottle.reset()
        val generatedBumperFile = FileUtils.tempVideoExportFolder
            .resolve("callelia_bumper_generated.mp4")
        FFMpegUtils.generateBumperVideo(
            bumperFrames = bumperFrames,
            audioFile = bumperAudio,
            outputFilePath = generatedBumperFile.path,
            exportSettings = settings,
            frameRate = frameRate,
            width = width,
            height = height,
            sourceVideoInfoStream = videoInfoStream,
            muteExportAudio = settings.muteExportAudio,
        ) { progress ->
            updateExportProgress(ExportOperation.GENERATE_BUMPER_VIDEO, progress.progress)
        }
        // Whether the generated bumper file exists decides this step.
        if (!generatedBumperFile.exists()) {
            cancel()
            updateExportResult(ExportOperation.GENERATE_BUMPER_VIDEO, FFMpegOperationResult.FAILURE)
            return
        }
        updateExportResult(ExportOperation.GENERATE_BUMPER_VIDEO, FFMpegOperationResult.SUCCESS)
        progressThrottle.reset()
        // An unreadable main video counts as 0 ms. Otherwise, for example, a 60000 ms video gives
        // a concat total of 64000 ms including the bumper.
        val mainVideoDuration = Video.getVideoFromFile(toVideoFile)?.metadata?.durationInMillis ?: 0L
        FFMpegUtils.concatWithBumper(
            mainVideoPath = toVideoFile.path,
            bumperVideoPath = generatedBumperFile.path,
            finalVideoPath = finalVideoPath,
            videoDuration = Duration.ofMillis(mainVideoDuration + BUMPER_DURATION_MS),
        ) { progress ->
            updateExportProgress(ExportOperation.CONCAT_WITH_BUMPER, progress.progress)
        }
        // Whether the final file exists is what decides the concat step.
        if (File(finalVideoPath).exists()) {
            updateExportResult(ExportOperation.CONCAT_WITH_BUMPER, FFMpegOperationResult.SUCCESS)
        } else {
            cancel()
            updateExportResult(ExportOperation.CONCAT_WITH_BUMPER, FFMpegOperationResult.FAILURE)
        }
    }

    /**
     * Downloads map tiles for the trimmed route before overlays are rendered. The map size is a
     * base size multiplied by the overlay scale for the output resolution.
     */
    internal suspend fun preDownloadMap(
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long,
        viewModel: ActivityViewModel,
        overlaySettings: VideoOverlaySettings,
        videoWidth: Int,
        videoHeight: Int,
    ) {
        progressThrottle.reset()
        val activityOverlayHelper = ActivityOverlayHelper()
        activityOverlayHelper.calculateScaleFactor(videoWidth, videoHeight, 1.0f, true)
        val mapSize = 300 * activityOverlayHelper.scale
        val mapPreDownload = MapPreDownload(mapSize, overlaySettings.mapStyle)
        // The route window is cut to whole seconds. For example, a start of 12900 ms becomes 12.
        val routeDataStart = Duration.ofMillis(trimmingVideoStart).toSeconds().toInt()
        val routeDataEnd = Duration.ofMillis(trimmingVideoEnd).toSeconds().toInt()
        val route = viewModel.getRoute(routeDataStart, routeDataEnd)
        mapPreDownload.preDownloadMap(route, overlaySettings.mapZoom) { progress ->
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
     * Sets a step's fraction on the Main dispatcher. The first update records startTimeMs. A value
     * of 1.0 or more marks the step SUCCESS and stores the elapsed whole seconds. For example, a
     * step that started at 10000 ms and reached 1.0 at 25500 ms records 15 s.
     */
    internal fun updateExportProgress(operation: ExportOperation, progress: Double) {
        viewModelScope.launch(Dispatchers.Main) {
            val updatedSteps = _exportOperationState.value.steps.map { operationState ->
                if (operationState.operation == operation) {
                    val currentTime = System.currentTimeMillis()
                    // A startTimeMs of zero means the step has not reported before, so this update
                    // starts its clock.
                    val startTime = if (operationState.startTimeMs == 0L) currentTime else operationState.startTimeMs
                    val newResult = if (progress >= 1.0) FFMpegOperationResult.SUCCESS else FFMpegOperationResult.IN_PROGRESS

                    // Calculate elapsed seconds for operations
                    val elapsed = if (newResult == FFMpegOperationResult.SUCCESS) {
                        (currentTime - startTime) / 1000
                    } else {
                        operationState.elapsedSeconds
                    }

                    operationState.copy(
                        updatedAtSeconds = Instant.now().epochSecond,
                        progress = FFMpegProgress(progress = progress),
                        result = newResult,
                        startTimeMs = startTime,
                        elapsedSeconds = elapsed,
                    )
                } else {
                    operationState
                }
            }
            _exportOperationState.value = _exportOperationState.value.copy(
                steps = updatedSteps,
            )
        }
    }

    /**
     * Unlike the Double overload, this one always leaves the step IN_PROGRESS, even at a fraction
     * of 1.0. Only updateExportResult finishes such a step, and it leaves elapsedSeconds
     * unchanged.
     */
    private fun updateExportProgress(operation: ExportOperation, progress: FFMpegProgress) {
        viewModelScope.launch(Dispatchers.Main) {
            val updatedSteps = _exportOperationState.value.steps.map { operationState ->
                if (operationState.operation == operation) {
                    val currentTime = System.currentTimeMillis()
                    val startTime = if (operationState.startTimeMs == 0L) currentTime else operationState.startTimeMs
                    operationState.copy(
                        updatedAtSeconds = Instant.now().epochSecond,
                        progress = progress,
                        result = FFMpegOperationResult.IN_PROGRESS,
                        startTimeMs = startTime,
                    )
                } else {
                    operationState
                }
            }
            _exportOperationState.value = _exportOperationState.value.copy(
                steps = updatedSteps,
            )
        }
    }

    /**
     * On FAILURE it first builds a diagnostic report, writes it as a crash log, sends exception,
     * event and log reports, and then deletes the log. For any result it then sets the step's
     * outcome on the Main dispatcher.
     */
    internal fun updateExportResult(operation: ExportOperation, result: FFMpegOperationResult) {
        if (result == FFMpegOperationResult.FAILURE) {
            val operationSteps = _exportOperationState.value.steps
            // True when any clip from the last exportVideo call carries activity data.
            val hasActivity = videos.any { it.activityData != null }
            // The settings snapshots are turned into text with toString, so a failure before the
            // first exportVideo records them as "null".
            val crashLogParams = hashMapOf(
                "exportTimeSeconds" to
                    "${(System.currentTimeMillis() - startTime) / 1000}",
                "failedStep" to operation.name,
                "failedMessage" to operation.getFailedMessage(),
                "totalSteps" to operationSteps.toString(),
                "trimmingVideoStart" to trimmingVideoStart.toString(),
                "trimmingVideoEnd" to trimmingVideoEnd.toString(),
                "overlaySettings" to overlaySettings.toString(),
                "tramlineSettings" to tramlineSettings.toString(),
                "exportSettings" to exportSettings.toString(),
                "hasActivity" to hasActivity.toString(),
                "videosCount" to "${videos.size}",
            ).toMutableMap() as HashMap<String, String>

            // Any error while creating the folder or writing the file yields null, and the reports
            // below are still sent.
            val crashLogFile = runCatching {
                val logsDir = FileUtils.getTempFolder().resolve("logs").apply { mkdirs() }
                // The timestamp pattern names log files down to the second.
                val timestamp = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("ddMMyyyy-HHmmss"))
                logsDir.resolve("export_crash_$timestamp.log").apply {
                    writeText(
                        CrashLogDiagnostics.buildCrashLog(
                            title = "Export Crash Log",
                            lines = listOf(
                                "LogFile Created Success",
                                "Failed step: ${operation.name}",
                                "Failed message: ${operation.getFailedMessage()}",
                                "",
                                CrashLogDiagnostics.buildVideoDiagnostics(
                                    videos = videos,
                                    exportSettings = exportSettings,
                                    overlaySettings = overlaySettings,
                                    tramlineSettings = tramlineSettings,
                                    trimmingVideoStart = trimmingVideoStart,
                                    trimmingVideoEnd = trimmingVideoEnd,
                                ),
                            ),
                        ),
                    )
                }
            }.getOrNull()

            // The params are wrapped in a Throwable so that they travel with the thread-exception
            // report.
            val exportException = Throwable("Video export failed with params: $crashLogParams")
            AnalyticsManager.trackThreadException(exportException)
            AnalyticsManager.trackEvent(AnalyticEvent.VIDEO_EXPORT_FAIL, crashLogParams)
            AnalyticsManager.sendExportFailLogsToSentry(
                message = "Video export failed: ${operation.name}",
            )

            // The log file exists only while the reports above are made. Any error while deleting
            // it is ignored.
            crashLogFile?.let { logFile ->
                runCatching { logFile.delete() }
            }
        }
        viewModelScope.launch(Dispatchers.Main) {
            val updatedSteps = _exportOperationState.value.steps.map { operationState ->
                if (operationState.operation == operation) {
                    val currentTime = System.currentTimeMillis()
                    // Elapsed time is recomputed only for a success on a step that has a start
                    // time. A step that never reported progress keeps its previous elapsedSeconds.
                    val elapsed = if (result == FFMpegOperationResult.SUCCESS && operationState.startTimeMs > 0) {
                        (currentTime - operationState.startTimeMs) / 1000
                    } else {
                        operationState.elapsedSeconds
                    }
                    operationState.copy(
                        updatedAtSeconds = Instant.now().epochSecond,
                        result = result,
                        failedMessage = if (result == FFMpegOperationResult.FAILURE) operation.getFailedMessage() else null,
                        elapsedSeconds = elapsed,
                    )
                } else {
                    operationState
                }
            }
            _exportOperationState.value = _exportOperationState.value.copy(
                steps = updatedSteps,
            )
        }
    }

    /**
     * Splits the trimmed span into chunks of at most chunkDuration seconds, each with one overlay
     * slot per second. For example, 400 s gives chunks starting at 0, 150 and 300, lasting 150,
     * 150 and 100 s. A trim shorter than one second still yields one 1-second chunk.
     */
    internal fun generateVideosChunk(
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long,
        reportProgress: Boolean = true,
    ) {
        videoChunks.clear()
        val duration = Duration.ofMillis(trimmingVideoEnd - trimmingVideoStart)
        // Partial seconds are truncated, and the minimum is 1, so a 400 ms trim counts as one
        // second.
        val durationInSeconds = duration.toSeconds().toInt().coerceAtLeast(1)
        var counter = 0
        // The first chunk is shorter than chunkDuration only when the whole span is shorter.
        var perChunkDuration = chunkDuration.coerceAtMost(durationInSeconds)
        var indexChunk = 0
        var lastReportedProgress = -1.0
        for (i in 0 until durationInSeconds) {
            // A chunk closes when its count of seconds is full, or on the last second of the span.
            if (counter + 1 == perChunkDuration || i == durationInSeconds - 1) {
                // The start is counted back from the closing second. For example, closing at i =
                // 149 with a length of 150 gives a start of 0.
                val perChunkStartSecond = i + 1 - perChunkDuration
                val chunk =
                    VideoChunk(
                        indexChunk,
                        Duration.ofSeconds(perChunkStartSecond.toLong()),
                        Duration.ofSeconds(perChunkDuration.toLong()),
                        Duration.ofSeconds(perChunkStartSecond.toLong() + perChunkDuration.toLong()),
                        FileUtils.tempVideoExportFolder.resolve("chunk_$indexChunk.mp4").path,
                    )
                val overlays = mutableListOf<VideoOverlay>()
                // Each slot's duration is its absolute second within the trimmed span, and its
                // path stays empty until overlays are rendered. indexChunk is videoChunks.size
                // before the add, so it equals the chunk's index.
                for (overlayIndex in 0 until perChunkDuration) {
                    overlays.add(
                        VideoOverlay(
                            path = "",
                            duration = Duration.ofSeconds(overlayIndex + chunk.start.toSeconds()),
                            indexChunk = videoChunks.size,
                            indexInChunk = overlays.size,
                        ),
                    )
                }
                chunk.overlays = overlays
                videoChunks.add(chunk)
                // The next chunk's length is the smaller of chunkDuration and the seconds left.
                // For example, after second 299 of 400, it is 100.
                perChunkDuration = chunkDuration.coerceAtMost(durationInSeconds - i - 1)
                counter = 0
                indexChunk += 1
                // Progress is reported only when a chunk closes, and only if it moved by at least
                // 1% or reached 1.0. For example, 400 s reports 0.375, 0.75 and 1.0.
                if (reportProgress) {
                    val processedSeconds = (i + 1).coerceAtMost(durationInSeconds)
                    val currentProgress = processedSeconds.toDouble() / durationInSeconds.toDouble()
                    if (currentProgress - lastReportedProgress >= 0.01 || currentProgress >= 1.0) {
                        lastReportedProgress = currentProgress
                        updateExportProgress(ExportOperation.GENERATE_CHUNKS, currentProgress)
                    }
                }
            } else {
                counter++
            }
        }
    }

    /**
     * Combines every rendered overlay image into a single overlay video and returns its path, or
     * null on failure. Slots with empty paths are skipped. If no slot has a path, ffmpeg is not
     * started and the result depends only on whether the output file is already on disk.
     */
    internal suspend fun precomposeOverlays(): String? {
        if (exportJob?.isActive != true) return null

        progressThrottle.reset()
        updateExportProgress(ExportOperation.PRECOMPOSE_OVERLAY, 0.0)

        val allOverlays = videoChunks
            .flatMap { it.overlays }
            .filter { it.path.isNotEmpty() }

        val outputFile = FileUtils.tempVideoExportFolder
            .resolve("overlay_precomposed.mov")

        if (allOverlays.isNotEmpty()) {
            job = viewModelScope.launch(Dispatchers.IO) {
                FFMpegUtils.precomposeOverlaysIntoVideo(
                    overlays = allOverlays,
                    outputFilePath = outputFile.path,
                    onProgressListener = { progress ->
                        updateExportProgress(ExportOperation.PRECOMPOSE_OVERLAY, progress.progress)
                    },
                )
            }
            job?.join()
        }

        // A missing output cancels the whole export before the step is marked FAILURE.
        val success = outputFile.exists()
        if (!success) cancel()
        updateExportResult(
            ExportOperation.PRECOMPOSE_OVERLAY,
            if (success) FFMpegOperationResult.SUCCESS else FFMpegOperationResult.FAILURE,
        )
        // The path returned is the overlay input for addOverlaySinglePass.
        return if (success) outputFile.path else null
    }

    /**
     * Burns the precomposed overlay video onto the source in one ffmpeg pass, starting at the trim
     * start and lasting the trimmed span, and reports under ADD_OVERLAY. Whether the output file
     * exists decides the step. On a miss the step is marked FAILURE before everything is
     * cancelled.
     */
    @Suppress("SpellCheckingInspection")
    internal suspend fun addOverlaySinglePass(
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long,
        currentFilePath: String,
        overlayVideoPath: String,
        outputPath: String,
        flip: Boolean,
        exportSettings: VideoExportSettings,
    ) {
        if (exportJob?.isActive != true) return

        progressThrottle.reset()
        updateExportProgress(ExportOperation.ADD_OVERLAY, 0.0)

        // Both values are in milliseconds of the source. The duration is end minus start, so a
        // start of 5000 and an end of 65000 give 60 s.
        val videoDuration = Duration.ofMillis(trimmingVideoEnd - trimmingVideoStart)
        val startTimestamp = Duration.ofMillis(trimmingVideoStart)

        job = viewModelScope.launch(Dispatchers.IO) {
            FFMpegUtils.addOverlaySinglePass(
                overlayVideoPath = overlayVideoPath,
                toVideoPath = currentFilePath,
                outputFilePath = outputPath,
                startTimeOverlay = startTimestamp,
                duration = videoDuration,
                flip = flip,
                videoExportSettings = exportSettings,
                onProgressListener = { progress ->
                    updateExportProgress(ExportOperation.ADD_OVERLAY, progress.progress)
                },
            )
        }
        job?.join()
        if (File(outputPath).exists()) {
            updateExportResult(ExportOperation.ADD_OVERLAY, FFMpegOperationResult.SUCCESS)
        } else {
            updateExportResult(ExportOperation.ADD_OVERLAY, FFMpegOperationResult.FAILURE)
            cancel()
        }
    }

    /**
     * Tramline-only counterpart of addOverlaySinglePass. It wraps the single tramline image in one
     * overlay that covers the whole trimmed span and reports under the same ADD_OVERLAY step.
     */
    @Suppress("SpellCheckingInspection")
    internal suspend fun addTramlineSinglePass(
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long,
        currentFilePath: String,
        tramlineImagePath: String,
        outputPath: String,
        flip: Boolean,
        exportSettings: VideoExportSettings,
    ) {
        if (exportJob?.isActive != true) return

        progressThrottle.reset()
        updateExportProgress(ExportOperation.ADD_OVERLAY, 0.0)

        val videoDuration = Duration.ofMillis(trimmingVideoEnd - trimmingVideoStart)
        val startTimestamp = Duration.ofMillis(trimmingVideoStart)
        // The chunk indexes are 0 because this overlay is not tied to any chunk. The path is set
        // after construction.
        val videoOverlay = VideoOverlay(
            path = "",
            duration = videoDuration,
            indexChunk = 0,
            indexInChunk = 0,
        ).apply {
            path = tramlineImagePath
        }

        job = viewModelScope.launch(Dispatchers.IO) {
            FFMpegUtils.addTramlineSinglePass(
                tramlineOverlay = videoOverlay,
                toVideoPath = currentFilePath,
                outputFilePath = outputPath,
                startTimeOverlay = startTimestamp,
                duration = videoDuration,
                flip = flip,
                videoExportSettings = exportSettings,
                onProgressListener = { progress ->
                    updateExportProgress(ExportOperation.ADD_OVERLAY, progress.progress)
                },
            )
        }
        job?.join()
        if (File(outputPath).exists()) {
            updateExportResult(ExportOperation.ADD_OVERLAY, FFMpegOperationResult.SUCCESS)
        } else {
            updateExportResult(ExportOperation.ADD_OVERLAY, FFMpegOperationResult.FAILURE)
            cancel()
        }
    }

    /**
     * Fills the overlay slots of videoChunks. In a tramline-only export, every slot gets the same
     * tramline image and no screenshots are taken. Otherwise a map view model and a screenshot
     * taker are built, and this method suspends until the taker reports that it is complete.
     */
    internal suspend fun generateOverlays(
        videoWidth: Int,
        videoHeight: Int,
        tramlineSettings: VideoTramlineSettings,
        overlaySettings: VideoOverlaySettings,
        viewModel: ActivityViewModel,
        onProgress: ((Double) -> Unit)? = null,
    ) {
        progressThrottle.reset()
        // Maps each rendered second to its position on the merged timeline of the clips, for the
        // screenshot taker.
        val overlayTimestampMap = buildOverlayTimestampMap(videos)
        val tramlineImagePath = if (tramlineSettings.showTramline) {
            val activityOverlayHelper = ActivityOverlayHelper()
            activityOverlayHelper.calculateScaleFactor(videoWidth, videoHeight, 1.0f, true)
            generateTramlineOverlayImage(
                videoWidth = videoWidth,
                videoHeight = videoHeight,
                tramlineSettings = tramlineSettings,
                overlaySizeScale = activityOverlayHelper.scale,
                cache = true,
                overrideOpacity = 1.0f,
                unitsMeasurement = SettingsManager.unitSystem.value,
            )
        } else {
            null
        }

        // With no activities, the tramline image is the whole overlay.
        if (!viewModel.hasActivities() && tramlineSettings.showTramline) {
            tramlineOverlayPath = tramlineImagePath?.path
            // If the tramline image was not produced, the method returns with the slot paths still
            // empty.
            val path = tramlineOverlayPath ?: return
            videoChunks.forEach { chunk ->
                chunk.overlays.forEach { overlay -> overlay.path = path }
            }
            return
        }

        val allOverlays = videoChunks.flatMap { it.overlays }
        // The map takes its style, marker color, route and path color from the overlay settings.
        val mapView = MapViewModel(
            startPoint = viewModel.startPoint,
            mapStyle = overlaySettings.mapStyle,
        ).apply {
            updateMarkerColor(overlaySettings.rideColor)
            setRoute(viewModel.getRoute(), Color(overlaySettings.pathColor.toColorInt()))
        }

        activityOverlayScreenshotTaker = ActivityOverlayScreenshotTaker(
            videoWidth = videoWidth,
            videoHeight = videoHeight,
            videoOverlaySettings = overlaySettings,
            mapViewModel = mapView,
            activityViewModel = viewModel,
            tramlineOverlay = tramlineImagePath,
        )

        // The taker reports progress as an integer percentage, which is clamped and scaled. For
        // example, 45 becomes 0.45 and 130 becomes 1.0. The isActive check keeps a completion
        // callback from resuming a continuation that was already resumed or cancelled.
        suspendCancellableCoroutine<Unit> { continuation ->
            activityOverlayScreenshotTaker?.startCapturing(
                overlayTimestampMap = overlayTimestampMap,
                overlays = allOverlays,
                onProgressListener = { progress: Int ->
                    val clamped = progress.coerceIn(0, 100) / 100.0
                    onProgress?.invoke(clamped)
                },
                onCompleteListener = {
                    if (continuation.isActive) {
                        continuation.resume(Unit)
                    }
                },
            )
        }
    }

    /**
     * Converts the source in a single ffmpeg pass when there are no overlays or tramline. It trims
     * from trimmingVideoStart for the trimmed length, optionally flipping, and reports under
     * CONVERT_VIDEO.
     */
    internal suspend fun convertVideo(
        originalVideoPath: String,
        resultVideoPath: String,
        settings: VideoExportSettings,
        flip: Boolean,
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long,
        useMillisecondAccurateTrim: Boolean,
    ) {
        if (exportJob?.isActive != true) return
        // A report that ffmpeg is no longer running ends this step: it succeeds only if ffmpeg
        // wrote the output file (a failed ffmpeg can leave it empty), and otherwise fails and
        // cancels the export.
        val convertCallback: (FFMpegProgress) -> Unit = { progress ->
            if (progress.isRunning) {
                updateExportProgress(ExportOperation.CONVERT_VIDEO, progress)
            } else if (File(resultVideoPath).length() > 0) {
                updateExportResult(ExportOperation.CONVERT_VIDEO, FFMpegOperationResult.SUCCESS)
            } else {
                updateExportResult(ExportOperation.CONVERT_VIDEO, FFMpegOperationResult.FAILURE)
                cancel()
            }
        }
        val toVideo = Video.getVideoFromFile(File(originalVideoPath))
        // A source that cannot be read as a Video fails the step and cancels the export without
        // starting ffmpeg.
        if (toVideo == null) {
            updateExportResult(ExportOperation.CONVERT_VIDEO, FFMpegOperationResult.FAILURE)
            cancel()
            return
        }
        // ffmpeg is given a null home, and the callback above decides the step.
        job = viewModelScope.launch(Dispatchers.IO) {
            FFMpegUtils.convertVideo(
                toVideoFile = toVideo,
                outputFilePath = resultVideoPath,
                exportSettings = settings,
                home = null,
                ffmpegCallback = convertCallback,
                startTimeOverlay = Duration.ofMillis(trimmingVideoStart),
                duration = Duration.ofMillis(trimmingVideoEnd - trimmingVideoStart),
                flip = flip,
                useMillisecondAccurateTrim = useMillisecondAccurateTrim,
            )
        }
        job?.join()
    }

    /**
     * Builds the speed output name next to the original file. For example, clip.mp4 becomes
     * clip_speed.mp4. A file with no extension gives a name that ends in "_speed." with a trailing
     * dot.
     */
    internal fun getPlaybackSpeedFile(originalFile: File): File {
        val parentDir = originalFile.parentFile
        val nameWithoutExtension = originalFile.nameWithoutExtension
        val extension = originalFile.extension
        val speedFileName = "${nameWithoutExtension}_speed.$extension"
        return File(parentDir, speedFileName)
    }

    /**
     * Clears only the error and the running flag of the standalone merge. Path and progress are
     * kept.
     */
    fun reset() {
        mergeOperationState = mergeOperationState.copy(
            errorMessage = null,
            isRunning = false,
        )
    }

    /**
     * True whenever job is set and not cancelled, which includes a worker that is still running.
     */
    fun isJobFinished(): Boolean = job != null && job?.isCancelled == false

    /**
     * Stops the screenshot taker first so that no more captures start, then cancels the worker and
     * the export, destroys the process and nulls each field so that guarded steps return. After
     * that it clears the merge running flag and empties the temp export folder.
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
                isRunning = false,
            )
        }
        // A fresh scope is used for the cleanup, so it runs separately from the coroutines of
        // viewModelScope.
        CoroutineScope(Dispatchers.IO).launch {
            clearData(FileUtils.tempVideoExportFolder)
        }
    }

    /**
     * Creates the export steps and marks the chunk generation step as started
     *
     * @param viewModel activity view model that contains data for activities
     * @param overlaySettings overlay settings for activities
     * @param exportSettings video export settings for quality, speed etc
     * @param showTramline whether to show tramline overlay or not
     */
    fun primeExportSteps(
        viewModel: ActivityViewModel,
        overlaySettings: VideoOverlaySettings,
        exportSettings: VideoExportSettings,
        showTramline: Boolean,
    ) {
        // Unlike exportVideo, this always rebuilds the list and replaces any steps from before.
        createSteps(
            viewModel = viewModel,
            overlaySettings = overlaySettings,
            exportSettings = exportSettings,
            showTramline = showTramline,
        )
        // The 0.0 report stamps startTimeMs on chunk generation, so its elapsed time includes the
        // work done before exportVideo.
        updateExportProgress(ExportOperation.GENERATE_CHUNKS, 0.0)
    }

    /**
     * Lists, for each whole trimmed second of every clip, its second on a timeline where the full
     * clips are laid end to end. For example, a 10000 ms clip trimmed to 2000–5000 ms gives 2, 3,
     * 4, and a following 8000 ms clip with no trim end gives 10 through 17.
     */
    private fun buildOverlayTimestampMap(clips: List<Video>): List<Int> {
        val map = mutableListOf<Int>()
        var mergedElapsedMs = 0L
        clips.forEach { clip ->
            val fullDurationMs = clip.metadata.durationInMillis.coerceAtLeast(0L)
            val trimStartMs = clip.trimStartMs.coerceIn(0L, fullDurationMs)
            // A trim end of 0 means untrimmed, so the full duration is used. Other values are
            // clamped to lie between the trim start and the full duration.
            val trimEndMs = clip.trimEndMs
                .takeIf { it != 0L }
                ?.coerceIn(trimStartMs, fullDurationMs)
                ?: fullDurationMs
            val clipTrimmedDurationMs = (trimEndMs - trimStartMs).coerceAtLeast(0L)
            // Partial seconds are dropped, so a trimmed span of 3500 ms yields three entries.
            val clipTrimmedDurationSeconds = (clipTrimmedDurationMs / 1000L).toInt()
            for (i in 0 until clipTrimmedDurationSeconds) {
                val mergedPositionMs = mergedElapsedMs + trimStartMs + (i * 1000L)
                map.add((mergedPositionMs / 1000L).toInt())
            }
            // The offset advances by the full clip length, not the trimmed length, so later clips
            // keep their positions on the untrimmed timeline.
            mergedElapsedMs += fullDurationMs
        }
        return map
    }

    /**
     * Out-of-range values are clamped. For example, 1.2 becomes 1.0, which marks the step SUCCESS.
     */
    fun updateGenerateChunksProgress(progress: Double) {
        updateExportProgress(ExportOperation.GENERATE_CHUNKS, progress.coerceIn(0.0, 1.0))
    }

    /**
     * Maps the boolean onto the step result. false also triggers the failure report.
     */
    fun completeGenerateChunks(success: Boolean) {
        updateExportResult(
            ExportOperation.GENERATE_CHUNKS,
            if (success) FFMpegOperationResult.SUCCESS else FFMpegOperationResult.FAILURE,
        )
    }

    /**
     * Re-encodes one range of a clip into a temp file for later concatenation. It forwards every
     * progress report to the caller. The result stays FAILURE until ffmpeg reports that it stopped
     * and the output file exists.
     */
    suspend fun trimVideoToTempForConcatWithProgress(
        sourceVideo: Video,
        exportSettings: VideoExportSettings,
        startMs: Long,
        endMs: Long,
        outputFilePath: String,
        onProgress: (FFMpegProgress) -> Unit,
    ): FFMpegOperationResult {
        // Set from the IO worker and read after the join, so an atomic reference carries the value
        // between the two threads.
        val result = AtomicReference(FFMpegOperationResult.FAILURE)
        // Kept in a local variable, so it does not replace job and cancel does not reach it
        // through that field.
        val localJob = viewModelScope.launch(Dispatchers.IO) {
            FFMpegUtils.convertVideoForConcat(
                toVideoFile = sourceVideo,
                outputFilePath = outputFilePath,
                exportSettings = exportSettings,
                startTimeOverlay = Duration.ofMillis(startMs),
                duration = Duration.ofMillis(endMs - startMs),
            ) { progress ->
                onProgress(progress)
                if (progress.isRunning.not()) {
                    result.set(
                        if (File(outputFilePath).exists()) {
                            FFMpegOperationResult.SUCCESS
                        } else {
                            FFMpegOperationResult.FAILURE
                        },
                    )
                }
            }
        }
        localJob.join()
        return result.get()
    }

    /**
     * Cuts the same kind of range as trimVideoToTempForConcatWithProgress but copies streams
     * instead of re-encoding, so it takes no export settings. Success is judged in the same way,
     * by whether the output file exists when ffmpeg stops.
     */
    suspend fun trimWithStreamCopyProgress(
        sourceVideo: Video,
        startMs: Long,
        endMs: Long,
        outputFilePath: String,
        onProgress: (FFMpegProgress) -> Unit,
    ): FFMpegOperationResult {
        val result = AtomicReference(FFMpegOperationResult.FAILURE)
        val localJob = viewModelScope.launch(Dispatchers.IO) {
            FFMpegUtils.trimVideoWithStreamCopy(
                toVideoFile = sourceVideo,
                outputFilePath = outputFilePath,
                startTimeOverlay = Duration.ofMillis(startMs),
                duration = Duration.ofMillis(endMs - startMs),
            ) { progress ->
                onProgress(progress)
                if (progress.isRunning.not()) {
                    result.set(
                        if (File(outputFilePath).exists()) {
                            FFMpegOperationResult.SUCCESS
                        } else {
                            FFMpegOperationResult.FAILURE
                        },
                    )
                }
            }
        }
        localJob.join()
        return result.get()
    }
}
