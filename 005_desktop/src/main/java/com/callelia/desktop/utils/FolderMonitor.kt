/*
 * Watches a folder tree on a background IO coroutine and turns file-system events into calls on a
 * VideosManagerListener. startMonitoring first stops any earlier run and opens a fresh
 * WatchService. It then registers the root and its direct subfolders and loops on take(), mapping
 * each WatchKey back to its directory through watchKeys. New folders are registered as they
 * appear, and created or modified .mp4 files, except names ending in _thm, become Video objects.
 * Any deleted entry is reported by name, and stopMonitoring cancels the job and the keys and
 * closes the service, which ends a waiting loop.
 */
package com.callelia.desktop.utils

import com.callelia.desktop.managers.VideosManagerListener
import com.callelia.desktop.models.video.Video
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import kotlin.io.path.extension
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class FolderMonitor(
    private val folderPath: String,
    private val listener: VideosManagerListener?
) {
    private var watchService = FileSystems.getDefault().newWatchService()
    /**
     * Maps each registration key to the directory it watches, so an event's relative file name can
     * be resolved to a full path; filled by registerAllSubFolders and emptied by stopMonitoring.
     */
    private val watchKeys = mutableMapOf<WatchKey, Path>()
    private var monitoringJob: Job? = null

    fun startMonitoring() {
        println("Start video monitoring")
        stopMonitoring()
        // Each run has a service of its own: an earlier run that ends closes only its own.
        watchService = FileSystems.getDefault().newWatchService()
        // The local copy pins this run's service, so the take() loop and the finally block keep
        // using it even after a later start replaces the field.
        val watchService = this.watchService
        monitoringJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                registerAllSubFolders(Paths.get(folderPath))

                while (isActive) {
                    val key = watchService.take() ?: break
                    // Keys missing from the map, for example ones cleared by stopMonitoring, are
                    // skipped.
                    val dir = watchKeys[key] ?: continue
                    key.pollEvents().forEach { event ->
                        val kind = event.kind()
                        val filePath = dir.resolve(event.context() as Path)
                        println("Event: $kind, File: $filePath")
                        when (kind) {
                            StandardWatchEventKinds.ENTRY_CREATE -> {
                                if (Files.isDirectory(filePath)) {
                                    // A new folder is registered together with its direct
                                    // subfolders, so files created in it later raise events.
                                    registerAllSubFolders(filePath)
                                } else {
                                    // Only .mp4 files count, matched case-insensitively, and names
                                    // such as clip_THM.mp4 are left out; a null Video means no
                                    // callback.
                                    if (filePath.extension.lowercase() == "mp4" && !filePath.nameWithoutExtension.endsWith("_thm", ignoreCase = true)) {
                                        Video.getVideoFromFile(filePath.toFile())?.let { listener?.didAddedVideo(it) }
                                    }
                                }
                            }
                            StandardWatchEventKinds.ENTRY_MODIFY -> {
                                if (filePath.extension.lowercase() == "mp4" && !filePath.nameWithoutExtension.endsWith("_thm", ignoreCase = true)) {
                                    Video.getVideoFromFile(filePath.toFile())?.let { listener?.didChangedVideo(it) }
                                }
                            }
                            StandardWatchEventKinds.ENTRY_DELETE -> {
                                // Deletes are reported by file name alone, for any kind of entry,
                                // with no extension check.
                                listener?.didDeletedVideo(filePath.name)
                            }
                        }
                    }
                    // Resetting returns the key to the ready state; without it this directory
                    // would raise no further events.
                    key.reset()
                }
            } catch (e: Exception) {
                // A closed service makes take() throw, which lands here and ends the loop.
                println("Error: ${e.message}")
            } finally {
                watchService.close()
            }
        }
    }

    private fun registerAllSubFolders(startPath: Path) {
        // Depth 1 covers startPath itself and its immediate child folders only, and the keys are
        // made on the current watchService field.
        Files.walk(startPath, 1).filter { Files.isDirectory(it) }.forEach { path ->
            val key = path.register(
                watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY
            )
            watchKeys[key] = path
        }
    }

    fun stopMonitoring() {
        monitoringJob?.cancel()
        watchKeys.keys.forEach { it.cancel() }
        watchKeys.clear()
        // Closing the service wakes a take() that waits for events; a later start opens a new one.
        watchService.close()
    }
}
