/*
 * Exports videos by splitting the trimmed range into chunks of at most 150 seconds and running a
 * series of FFmpeg-backed steps, each tracked as an entry in the step list of an
 * ExportOperationState. The possible steps are map download, per-second overlay images, overlays
 * burned into chunks, chunk merge or plain conversion, speed change, bumper and finalizing.
 * exportVideo stores the export parameters, builds the chunks and then the step list, and runs
 * exportVideoWork as exportJob. Several step methods return early once exportJob is no longer
 * active, so cancel(), which nulls it, stops them. Heavy work runs on Dispatchers.IO and waits for
 * each job before going on, while progress and results are posted back on Main. startMergeVideos
 * can also run by itself, reporting through the Compose-backed mergeOperationState.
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
import com.callelia.desktop.utils.extensions.isWindows
import com.callelia.desktop.utils.extensions.toColorInt
import com.callelia.desktop.utils.video_overlay.ActivityOverlayHelper
import java.io.File
import java.time.Duration
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FFMpegVideoExporter {

    /**
     * One shared progress instance, used to seed mergeOperationState.
     */
    internal val initialOperationProgress = FFMpegProgress()
    /**
     * FFmpeg process handle; cancel() destroys it and clears the reference.
     */
    internal var process: Process? = null
    /**
     * The sub-job currently running (merge, speed, conversion or one chunk's overlay). Each
     * operation reassigns it and waits on it, so cancel() only reaches the latest one.
     */
    private var job: Job? = null
    /**
     * The job for the whole export. Its isActive state is the cancellation flag that step methods
     * read before they start. cancel() sets it to null, which makes every `exportJob?.isActive !=
     * true` check true.
     */
    internal var exportJob: Job? = null
    private var overlayJobs: MutableList<VideoOverlay> = mutableListOf()
    var mergeOperationState by mutableStateOf(FFMpegOperationState("", "", "", initialOperationProgress, false, null))
        private set

    /**
     * Shared 500 ms throttle. Each operation that reports progress through it resets it first, so
     * an interval left over from the previous step does not hold back the first update.
     */
    internal val progressThrottle = ProgressThrottle(500L)
    /**
     * Maximum chunk length in seconds, compared against whole-second durations in
     * generateVideosChunk.
     */
    private val chunkDuration = 150
    /**
     * Rebuilt by generateVideosChunk for each export. Overlay generation and overlay application
     * index into it by chunkIndex and overlayIndex, so its order must not change between those
     * steps.
     */
    internal var videoChunks: ArrayList<VideoChunk> = ArrayList()
    internal val _exportOperationState = MutableStateFlow(ExportOperationState())
    val exportOperationState: StateFlow<ExportOperationState> = _exportOperationState
    var resultVideo: Video? = null
    /**
     * Main-dispatcher scope that launches the IO jobs and every UI state publish.
     */
    internal val viewModelScope = CoroutineScope(Dispatchers.Main)

    /**
     * These fields hold the current export's inputs so that updateExportResult can attach them to
     * failure analytics. Before any exportVideo call they stay at their defaults.
     */
    private var startTime: Long = System.currentTimeMillis()
    private var trimmingVideoStart: Long = 0
    private var trimmingVideoEnd: Long = 0
    private var exportSettings: VideoExportSettings? = null
    private var overlaySettings: VideoOverlaySettings? = null
    private var tramlineSettings: VideoTramlineSettings? = null
    private var videos: List<Video> = listOf()

    suspend fun startMergeVideos(videos: List<Video>, outputFilePath: String, operation: ExportOperation? = null): FFMpegOperationResult {
        // Cancellation check for exports
        val exportJob = exportJob
        // When called as part of an export (operation given), a missing or inactive exportJob
        // means the export was cancelled, so no merge starts.
        if (exportJob?.isActive != true && operation != null) {
            return FFMpegOperationResult.FAILURE
        }

        progressThrottle.reset()

        val totalDuration = Duration.ofMillis(videos.sumOf { it.metadata.durationInMillis })
        // Mutable holder passed to the callback. The value it holds after the job joins is
        // returned, and it starts as SUCCESS.
        val result = Ref.ObjectRef<FFMpegOperationResult>().apply { element = FFMpegOperationResult.SUCCESS }

        // A standalone merge (no operation) first runs its setup on Main and waits for it, so the
        // merge state is prepared before any progress arrives.
        if (operation == null) {
            // Setup stage for direct merge
            val setupJob = viewModelScope.launch(Dispatchers.Main) {
                mergeVideosSetup(outputFilePath, totalDuration)
            }
            setupJob.join()
        }

        val callback = MergeVideosCallback(this, operation, outputFilePath, result)

        job = viewModelScope.launch(Dispatchers.IO) {
            mergeVideosWork(videos, outputFilePath, callback)
        }

        // Waits for the IO job, so the result holder is read only after the merge work has
        // finished.
        job?.join()

        // A failed merge cancels everything, including any running export.
        if (result.element == FFMpegOperationResult.FAILURE) {
            cancel()
        }
        return result.element
    }

    internal suspend fun playbackSpeed(
        originalVideoPath: String,
        resultVideoPath: String,
        settings: VideoExportSettings,
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long
    ): FFMpegOperationResult {
        progressThrottle.reset()
        val result = Ref.ObjectRef<FFMpegOperationResult>().apply { element = FFMpegOperationResult.SUCCESS }
        // Output length after the speed change. For example, a 60,000 ms trim at speed 2.0 gives
        // 30,000 ms. This method does not check exportJob before launching.
        val totalDuration = Duration.ofMillis(trimmingVideoEnd - trimmingVideoStart)
        val adjustedDuration = Duration.ofMillis((totalDuration.toMillis() / settings.playbackSpeed).toLong())

        val callback = PlaybackSpeedCallback(this, resultVideoPath, result)

        job = viewModelScope.launch(Dispatchers.IO) {
            playbackSpeedWork(originalVideoPath, resultVideoPath, settings, adjustedDuration, callback)
        }
        job?.join()
        return result.element
    }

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
        // Track export start time and save export settings as params for analytic in case of fail
        startTime = System.currentTimeMillis()
        // Stored before anything else so that a failure in any later step reports these values.
        this.trimmingVideoStart = trimmingVideoStart
        this.trimmingVideoEnd = trimmingVideoEnd
        this.overlaySettings = overlaySettings
        this.tramlineSettings = tramlineSettings
        this.exportSettings = exportSettings
        this.videos = videos

        // Determine video dimensions based on quality settings
        if (exportSettings.exportQuality == ExportQuality.MAXIMUM) exportSettings.exportQuality.getMaximumQuality(videos)
        val videoWidth = exportSettings.exportQuality.width
        val videoHeight = exportSettings.exportQuality.height

        // Generate video chunks based on duration
        generateVideosChunk(trimmingVideoStart, trimmingVideoEnd)
        createSteps(viewModel, overlaySettings, exportSettings, tramlineSettings.showTramline)

        // Launch export work in background thread
        exportJob = viewModelScope.launch(Dispatchers.IO) {
            exportVideoWork(
                trimmingVideoStart,
                trimmingVideoEnd,
                viewModel,
                overlaySettings,
                videoWidth,
                videoHeight,
                tramlineSettings,
                flip,
                currentFilePath,
                exportSettings,
                resultFilePath
            )
        }
        // Suspends until the whole export job completes or is cancelled.
        exportJob?.join()

        // Track analytics based on export result
        val parameters = hashMapOf("exportTimeSeconds" to ((System.currentTimeMillis() - startTime) / 1000).toString())
        // The success event needs an export job that is still set and not cancelled, plus an
        // existing result file. No failure event is sent here, because failures are reported per
        // step through updateExportResult.
        if (exportJob != null && exportJob?.isCancelled == false && File(resultFilePath).exists()) {
            AnalyticsManager.trackEvent(AnalyticEvent.VIDEO_EXPORT_SUCCESS, parameters)
        }
        // A cancel() during the export sets exportJob to null, so the null-safe check makes this
        // false even if a result file was left behind.
        return File(resultFilePath).exists() && exportJob?.isCancelled == false
    }

    internal fun hasOperation(operation: ExportOperation): Boolean {
        // True when this export's step list contains the operation, letting shared code skip
        // progress for steps that were not planned.
        return _exportOperationState.value.steps.firstOrNull { it.operation == operation } != null
    }

    private fun createSteps(
        viewModel: ActivityViewModel,
        overlaySettings: VideoOverlaySettings,
        exportSettings: VideoExportSettings,
        showTramline: Boolean
    ) {
        // The step list depends on activities, tramline, chunk count, speed and bumper. For
        // example, an export with activities and the map shown, 400 s long (3 chunks), speed 1.0
        // and no bumper yields map, create overlays, apply overlays, concatenate and finalize.
        val steps = mutableListOf<ExportOperationStepProgress>()

        // Map preparation step (only if activities and map shown)
        if (viewModel.hasActivities() && overlaySettings.showMap) {
            steps.add(
                ExportOperationStepProgress(
                    title = "Preparing map",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.PREPARE_MAP,
                    result = null
                )
            )
        }

        // Overlay creation steps
        if (viewModel.hasActivities()) {
            steps.add(
                ExportOperationStepProgress(
                    title = "Preparing activity overlays",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.CREATE_OVERLAY,
                    result = null
                )
            )
        } else if (showTramline) {
            steps.add(
                ExportOperationStepProgress(
                    title = "Preparing tramline overlay",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.CREATE_OVERLAY,
                    result = FFMpegOperationResult.SUCCESS
                )
            )
        }

        if (viewModel.hasActivities()) {
            steps.add(
                ExportOperationStepProgress(
                    title = "Applying activity overlays",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.ADD_OVERLAY,
                    result = null
                )
            )
        } else if (showTramline) {
            steps.add(
                ExportOperationStepProgress(
                    title = "Applying tramline overlay",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.ADD_OVERLAY,
                    result = null
                )
            )
        }

        // Video processing step
        if (videoChunks.size > 1 && (viewModel.hasActivities() || showTramline)) {
            steps.add(
                ExportOperationStepProgress(
                    title = "Concatenating video chunks",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.MERGE_CHUNKS,
                    result = null
                )
            )
        } else if (!viewModel.hasActivities() && !showTramline) {
            steps.add(
                ExportOperationStepProgress(
                    title = "Converting video",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.CONVERT_VIDEO,
                    result = null
                )
            )
        }

        // Optional speed change
        if (exportSettings.playbackSpeed != 1.0) {
            steps.add(
                ExportOperationStepProgress(
                    title = "Setup playback speed",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.PLAYBACK_SPEED,
                    result = null
                )
            )
        }

        // Optional bumper
        if (exportSettings.calleliaBumper) {
            steps.add(
                ExportOperationStepProgress(
                    title = "Adding callelia bumper",
                    description = "",
                    progress = FFMpegProgress(),
                    operation = ExportOperation.ADD_BUMPER,
                    result = null
                )
            )
        }

        // Finalization
        steps.add(
            ExportOperationStepProgress(
                title = "Finalizing video export",
                description = "",
                progress = FFMpegProgress(),
                operation = ExportOperation.FINALIZING,
                result = null
            )
        )
        // Replacing the whole state makes the UI show only this export's steps, dropping any from
        // a previous run.
        _exportOperationState.value = ExportOperationState(steps)
    }

    internal suspend fun clearData(directory: File) {
        FileUtils.clearData(directory)
    }

    internal suspend fun finalizingExport(filePath: String) {
        val exportJob = exportJob
        // Skipped once the export has been cancelled.
        if (exportJob?.isActive != true) return

        updateExportProgress(ExportOperation.FINALIZING, 0.3)
        val tempVideoExportFolder = FileUtils.tempVideoExportFolder
        // Temporary chunk, overlay and TS files are deleted before the result file is read back.
        clearData(tempVideoExportFolder)

        updateExportProgress(ExportOperation.FINALIZING, 0.8)
        resultVideo = Video.getVideoFromFile(File(filePath))

        // The step succeeds only if the result file can be read as a Video.
        if (resultVideo != null)
            updateExportResult(ExportOperation.FINALIZING, FFMpegOperationResult.SUCCESS)
        else updateExportResult(ExportOperation.FINALIZING, FFMpegOperationResult.FAILURE)
    }

    internal suspend fun moveFile(mergedFile: File, resultFilePath: String) {
        // Moving the file is blocking I/O, so it runs on the IO dispatcher while the caller just
        // suspends.
        withContext(Dispatchers.IO){ moveFileWork(mergedFile, resultFilePath) }
    }

    internal suspend fun addCalleliaBumper(toVideoFile: File, finalVideoPath: String, settings: VideoExportSettings) {
        // The bumper clip is read from the Compose application resources directory.
        val mediaDir = System.getProperty("compose.application.resources.dir")
        val videoFile = File(mediaDir).resolve("callelia_bumper.mp4")

        val video = Video.getVideoFromFile(videoFile)
        val resultVideo = Video.getVideoFromFile(toVideoFile)
        // Each failure point cancels the export first and then marks ADD_BUMPER as failed.
        if (video == null || resultVideo == null) {
            cancel()
            updateExportResult(ExportOperation.ADD_BUMPER, FFMpegOperationResult.FAILURE)
            return
        }

        val outBumperFile = FileUtils.tempVideoExportFolder.resolve("callelia_bumper_converted.mp4")
        // The bumper is first re-encoded with the export settings, so that its format matches the
        // exported video before the two are joined.
        FFMpegUtils.convertVideo(video, outBumperFile.path, settings, start = 0, end = video.metadata.durationInMillis, flip = false, calleliaBumperCallback(this))
        if (!outBumperFile.exists()) {
            cancel()
            updateExportResult(ExportOperation.ADD_BUMPER, FFMpegOperationResult.FAILURE)
            return
        }

        val bumperTsFile = FileUtils.tempVideoExportFolder.resolve("callelia_bumper.ts")

        // Durations passed to FFmpeg are whole seconds from integer division. For example, 4,700
        // ms becomes 4 s.
        FFMpegUtils.convertToTS(outBumperFile.path, bumperTsFile.path, Duration.ofSeconds(video.metadata.durationInMillis / 1000), bumperTsCallback(this))

        val toVideoTsFile = FileUtils.tempVideoExportFolder.resolve("${toVideoFile.nameWithoutExtension}.ts")

        FFMpegUtils.convertToTS(toVideoFile.path, toVideoTsFile.path, Duration.ofSeconds(resultVideo.metadata.durationInMillis / 1000), originalTsCallback(this))

        // Both TS files are read back, and a missing one ends the step as a failure.
        val originalVideo = Video.getVideoFromFile(toVideoTsFile)
        val bumperVideo = Video.getVideoFromFile(bumperTsFile)
        if (originalVideo == null || bumperVideo == null) {
            cancel()
            updateExportResult(ExportOperation.ADD_BUMPER, FFMpegOperationResult.FAILURE)
            return
        }

        val videos = ArrayList<Video>().apply {
            add(bumperVideo)
            add(originalVideo)
        }
        // The duration of the merge is the bumper's length plus the video's length. The list is
        // used only for this sum.
        val totalDurationInMillis = videos.sumOf { it.metadata.durationInMillis }
        FFMpegUtils.mergeTwoTS(toVideoTsFile.path, bumperTsFile.path, Duration.ofSeconds(totalDurationInMillis / 1000), finalVideoPath, mergeTsCallback(this))

        // Success is judged only by whether the final file exists.
        if (File(finalVideoPath).exists()) {
            updateExportResult(ExportOperation.ADD_BUMPER, FFMpegOperationResult.SUCCESS)
        } else {
            cancel()
            updateExportResult(ExportOperation.ADD_BUMPER, FFMpegOperationResult.FAILURE)
        }
    }

    internal suspend fun preDownloadMap(
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long,
        viewModel: ActivityViewModel,
        overlaySettings: VideoOverlaySettings,
        videoWidth: Int,
        videoHeight: Int
    ) {
        progressThrottle.reset()

        val activityOverlayHelper = ActivityOverlayHelper()
        // Map size scales with the export resolution. For example, a scale of 2 gives a 600 px map
        // from the 300 base.
        activityOverlayHelper.calculateScaleFactor(videoWidth, videoHeight, 1.0f, isExport = true)
        val mapSize = 300 * activityOverlayHelper.scale

        val downloadMap = MapPreDownload(mapSize)

        // Wait for map download
        val start = Duration.ofMillis(trimmingVideoStart).toSeconds().toInt()
        val end = Duration.ofMillis(trimmingVideoEnd).toSeconds().toInt()
        val route = viewModel.getRoute(start, end)

        downloadMap.preDownloadMap(route, overlaySettings.mapZoom) { progress ->
            if (progress == 1.0) updateExportProgress(ExportOperation.PREPARE_MAP, progress)
            else {
                val currentTime = System.currentTimeMillis()
                progressThrottle.throttleUpdate(currentTime) {
                    updateExportProgress(ExportOperation.PREPARE_MAP, progress)
                }
            }
        }
    }

    private fun updateExportProgress(
        operation: ExportOperation,
        progress: Double
    ) {
        // Fire-and-forget launch on Main, so IO threads and callbacks can report without
        // suspending. The publish happens after this call returns.
        viewModelScope.launch(Dispatchers.Main) { publishExportProgress(operation, progress) }
    }

    private fun updateExportProgress(
        operation: ExportOperation,
        progress: FFMpegProgress
    ) {
        viewModelScope.launch(Dispatchers.Main) { publishExportProgress(operation, progress) }
    }

    internal fun updateExportResult(operation: ExportOperation, result: FFMpegOperationResult) {
        // On failure, the parameters stored by exportVideo are sent both as a tracked exception
        // and as a fail event. Values never set appear as "null".
        if (result == FFMpegOperationResult.FAILURE) {
            val steps = _exportOperationState.value.steps
            val hasActivity = videos.any { it.activityData != null }
            val parameters = hashMapOf(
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

            val throwable = Throwable("Video export failed with params: $parameters")
            AnalyticsManager.trackThreadException(throwable)
            AnalyticsManager.trackEvent(AnalyticEvent.VIDEO_EXPORT_FAIL, parameters = parameters)
        }
        // The result is published on Main whether the step failed or succeeded.
        viewModelScope.launch(Dispatchers.Main) { publishExportResult(operation, result) }
    }

    /**
     * This splits the trimmed range into 150 s chunks, giving the last chunk the remainder, and
     * gives each chunk one overlay placeholder per second. For example, 400 s gives chunks 0–150,
     * 150–300 and 300–400 (100 s). Durations are truncated, so 400.9 s counts as 400, and a range
     * under one second yields no chunks.
     */
    private fun generateVideosChunk(trimmingVideoStart: Long, trimmingVideoEnd: Long) {
        videoChunks.clear()

        val totalDurationInSeconds =
            Duration.ofMillis(trimmingVideoEnd - trimmingVideoStart).toSeconds().toInt()
        var internalIterationCount = 0
        var currentChunkIndex = 0
        var currentDuration = min(chunkDuration, totalDurationInSeconds)

        var i = 0
        while (i < totalDurationInSeconds) {
            val timestamp = i
            // A chunk closes when it has counted currentDuration seconds or reaches the last
            // second. Then start = timestamp + 1 − currentDuration, which is 149 + 1 − 150 = 0 for
            // the first chunk.
            if (internalIterationCount + 1 == currentDuration || timestamp == totalDurationInSeconds - 1) {
                val start = timestamp + 1 - currentDuration
                val end = Duration.ofSeconds(start.toLong() + currentDuration.toLong())
                val videoFile = FileUtils.tempVideoExportFolder.resolve("chunk_$currentChunkIndex.mp4")
                val videoChunk = VideoChunk(
                    index = currentChunkIndex,
                    start = Duration.ofSeconds(start.toLong()),
                    duration = Duration.ofSeconds(currentDuration.toLong()),
                    end = end,
                    path = videoFile.path
                )
                val overlays = mutableListOf<VideoOverlay>()
                // Overlay timestamps are relative to the trim start: chunk start plus offset.
                // chunkIndex is read before the chunk is added, so it equals this chunk's index.
                for (timestamp in 0 until currentDuration.toLong()) {
                    overlays.add(
                        VideoOverlay(
                            path = "",
                            playerTimestamp = Duration.ofSeconds(timestamp + videoChunk.start.toSeconds()),
                            chunkIndex = videoChunks.size,
                            overlayIndex = overlays.size
                        )
                    )
                }
                videoChunk.overlays = overlays

                videoChunks.add(videoChunk)
                // The next chunk's length is whatever seconds remain, capped at 150. After i = 299
                // in a 400 s range this gives min(150, 100) = 100.
                currentDuration = min(chunkDuration, totalDurationInSeconds - timestamp - 1)
                internalIterationCount = 0
                currentChunkIndex += 1
            } else {
                internalIterationCount += 1
            }
            i++
        }
    }

    internal suspend fun addOverlayToChunks(
        trimmingVideoStart: Long,
        currentFilePath: String,
        isSingleOverlay: Boolean,
        flip: Boolean,
        settings: VideoExportSettings
    ) {
        val exportJob = exportJob
        if (exportJob?.isActive != true) return
        progressThrottle.reset()
        updateExportProgress(ExportOperation.ADD_OVERLAY, 0.0)

        val chunksCount = videoChunks.size
        // Share of progress each chunk represents. For example, 3 chunks give about 0.333 each.
        val progressPerChunk = 1.0 / chunksCount
        val currentChunkIndex = AtomicInteger(0)

        // Process each chunk sequentially in background thread
        val callback = AddOverlayCallback(this, currentChunkIndex, chunksCount, progressPerChunk)
        // Chunks are processed one at a time over a copy of the list. Each IO job is joined before
        // the next one starts, so only one FFmpeg run is active at a time.
        videoChunks.toList().forEach { videoChunk ->
            job = viewModelScope.launch(Dispatchers.IO) {
                addOverlayToChunkWork(
                    videoChunk,
                    currentFilePath,
                    trimmingVideoStart,
                    isSingleOverlay,
                    flip,
                    settings,
                    callback
                )
            }
            job?.join()
            // Load video after FFmpeg completes
            val currentVideo = Video.getVideoFromFile(File(videoChunk.path))
            videoChunk.video = currentVideo
            val currentIndex = currentChunkIndex.incrementAndGet()
            if (currentVideo == null) {
                updateExportResult(
                    ExportOperation.ADD_OVERLAY,
                    FFMpegOperationResult.FAILURE
                )
                // Ends the loop, so no FFmpeg job starts for the next chunk after the cancel.
                cancel()
                return
            } else if (currentIndex == chunksCount) {
                updateExportResult(
                    ExportOperation.ADD_OVERLAY,
                    FFMpegOperationResult.SUCCESS
                )
            }
        }
    }

    internal suspend fun generateOverlays(
        videoWidth: Int,
        videoHeight: Int,
        trimmingVideoStart: Long,
        tramlineSettings: VideoTramlineSettings,
        overlaySettings: VideoOverlaySettings,
        viewModel: ActivityViewModel,
        onProgress: ((Double) -> Unit)? = null,
    ) {
        progressThrottle.reset()

        // Trim start in whole seconds. For example, 12,500 ms becomes 12, which offsets every
        // overlay timestamp.
        val timeTrim = (trimmingVideoStart / 1000).toInt()
        var tramlineFile: File? = null

        if (tramlineSettings.showTramline) {
            val activityOverlayHelper = ActivityOverlayHelper()
            activityOverlayHelper.calculateScaleFactor(videoWidth, videoHeight, 1.0f, isExport = true)
            // The tramline image is made once and shared by every overlay frame.
            tramlineFile = generateTramlineOverlayImage(
                videoWidth,
                videoHeight,
                tramlineSettings,
                activityOverlayHelper.scale,
                isExport = true,
                1.0f,
                SettingsManager.unitSystem.value
            )
        }

        // Tramline-only path: every chunk overlay points at the same image, and the method returns
        // without rendering per-second frames or reporting progress.
        if (!viewModel.hasActivities() && tramlineSettings.showTramline) {
            // Execution tramline on all chunks
            tramlineFile?.path?.let { imagePath ->
                videoChunks.forEach { videoChunk ->
                    videoChunk.overlays.forEach { overlay ->
                        overlay.path = imagePath
                    }
                }
            }
            return
        }

        var currentOverlayCount = 0
        // Flattened in chunk order, so index i is the second offset from the trim start across all
        // chunks.
        val overlays = videoChunks.flatMap { it.overlays }
        val totalOverlaysCount = overlays.size
        // This local startTime shadows the export start time field.
        val startTime = (viewModel.startTimestamp ?: 0) + timeTrim

        val mapViewModel = MapViewModel(viewModel.startPoint)
        mapViewModel.updateMarkerColor(overlaySettings.rideColor)
        mapViewModel.setRoute(viewModel.route, Color(overlaySettings.pathColor.toColorInt()))

        val startCalculate = Date()

        // Throttle progress updates to avoid heavy recomposition
        var lastUpdateTime = System.currentTimeMillis()
        val minUpdateInterval = 500 // Update progress at most every 500ms
        // A pause before each frame. At 50 ms, 400 frames add at least 20 s.
        val delay = if (isWindows()) 80L else 50L

        overlays.forEachIndexed { i, overlay ->
            val currentJob = this@FFMpegVideoExporter.exportJob
            // Checked before each frame, so a cancel stops generation within one iteration. The
            // return exits generateOverlays entirely.
            if (currentJob?.isActive != true) return
            delay(delay)

            val playerTimestamp = i + timeTrim
            val videoOverlay = generateActivityOverlayImage(
                videoWidth,
                videoHeight,
                playerTimestamp,
                overlaySettings,
                viewModel,
                mapViewModel,
                tramlineFile,
                overlay,
                0
            )

            if (playerTimestamp == startTime) generateActivityOverlayImage(
                videoWidth,
                videoHeight,
                playerTimestamp,
                overlaySettings,
                viewModel,
                mapViewModel,
                tramlineFile,
                overlay,
                0
            )
            // The placeholder is replaced only when the rendered file exists. The counter tracks
            // successful frames, so failed frames keep progress below 1.0.
            if (videoOverlay.path.isNotEmpty() && File(videoOverlay.path).exists()) {
                if (videoOverlay.chunkIndex != -1) {
                    videoChunks[videoOverlay.chunkIndex].overlays[videoOverlay.overlayIndex] = videoOverlay
                }
                currentOverlayCount += 1
            }

            // Progress is successful frames over all frames. For example, 300 of 400 gives 0.75.
            val progress = currentOverlayCount.toDouble()  / totalOverlaysCount
            println("Create overlay progress: $progress")

            // Throttle UI updates - only update if enough time passed or progress is complete
            val currentTime = System.currentTimeMillis()
            // Progress is sent at most every 500 ms, plus once more when it reaches exactly 1.0.
            val shouldUpdate = (currentTime - lastUpdateTime >= minUpdateInterval) || progress == 1.0

            if (shouldUpdate) {
                lastUpdateTime = currentTime
                // Back to Main for UI update - but throttled!
                withContext(Dispatchers.Main) {
                    onProgress?.invoke(progress)
                }
            }
        }
        val generatedTime = Date().time - startCalculate.time
        println("Generated time: ${generatedTime}ms")
    }

    internal suspend fun convertVideo(
        originalVideoPath: String,
        resultVideoPath: String,
        settings: VideoExportSettings,
        flip: Boolean,
        trimmingVideoStart: Long,
        trimmingVideoEnd: Long
    ) {
        val exportJob = exportJob
        if (exportJob?.isActive != true) return

        val callback = ConvertVideoCallback(this)
        val video = Video.getVideoFromFile(File(originalVideoPath))
        // An unreadable source fails the step and cancels the export without starting FFmpeg.
        if (video == null) {
            updateExportResult(ExportOperation.CONVERT_VIDEO, FFMpegOperationResult.FAILURE)
            cancel()
            return
        }

        // The conversion runs on IO and is awaited before this method returns.
        job = viewModelScope.launch(Dispatchers.IO) {
            convertVideoWork(
                video,
                resultVideoPath,
                settings,
                trimmingVideoStart,
                trimmingVideoEnd,
                flip,
                callback
            )
        }
        job?.join()
    }

    internal fun getPlaybackSpeedFile(originalFile: File): File {
        val directory = originalFile.parentFile
        val nameWithoutExtension = originalFile.nameWithoutExtension
        val extension = originalFile.extension

        // The speed-adjusted copy sits beside the original. For example, clip.mp4 becomes
        // clip_speed.mp4 in the same directory.
        val newFileName = "${nameWithoutExtension}_speed.$extension"
        return File(directory, newFileName)
    }

    fun reset() {
        // Only the finished flag and the error are cleared, and the merge paths and progress are
        // kept.
        mergeOperationState = mergeOperationState.copy(
            isFinished = false,
            error = null,
        )
    }

    fun isJobFinished() : Boolean = job?.isCancelled == false

    fun cancel() {
        // Coroutine jobs are cancelled and set to null first, so steps that check exportJob stop.
        // Then the FFmpeg process is killed and overlay bookkeeping is cleared.
        job?.cancel()
        job = null
        exportJob?.cancel()
        exportJob = null
        process?.destroy()
        process = null
        overlayJobs.clear()

        // Cleanup is split between Main for state updates and a separate IO scope. That scope is
        // not tied to viewModelScope.
        viewModelScope.launch(Dispatchers.Main) { cancelMainWork(this@FFMpegVideoExporter) }
        CoroutineScope(Dispatchers.IO).launch { cancelIoWork(this@FFMpegVideoExporter) }
    }
}
