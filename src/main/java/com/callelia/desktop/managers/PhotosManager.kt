/*
 * Loads photos from a folder in the background and reports progress to a listener, and can also
 * watch a folder for photo changes. fetchPhotos cancels any running fetch, decodes matching files
 * up to eight at a time, and reports each photo as it loads. When all are done it stores the list
 * in originalPhotos and reports the end on the Main dispatcher. startMonitoring forwards
 * FolderMonitor photo events to the same listener, and onDestroy clears the listener before
 * stopping both.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.models.photo.Photo
import com.callelia.desktop.ui.screens.footage.FootageMediaType
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.FolderMonitor
import com.callelia.desktop.utils.FolderMonitorListener
import com.callelia.desktop.utils.Media
import com.callelia.desktop.utils.PhotoMedia
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class PhotosManager(
    folder: File,
    private var listener: PhotosManagerListener?
) {
    /** The photos of the last fetch. */
    var originalPhotos: MutableList<Photo> = mutableListOf()
        private set
    /**
     * Handle of the running fetch; cancelling it stops a superseded fetch before it can publish
     * results.
     */
    private var fetchPhotoJob: Job? = null
    private var folderMonitor: FolderMonitor? = null
    private var folder = folder

    fun onDestroy() {
        listener = null
        fetchPhotoJob?.cancel()
        stopMonitoring()
    }

    /**
     * Monitoring is stopped but not restarted here, so callers must call startMonitoring again for
     * the new path.
     */
    fun changePath(path: String) {
        stopMonitoring()
        folder = File(path)
        fetchPhotos()
    }


    private fun isValidPhotoFile(file: File): Boolean {
        val name = file.name
        val extension = file.extension.lowercase()
        // The extension check ignores case, so "IMG.JPG" passes, while "._IMG.jpg" is rejected by
        // the prefix check.
        return (extension == "jpg" || extension == "jpeg" || extension == "png") &&
                !name.startsWith("._") // Exclude files starting with "._"
    }

    fun fetchPhotos() {
        println("Fetching photos from $folder")
        listener?.didStartFetchPhotos()
        fetchPhotoJob?.cancel()
        // Each fetch runs in a new scope not tied to this manager, so fetchPhotoJob is its only
        // cancellation handle.
        fetchPhotoJob = CoroutineScope(Dispatchers.IO).launch {
            val results = mutableListOf<Photo>()

            // Limit concurrency to 8 parallel tasks
            val semaphore = Semaphore(8)
            val start = System.currentTimeMillis()

            // Fetch photo files, sorted by path in descending order
            val files = FileUtils.getFilesInDirectory(folder)
                .filter { isValidPhotoFile(it) }
                .sorted()
                .reversed()

            println("Found photos: ${files.size}")


            // A supervisor scope keeps one failing decode from cancelling its siblings.
            supervisorScope {
                files.map { photoFile ->
                    async {
                        semaphore.withPermit {
                            try {
                                // Process and create a Photo object
                                val photo = Photo.getPhotoFromFile(photoFile)
                                println("Loaded Photo: ${photoFile.name}")
                                if (photo != null) {
                                    // Up to eight coroutines add at once on IO threads, so the
                                    // list needs a lock, and its order follows completion rather
                                    // than the sorted file order.
                                    synchronized(results) {
                                        results.add(photo)
                                    }
                                    // This callback runs on an IO thread, unlike
                                    // didEndFetchPhotos.
                                    listener?.didAddedPhoto(photo)
                                }
                            } catch (e: Exception) {
                                println("Error processing photo: ${photoFile.name}, ${e.message}")
                            }
                        }
                    }
                }.awaitAll()
            }
            val end = System.currentTimeMillis()
            val executionTime = (end - start) / 1000.0
            println("Fetch execution time: $executionTime seconds")


            // This is reached only after every task finishes, so a cancelled fetch leaves the
            // previous list in place.
            originalPhotos = results.toMutableList()
            // Publish results back on the Main dispatcher
            withContext(Dispatchers.Main) {
                // The listener receives the working list, while originalPhotos holds a separate
                // copy.
                this@PhotosManager.listener?.didEndFetchPhotos(results)
            }
        }
    }

    fun startMonitoring(folderPath: String) {
        println("Start photo monitoring")
        stopMonitoring()
        // The listener is read when each event arrives, so events after onDestroy are dropped.
        folderMonitor = FolderMonitor(folderPath, FootageMediaType.PHOTO, object : FolderMonitorListener {
            override fun didDeletedFile(name: String) {
                listener?.didDeletedPhoto(name)
            }

            override fun didAddedMedia(media: Media) {
                if (media is PhotoMedia) {
                    this@PhotosManager.listener?.didAddedPhoto(media.photo)
                }
            }

            override fun didChangedMedia(media: Media) {
                if (media is PhotoMedia) {
                    this@PhotosManager.listener?.didChangedPhoto(media.photo)
                }
            }

        })
        folderMonitor?.startMonitoring()
    }

    /**
     * With no monitor this only logs and clears the field.
     */
    private fun stopMonitoring() {
        println("Stop photo monitoring")
        folderMonitor?.stopMonitoring()
        folderMonitor = null
    }
}
