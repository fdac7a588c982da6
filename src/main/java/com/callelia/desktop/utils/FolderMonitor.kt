/*
 * Watches a folder with a WatchService in a background IO coroutine. startMonitoring registers the
 * folder and its direct subfolders, then loops taking ready keys, resolving each event's name
 * against the key's folder and passing it to onEvent. onEvent registers newly created folders,
 * keeps only media files of the chosen type, reads them into Media and calls the listener on the
 * monitoring thread. stopMonitoring closes the service, which ends the loop.
 */
package com.callelia.desktop.utils

import com.callelia.desktop.models.photo.Photo
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.footage.FootageMediaType
import java.io.File
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Watches folderPath and its direct subfolders and reports the files of [mediaType] that are
 * added, changed or deleted: mp4 videos (not "._" or "_thm" files), or jpg/jpeg/png photos.
 */
class FolderMonitor(
    private val folderPath: String,
    private val mediaType: FootageMediaType,
    private val listener: FolderMonitorListener,
) {
    /**
     * Made once per monitor. Once stopMonitoring has closed it, registering fails, so watching
     * again needs a new FolderMonitor.
     */
    private val watchService = FileSystems.getDefault().newWatchService()
    /**
     * Events carry only a name relative to their folder, so each key's folder is kept to rebuild
     * the full path.
     */
    private val watchKeys = mutableMapOf<WatchKey, Path>()
    private var monitoringJob: Job? = null

    fun startMonitoring() {
        monitoringJob?.cancel()
        // Runs on the IO dispatcher because take() blocks the thread.
        monitoringJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                registerAllSubFolders(Paths.get(folderPath))
                while (isActive) {
                    val key = watchService.take()
                    val dir = watchKeys[key]
                    if (dir != null) {
                        key.pollEvents().forEach { event -> onEvent(event.kind(), dir.resolve(event.context() as Path)) }
                    }
                    // Without a reset the key stops queuing events for its folder.
                    key.reset()
                }
            } catch (_: ClosedWatchServiceException) {
                // stopMonitoring closed the service.
            } catch (e: Exception) {
                // Any other error, such as a failed registration, ends the monitoring after
                // printing its message.
                println("Error: ${e.message}")
            }
        }
    }

    private suspend fun onEvent(kind: Any, path: Path) {
        val file = path.toFile()
        if (kind == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(path)) {
            // Registers the new folder and its direct children; files already inside it are not
            // reported, only later events.
            registerAllSubFolders(path)
            return
        }
        // The check uses the name alone, so it also works for deleted files.
        if (!isMediaFile(file)) return
        when (kind) {
            // When reading gives null, nothing is reported.
            StandardWatchEventKinds.ENTRY_CREATE -> readMedia(file)?.let { listener.didAddedMedia(it) }
            StandardWatchEventKinds.ENTRY_MODIFY -> readMedia(file)?.let { listener.didChangedMedia(it) }
            // The file is already gone, so only its name is reported.
            StandardWatchEventKinds.ENTRY_DELETE -> listener.didDeletedFile(file.name)
        }
    }

    private fun isMediaFile(file: File): Boolean {
        // Names starting with ._ are skipped for both media types.
        if (file.name.startsWith("._")) return false
        val extension = file.extension.lowercase()
        return when (mediaType) {
            FootageMediaType.VIDEO -> extension == "mp4" && !file.nameWithoutExtension.endsWith("_thm", ignoreCase = true)
            FootageMediaType.PHOTO -> extension == "jpg" || extension == "jpeg" || extension == "png"
        }
    }

    private suspend fun readMedia(file: File): Media? = when (mediaType) {
        FootageMediaType.VIDEO -> Video.getVideoFromFile(file)?.let(::VideoMedia)
        FootageMediaType.PHOTO -> Photo.getPhotoFromFile(file)?.let(::PhotoMedia)
    }

    private fun registerAllSubFolders(startPath: Path) {
        // Depth 1 covers startPath and its direct children. Deeper folders are registered when
        // their creation is seen.
        Files.walk(startPath, 1).use { paths ->
            paths.filter { Files.isDirectory(it) }.forEach { path ->
                val key = path.register(
                    watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                )
                watchKeys[key] = path
            }
        }
    }

    fun stopMonitoring() {
        monitoringJob?.cancel()
        // Closing the service wakes the blocked take() and cancels every key.
        watchService.close()
        // Keys are invalid once the service is closed.
        watchKeys.clear()
    }
}
