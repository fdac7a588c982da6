package com.callelia.desktop.ui.screens.footage

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.PhotosManager
import com.callelia.desktop.managers.PhotosManagerListener
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.managers.VideosManager
import com.callelia.desktop.managers.VideosManagerListener
import com.callelia.desktop.models.photo.Photo
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.utils.DevicePathMatcher
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.compose.CopyFileState
import com.callelia.desktop.utils.extensions.openFolder
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Footage list screen state for one footage type, with single and bulk delete, copy, and
 * multi-select. SAVED_VIDEOS follows the export folder; other types use the device path they were
 * given.
 */
class FootageViewModel(
    router: TreeRouter,
    videosPath: String,
    val footageType: FootageType,
    videosManager: VideosManager? = null,
) : VideosManagerListener, PhotosManagerListener {
    /**
     * Index into the current filtered list of the pending single delete; -1 means none is pending.
     */
    private var deleteIndex = -1
    private var videosPath: String = videosPath

    private val videosManager: VideosManager

    private val photosManager: PhotosManager

    val incidentsForReview: StateFlow<Int>

    private val _footageState = MutableStateFlow(FootageState())
    val footageState = _footageState.asStateFlow()

    private val _deleteName = MutableStateFlow<String?>(null)
    val deleteName = _deleteName.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage.asStateFlow()

    private val _corruptClipName = MutableStateFlow<String?>(null)
    val corruptClipName = _corruptClipName.asStateFlow()

    fun dismissCorruptClipDialog() {
        _corruptClipName.value = null
    }

    private val _copyFileState = MutableStateFlow(CopyFileState())
    val copyFileState = _copyFileState.asStateFlow()

    /** Path of the most recently opened video. */
    val lastOpenedVideoPath: StateFlow<String?>

    // Multi-select / bulk state.
    private val _isSelectionMode = MutableStateFlow(false)
    val isSelectionMode: StateFlow<Boolean> = _isSelectionMode.asStateFlow()

    private val _selectedFilePaths = MutableStateFlow<Set<String>>(emptySet())
    val selectedFilePaths: StateFlow<Set<String>> = _selectedFilePaths.asStateFlow()

    // Bulk delete confirmation dialog. Non-null = show with this count.
    private val _bulkDeleteCount = MutableStateFlow<Int?>(null)
    val bulkDeleteCount: StateFlow<Int?> = _bulkDeleteCount.asStateFlow()

    val bulkSaveProgress: StateFlow<BulkSaveProgress>
    val bulkSavedCount: StateFlow<Int>

    private var selectionAnchorPath: String? = null

    private var originalVideos = mutableListOf<Video>()
    private var originalPhotos = mutableListOf<Photo>()
    private val mediaListLock = Any()

    /**
     * CONFLATED keeps at most one pending request, so a burst of filter/sort requests collapses
     * into one pass.
     */
    private val filterAndSortTrigger = Channel<Unit>(Channel.CONFLATED)

    private val reviewedFilePaths = mutableSetOf<String>()

    private val viewModelScope: CoroutineScope

    val isStravaLoggedIn: StateFlow<Boolean>
    val isFootageTopScreen: StateFlow<Boolean>

    val reviewingIncidents: StateFlow<Boolean>

    private fun didChangeExportFolder() {
        viewModelScope.launch {
            // This collect runs for as long as viewModelScope lives, so every later export-folder
            // change moves saved footage to the new folder.
            SettingsManager.exportFolder.collect { exportFolder ->
                if (footageType == FootageType.SAVED_VIDEOS) {
                    changeDevicePath(exportFolder)
                }
            }
        }
    }

    /**
     * Saved videos belong to no device, so they have no key.
     */
    private fun deviceKey(): String? =
        if (footageType == FootageType.SAVED_VIDEOS) null else DevicePathMatcher.normalizeMount(videosPath)

    fun reload() {
        // Force a fresh scan from disk. Reviewed state is dropped because the
        // files on disk may have changed since they were reviewed.
        reviewedFilePaths.clear()
        videosManager.fetchVideos()
    }

    /**
     * The path is stored before anything else so that code reading videosPath afterwards,
     * including deviceKey, sees the new location.
     */
    fun changeDevicePath(path: String) {
        videosPath = path

        // Cached items are re-pointed to the same file name under the new folder before
        // re-filtering, so the visible list matches the new path before the managers rescan it.
        synchronized(mediaListLock) {
            originalVideos.forEach { video ->
                val newPath = File(path).resolve(video.name).path
                video.filePath = newPath
            }
            originalPhotos.forEach { photo ->
                val newPath = File(path).resolve(photo.name).path
                photo.filePath = newPath
            }
        }
        filterAndSort()

        videosManager.changePath(path)
        photosManager.changePath(path)
        // Monitoring watches the DCIM folder under the new path, not the path itself.
        val videoFolder = File(videosPath).resolve("DCIM")
        videosManager.startMonitoring(videoFolder.path)
        photosManager.startMonitoring(videoFolder.path)
    }

    fun onDestroy() {
        videosManager.onDestroy()
        photosManager.onDestroy()
        // Closing the trigger stops any further filter/sort requests once the screen is gone.
        filterAndSortTrigger.close()
    }

    fun onVisibleVideosChanged(paths: Set<String>) {
        videosManager.setPriorityPaths(paths)
    }

    fun onShowInFolderVideoClicked(index: Int) {
        // The index refers to the filtered and sorted list on screen, not to the full list.
        val video = _footageState.value.videos[index]
        openFolder(video.filePath)
    }

    fun onShowInFolderPhotoClicked(index: Int) {
        val photo = _footageState.value.photos[index]
        openFolder(photo.filePath)
    }

    fun onCopyVideoClicked(index: Int) {
        val destinationFolder = SettingsManager.settings.exportLocation
        val video = _footageState.value.videos[index]
        val filePath = video.filePath
        val fileName = video.name
        // The destination is built with a '/' separator, e.g. "/exports" plus "clip.mp4" gives
        // "/exports/clip.mp4".
        val destination = "$destinationFolder/$fileName"
        _copyFileState.value.startCopy(filePath, destination)
    }

    fun onDetailVideoClicked(index: Int) {
        // Corrupt clips can't be played; show the corrupt-clip dialog instead.
        val video = _footageState.value.videos[index]
        if (video.isCorrupt) {
            _corruptClipName.value = video.name
            return
        }
        openVideo(video)
    }

    fun onDetailPhotoClicked(index: Int) {
        val photo = _footageState.value.photos[index]
        openPhoto(photo)
    }

    fun onCancelVideoCopy() {
        _copyFileState.value.cancelCopy()
    }

    fun onOpenCopiedVideo() {
        val destination = _copyFileState.value.state.destination
        openFolder(destination)
    }

    fun onCloseCopiedVideo() {
        _copyFileState.value.reset()
    }

    fun onConfirmDelete() {
        // Which list is deleted from depends on the media type shown when the user confirms.
        if (_footageState.value.mediaType == FootageMediaType.VIDEO) {
            onConfirmDeleteVideo()
        } else {
            onConfirmDeletePhoto()
        }
    }

    fun onDeleteVideoClicked(index: Int) {
        deleteIndex = index
        if (SettingsManager.settings.askToDelete) {
            _deleteName.value = _footageState.value.videos[index].name
        } else {
            onConfirmDeleteVideo()
        }
    }

    fun onDeletePhotoClicked(index: Int) {
        deleteIndex = index
        if (SettingsManager.settings.askToDelete) {
            _deleteName.value = _footageState.value.photos[index].name
        } else {
            onConfirmDeletePhoto()
        }
    }

    private fun onConfirmDeleteVideo() {
        _deleteName.value = null
        // The index is cleared only after the file is deleted; if deletion throws, only the error
        // message is set.
        if (deleteIndex != -1) {
            val filePath = _footageState.value.videos[deleteIndex].filePath
            try {
                FileUtils.deleteFile(filePath)
                // Update in-memory state right away.
                removeVideoFromState(filePath)
                deleteIndex = -1
            } catch (ex: IOException) {
                _errorMessage.value = ex.message
            }
        }
    }

    private fun onConfirmDeletePhoto() {
        _deleteName.value = null
        if (deleteIndex != -1) {
            val filePath = _footageState.value.photos[deleteIndex].filePath
            try {
                FileUtils.deleteFile(filePath)
                // The photo is removed from the full list under the lock. The returned index only
                // tells whether the photo was present there.
                val wasRemoved = synchronized(mediaListLock) {
                    val index = originalPhotos.indexOfFirst { it.filePath == filePath }
                    if (index != -1) {
                        originalPhotos.removeAll { it.filePath == filePath }
                    }
                    index
                }
                // The visible list is changed only if the full list held the photo.
                if (wasRemoved != -1) {
                    val photos = _footageState.value.photos.toMutableList()
                    photos.removeAll { it.filePath == filePath }
                    _footageState.value = _footageState.value.copy(photos = photos)
                }
                deleteIndex = -1
            } catch (ex: IOException) {
                _errorMessage.value = ex.message
            }
        }
    }

    fun onCancelDelete() {
        _deleteName.value = null
        deleteIndex = -1
    }

    // MARK: - Multi-select / bulk actions

    /** Toggle between normal browsing and selection mode. */
    fun toggleSelectionMode() {
        val next = !_isSelectionMode.value
        if (next) {
            _isSelectionMode.value = true
            AnalyticsManager.trackEvent(
                AnalyticEvent.FOOTAGE_SELECTION_MODE_ENABLED,
                hashMapOf(
                    "footageType" to footageType.name,
                    "mediaType" to _footageState.value.mediaType.name,
                ),
            )
        } else {
            exitSelectionMode()
        }
    }

    /** Toggle one item in/out of the selection. */
    fun toggleItemSelected(filePath: String) {
        val current = _selectedFilePaths.value
        _selectedFilePaths.value = if (current.contains(filePath)) current - filePath else current + filePath
        // The anchor moves even when the item is deselected, so the next range select starts from
        // this item.
        selectionAnchorPath = filePath
    }

    /** Range select: select every visible item between the last anchor and [filePath],
     *  inclusive. Falls back to a single toggle when the anchor or [filePath] isn't visible. */
    fun selectRangeTo(filePath: String) {
        // Example: visible [a, b, c, d], anchor d, click b. This adds b, c and d to the existing
        // selection. The anchor stays at d, so later range selects still pivot on d.
        val visiblePaths = visibleFilePaths()
        val anchor = selectionAnchorPath
        val start = if (anchor != null) visiblePaths.indexOf(anchor) else -1
        val end = visiblePaths.indexOf(filePath)
        if (start == -1 || end == -1) {
            toggleItemSelected(filePath)
            return
        }
        val from = minOf(start, end)
        val to = maxOf(start, end)
        _selectedFilePaths.value = _selectedFilePaths.value + visiblePaths.slice(from..to)
    }

    /** Select every currently visible item. */
    fun selectAllVisible() {
        // This replaces the selection rather than adding to it, and keeps the anchor.
        _selectedFilePaths.value = visibleFilePaths().toSet()
    }

    /** Clear the current selection without leaving selection mode. */
    fun clearSelection() {
        _selectedFilePaths.value = emptySet()
        selectionAnchorPath = null
    }

    /**
     * Only the list for the current media type counts as visible, so a range or select-all never
     * mixes videos and photos.
     */
    private fun visibleFilePaths(): List<String> = if (_footageState.value.mediaType == FootageMediaType.VIDEO)
        _footageState.value.videos.map { it.filePath }
    else _footageState.value.photos.map { it.filePath }

    private fun exitSelectionMode() {
        _isSelectionMode.value = false
        _selectedFilePaths.value = emptySet()
        selectionAnchorPath = null
    }

    private fun selectedVideos(): List<Video> {
        val selected = _selectedFilePaths.value
        // Selected paths that are filtered out of view are ignored, and the result keeps the
        // on-screen order.
        return _footageState.value.videos.filter { it.filePath in selected }
    }

    private fun selectedPhotos(): List<Photo> {
        val selected = _selectedFilePaths.value
        return _footageState.value.photos.filter { it.filePath in selected }
    }

    /** Entry point for the bulk Delete button:
     *  askToDelete on → show dialog;
     *  askToDelete off → delete immediately. */
    fun onBulkDeleteClicked() {
        // The count covers only selected items that are visible for the current media type; with
        // none, nothing happens.
        val count = if (_footageState.value.mediaType == FootageMediaType.VIDEO) selectedVideos().size else selectedPhotos().size
        if (count == 0) return

        if (SettingsManager.settings.askToDelete) {
            _bulkDeleteCount.value = count // show dialog
        } else {
            onConfirmBulkDelete() // delete immediately
        }
    }
}
