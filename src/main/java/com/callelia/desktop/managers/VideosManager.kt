package com.callelia.desktop.managers

import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.footage.FootageMediaType
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.FolderMonitor
import com.callelia.desktop.utils.FolderMonitorListener
import com.callelia.desktop.utils.Media
import com.callelia.desktop.utils.VideoMedia
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Milliseconds per second. */
const val MS_TO_S: Double = 1000.0

/** Per-file timeout in milliseconds (30 seconds). */
const val PER_FILE_TIMEOUT_MS: Long = 30_000L

/** Number of enrichment workers. */
const val ENRICH_WORKERS: Int = 8

/**
 * Manages video file operations including fetching, monitoring, and processing
 */
class VideosManager(
    private var folder: File,
    internal var listener: VideosManagerListener?,
    private var deviceKey: String? = null
) {
    
    companion object {
        /**
         * The incident clips already viewed (reviewed), newest first, from the videos keyed by
         * file path.
         */
        fun computeRecentlyViewedVideos(byFile: Map<String, Video>): List<Video> =
            byFile.values
                .filter { it.isLockedFile && it.metadata.isReviewed == true }
                .sortedByDescending { it.metadata.lastFrameInMillis }
    }

    private val videosLock = Any()
    var originalVideos: MutableList<Video> = mutableListOf()
    private var folderMonitor: FolderMonitor? = null
    private var fetchVideoJob: Job? = null

    /**
     * Paths of videos that are currently visible on screen.
     * Workers prioritise files matching these paths.
     */
    @Volatile
    private var priorityPaths: Set<String> = emptySet()

    // Guards the pending-work list used for priority picking
    private val pendingLock = Any()

    fun setPriorityPaths(paths: Set<String>) {
        priorityPaths = paths
    }

    /**
     * The listener is cleared first so workers still finishing have no one to call.
     */
    fun onDestroy() {
        listener = null
        fetchVideoJob?.cancel()
        stopMonitoring()
    }

    fun updateListener(listener: VideosManagerListener?) {
        this.listener = listener
    }

    fun changePath(path: String) {
        // Monitoring stays off after a path change until startMonitoring is called again.
        stopMonitoring()
        folder = File(path)
        fetchVideos()
    }

    private fun isValidVideoFile(file: File): Boolean {
        val name = file.name
        val extension = file.extension.lowercase()
        val nameWithoutExtension = file.nameWithoutExtension

        // Only .mp4 files in any case are kept. Names starting with "._" and names like
        // "clip_THM.mp4" are skipped.
        return extension == "mp4" && !name.startsWith("._") && !nameWithoutExtension.endsWith("_thm", ignoreCase = true)
    }

    fun isFetching(): Boolean = fetchVideoJob?.isActive == true

    /**
     * Fetch videos from the folder.
     *
     * Two phases:
     * 1. Fast listing — create lightweight stubs from file metadata and send
     *    the full list to the UI immediately.
     * 2. Full processing — a pool of coroutines loads each video and updates
     *    its stub as the result arrives, sending individual change callbacks.
     */
    fun fetchVideos() {
        println("Fetching videos and photos $folder")
        listener?.didStartFetchVideos()
        // The earlier fetch is cancelled so its workers stop taking files before a new list
        // replaces originalVideos.
        fetchVideoJob?.cancel()
        fetchVideoJob = null

        fetchVideoJob = CoroutineScope(Dispatchers.IO).launch {
            val incidentsForReview = AtomicInteger(0)
            // The IO queue and progress are keyed by deviceKey, or by the folder path when there
            // is none.
            val ioDevicePath = deviceKey ?: folder.absolutePath
            DeviceIOManager.resetDevice(ioDevicePath)
            val start = System.currentTimeMillis()

            // ── Phase 1: Fast directory listing ────────────────────────────
            // Creates lightweight stubs and sends them to the UI immediately.
            val files = FileUtils.getFilesInDirectory(folder)
                .filter { isValidVideoFile(it) }
                .sorted()
                .reversed()

            println("Get Videos: ${files.size}")

            // files is in descending path order, since File compares by path, so stubs reach the
            // UI in that order.
            val stubs = files.map { Video.stubFromFile(it) }
            synchronized(videosLock) {
                // The listing does not suspend, so a fetch cancelled meanwhile stops here, under the
                // lock, before its stubs can replace a newer fetch's list.
                ensureActive()
                originalVideos = stubs.toMutableList()
            }

            withContext(Dispatchers.Main) {
                listener?.didLoadVideoList(stubs)
            }

            // ── Phase 2: Full processing ──────────────────────────────────
            // A fixed pool of at most 8 workers takes files from a shared
            // pending list, which caps concurrent file handles.
            DeviceIOManager.resetProgress(ioDevicePath, files.size)

            // Build a mutable pending list so we can pick visible-first
            val pending = files.toMutableList()

            supervisorScope {
                // One worker per file up to 8. An empty folder launches none, so the scope returns
                // at once and didEndFetchVideos still fires with an empty list.
                repeat(minOf(ENRICH_WORKERS, files.size)) {
                    launch {
                        while (isActive) {
                            val file = synchronized(pendingLock) {
                                if (pending.isEmpty()) {
                                    null
                                } else {
                                    // Read once per pick, so a new set from setPriorityPaths
                                    // applies from the next file taken. With no visible match,
                                    // index 0 is taken, which is the highest path left.
                                    val visible = priorityPaths
                                    val idx = if (visible.isNotEmpty()) {
                                        val visibleIdx = pending.indexOfFirst { visible.contains(it.path) }
                                        if (visibleIdx >= 0) visibleIdx else 0
                                    } else 0
                                    pending.removeAt(idx)
                                }
                            } ?: break
                            try {
                                // Timeout covers both the IO queue wait and the read
                                val video = withTimeoutOrNull(PER_FILE_TIMEOUT_MS) {
                                    DeviceIOManager.withIO(ioDevicePath, IOPriority.NORMAL) {
                                        Video.getVideoFromFile(file)
                                    }
                                } ?: Video.stubFromFile(file, true)
                                synchronized(videosLock) {
                                    // Matched by filePath against the phase-1 stubs. A path with
                                    // no stub is appended instead.
                                    val idx = originalVideos.indexOfFirst { it.filePath == video.filePath }
                                    if (idx >= 0) originalVideos[idx] = video
                                    else originalVideos.add(video)
                                }
                                // Called from the IO worker, not switched to Main as
                                // didLoadVideoList is.
                                listener?.didChangedVideo(video)
                                // A null isReviewed is not counted.
                                if (video.metadata.isReviewed == false) {
                                    incidentsForReview.incrementAndGet()
                                }
                            } catch (exception: Exception) {
                                println("Error processing video: ${file.name}, ${exception.message}")
                            } finally {
                                // Counts every file taken from pending, including failures and
                                // timeouts, so the completed count can reach the total given to
                                // resetProgress.
                                DeviceIOManager.incrementCompleted(ioDevicePath)
                            }
                        }
                    }
                }
            }

            // The review count is stored only when a deviceKey exists.
            deviceKey?.let { IncidentsReviewStore.setCount(it, incidentsForReview.get()) }
            val end = System.currentTimeMillis()
            val executionTimeSeconds = (end - start) / MS_TO_S
            println("Fetch Execution time: $executionTimeSeconds seconds")
            // Copied under the lock so the listener gets a list that later edits do not change.
            val finalList = synchronized(videosLock) { originalVideos.toList() }
            withContext(Dispatchers.Main) {
                listener?.didEndFetchVideos(finalList, incidentsForReview.get())
            }
        }
    }

    /**
     * Start monitoring folder for changes
     */
    fun startMonitoring(folderPath: String) {
        println("Start video monitoring")
        // Stops any earlier monitor so only one watches the folder.
        stopMonitoring()
        
        folderMonitor = FolderMonitor(folderPath, FootageMediaType.VIDEO, object : FolderMonitorListener {
            override fun didDeletedFile(name: String) {
                listener?.didDeletedVideo(name)
            }
            
            override fun didAddedMedia(media: Media) {
                if (media is VideoMedia) {
                    listener?.didAddedVideo(media.video)
                }
            }
            
            override fun didChangedMedia(media: Media) {
                if (media is VideoMedia) {
                    listener?.didChangedVideo(media.video)
                }
            }
        })
        
        folderMonitor?.startMonitoring()
    }

    /**
     * Stop folder monitoring
     */
    private fun stopMonitoring() {
        println("Stop video monitoring")
        folderMonitor?.stopMonitoring()
        folderMonitor = null
    }
}
