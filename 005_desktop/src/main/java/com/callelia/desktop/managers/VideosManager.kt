/*
 * Scans a folder for MP4 videos, reports them to a listener, and can watch the folder for later
 * changes. fetchVideos runs on an IO coroutine. It filters and orders the files, then builds
 * videos with at most eight in flight. Each video it builds is reported at once, and the full list
 * goes out on the Main dispatcher at the end. onDestroy clears the shared listener and cancels the
 * job, so later callbacks go nowhere.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.controls.loadFFMpegAsFile
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.FolderMonitor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class VideosManager(
    private var folder: File,
    private var listener: VideosManagerListener?
) {

    /**
     * Kept so a new fetch or onDestroy can cancel the running scan.
     */
    private var fetchVideoJob: Job? = null
    private var folderMonitor: FolderMonitor? = null
    fun onDestroy() {
        listener = null
        fetchVideoJob?.cancel()
        stopMonitoring()
    }

    /**
     * Monitoring is not restarted here, so startMonitoring must be called again for the new
     * folder.
     */
    fun changePath(path: String) {
        stopMonitoring()
        folder = File(path)
        fetchVideos()
    }

    fun fetchVideos() {
        println("Fetching videos $folder")
        listener?.didStartFetchVideos()
        fetchVideoJob?.cancel()
        fetchVideoJob = CoroutineScope(Dispatchers.IO).launch {
            val results = mutableListOf<Video>()
            val semaphore = Semaphore(8)
            val start = System.currentTimeMillis()

                // Keeps .mp4 files in any letter case, drops names ending in _thm, and orders
                // paths descending, so b.mp4 precedes a.mp4.
                val files = FileUtils.getFilesInDirectory(folder)
                    .filter { it.extension.lowercase() == "mp4" && !it.nameWithoutExtension.endsWith("_thm", ignoreCase = true) }
                    .sorted()
                    .reversed()

            println("Get Videos: ${files.size}")
                supervisorScope {
                    files.map { videoFile ->
                        async {
                            // Results fill in completion order, not the sorted order above.
                            semaphore.withPermit {
                                try {
                                    val video = Video.getVideoFromFile(videoFile)
                                    println("Get Video: ${videoFile.name}")
                                    if (video != null) {
                                        loadFFMpegAsFile(video)
                                        // Several IO coroutines append to this one list.
                                        synchronized(results) {
                                            results.add(video)
                                        }
                                        // Runs on an IO thread, unlike didEndFetchVideos.
                                        listener?.didAddedVideo(video)
                                        println("Add Video: ${videoFile.name}")
                                    }
                                } catch (e: Exception) {
                                    println("Error processing video: ${videoFile.name}, ${e.message}")
                                }
                            }
                        }
                    }.awaitAll()
                }

                val end = System.currentTimeMillis()
                val executionTimeSeconds = (end - start) / 1000.0 // in seconds
                println("Fetch Execution time: $executionTimeSeconds seconds")

                withContext(Dispatchers.Main) {
                    listener?.didEndFetchVideos(results)
                }

        }
    }

    fun startMonitoring(folderPath: String) {
        println("Start video monitoring")
        stopMonitoring()
        // Only delete, add and change events reach the outer listener.
        folderMonitor = FolderMonitor(folderPath,object : VideosManagerListener {
            override fun didStartFetchVideos() {}
            override fun didEndFetchVideos(videos: List<Video>) {}
            override fun didDeletedVideo(name: String) { listener?.didDeletedVideo(name) }
            override fun didAddedVideo(video: Video) { listener?.didAddedVideo(video) }
            override fun didChangedVideo(video: Video) {  listener?.didChangedVideo(video) }
        })
        folderMonitor?.startMonitoring()
    }

    private fun stopMonitoring() {
        println("Stop video monitoring")
        folderMonitor?.stopMonitoring()
        folderMonitor = null
    }

}
