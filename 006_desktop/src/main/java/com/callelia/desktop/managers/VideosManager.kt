/*
 * Scans a folder for mp4 videos on an IO coroutine, builds a Video for each with at most eight
 * built at once, and sends the collected list to the listener on the Main dispatcher, with a start
 * callback before and an end callback after. A FolderMonitor forwards add, change and delete
 * events to the same listener. Starting a new fetch cancels the one still running.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.models.video.Video
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.FolderMonitor
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class VideosManager(private var folder: File, listener: VideosManagerListener?) {

  private var folderMonitor: FolderMonitor? = null
  private var listener: VideosManagerListener? = listener

  private var fetchVideoJob: Job? = null

  fun onDestroy() {
    listener = null
    fetchVideoJob?.cancel()
    stopMonitoring()
  }

  /**
   * Monitoring is stopped here and not restarted, so startMonitoring must be called again, with
   * its own path, to watch the new folder.
   */
  fun changePath(path: String) {
    stopMonitoring()
    folder = File(path)
    fetchVideos()
  }

  /**
   * Accepts only a case-insensitive mp4 extension, rejecting names starting with "._" or whose
   * base name ends in "_thm" in any case: "Clip.MP4" passes, "clip_THM.mp4" does not.
   */
  private fun isValidVideoFile(file: File) = file.name.let { filename ->
    val extension = file.extension.lowercase()
    listOf("mp4").any {
      extension == it && !filename.startsWith("._") && !file.nameWithoutExtension.endsWith(
        "_thm",
        ignoreCase = true
      )
    }
  }

  fun fetchVideos() {
    println("Fetching videos and photos $folder")
    listener?.didStartFetchVideos()

    fetchVideoJob?.cancel()

    fetchVideoJob = CoroutineScope(Dispatchers.IO).launch {
      val videoList = mutableListOf<Video>()
      // At most 8 files are processed at the same time
      val limitParallelism = Semaphore(8)
      var start = System.currentTimeMillis()
      val videoFiles =
          FileUtils.getFilesInDirectory(folder).filter { isValidVideoFile(it) }.sorted().reversed()

      println("Get Videos: ${videoFiles.size}")
      // Iterate over each file in the directory
      supervisorScope {
        videoFiles.forEach { file ->
          launch {
            limitParallelism.withPermit {
              val video = Video(file)
              // Coroutines on Dispatchers.IO can run on different threads, so adds to the shared
              // list are synchronized.
              synchronized(videoList) { videoList.add(video) }
            }
          }
        }
      }

      var end = System.currentTimeMillis()
      val executionTimeSeconds = (end - start) / 1000.0
      println("Fetch Execution time: $executionTimeSeconds seconds")

      withContext(Dispatchers.Main) {
        listener?.didEndFetchVideos(videoList)
      }

    }

  }

  fun startMonitoring(folderPath: String) {
    println("Start video monitoring")
    stopMonitoring()
    // Fetch callbacks are ignored; the others read the listener field when each event arrives, so
    // after onDestroy clears it they are dropped.
    folderMonitor = FolderMonitor(folderPath, object : VideosManagerListener {

      override fun didStartFetchVideos() {

      }

      override fun didEndFetchVideos(videos: List<Video>) {
      }

      override fun didDeletedVideo(name: String) {
        listener?.didDeletedVideo(name)
      }

      override fun didAddedVideo(video: Video) {
        listener?.didAddedVideo(video)
      }

      override fun didChangedVideo(video: Video) {
        listener?.didChangedVideo(video)
      }

    })
    folderMonitor?.startMonitoring()
  }

  private fun stopMonitoring() {
    println("Stop video monitoring")
    folderMonitor?.stopMonitoring()
    folderMonitor = null
  }

}
