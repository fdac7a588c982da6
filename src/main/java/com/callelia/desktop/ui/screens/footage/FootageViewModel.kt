package com.callelia.desktop.ui.screens.footage

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.router as mainRouter
import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticScreen
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.AnalyticsProfile
import com.callelia.desktop.managers.IncidentsReviewStore
import com.callelia.desktop.managers.PhotosManager
import com.callelia.desktop.managers.PhotosManagerListener
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.managers.VideosManager
import com.callelia.desktop.managers.VideosManagerListener
import com.callelia.desktop.models.photo.Photo
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.Screen
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.ui.screens.photos.PhotosViewerScreen
import com.callelia.desktop.ui.screens.photos.PhotosViewerViewModel
import com.callelia.desktop.ui.screens.video_player.VideoPlayerScreen
import com.callelia.desktop.ui.screens.video_player.VideoPlayerViewModel
import com.callelia.desktop.utils.DevicePathMatcher
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.compose.CopyFileState
import com.callelia.desktop.utils.extensions.openFolder
import com.alphicc.brick.Component
import com.alphicc.brick.DataContainer
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class FootageViewModel(
    private val router: TreeRouter,
    private var videosPath: String,
    val footageType: FootageType,
    externalVideosManager: VideosManager? = null
) : VideosManagerListener, PhotosManagerListener {

    companion object {
        private const val VIDEO_SCREEN_KEY = "Video"
        private const val LAST_OPENED_FADE_MS = 8000L
    }

    internal val _incidentsForReview = MutableStateFlow(0)
    val incidentsForReview: StateFlow<Int> = _incidentsForReview

    private val _reviewingIncidents = MutableStateFlow(false)
    val reviewingIncidents: StateFlow<Boolean> = _reviewingIncidents

    internal val _footageState = MutableStateFlow(FootageState())
    val footageState: StateFlow<FootageState> = _footageState
    private val _deleteName = MutableStateFlow<String?>(null)
    val deleteName: StateFlow<String?> = _deleteName
    internal val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage
    private val _corruptClipName = MutableStateFlow<String?>(null)
    val corruptClipName: StateFlow<String?> = _corruptClipName
    private val _copyFileState = MutableStateFlow(CopyFileState())
    val copyFileState: StateFlow<CopyFileState> = _copyFileState

    /** Path of the last opened clip; its highlight fades after [LAST_OPENED_FADE_MS]. */
    private val _lastOpenedVideoPath = MutableStateFlow<String?>(null)
    val lastOpenedVideoPath: StateFlow<String?> = _lastOpenedVideoPath
    private var lastOpenedFadeJob: Job? = null

    private val _isSelectionMode = MutableStateFlow(false)
    val isSelectionMode: StateFlow<Boolean> = _isSelectionMode

    internal val _selectedFilePaths = MutableStateFlow<Set<String>>(emptySet())
    val selectedFilePaths: StateFlow<Set<String>> = _selectedFilePaths

    /** Number of files in a pending bulk delete; null when none is pending. */
    private val _bulkDeleteCount = MutableStateFlow<Int?>(null)
    val bulkDeleteCount: StateFlow<Int?> = _bulkDeleteCount

    /** Progress of the running bulk save; null when none is running. */
    internal val _bulkSaveProgress = MutableStateFlow<BulkSaveProgress?>(null)
    val bulkSaveProgress: StateFlow<BulkSaveProgress?> = _bulkSaveProgress
    internal val _bulkSavedCount = MutableStateFlow<Int?>(null)
    val bulkSavedCount: StateFlow<Int?> = _bulkSavedCount
    private var bulkSaveJob: Job? = null
    /** Destination of the last bulk save. */
    internal var lastBulkSaveDestination: String? = null
    internal var selectionAnchorPath: String? = null

    /**
     * A manager passed in is reused as is; otherwise device footage is read from the card's DCIM
     * folder, while saved videos are read from the path itself.
     */
    private val videosManager: VideosManager = externalVideosManager ?: VideosManager(
        if (footageType == FootageType.SAVED_VIDEOS) File(videosPath)
        else File(videosPath).resolve("DCIM")
    , this, deviceKey())
    private val photosManager = PhotosManager(
        if (footageType == FootageType.SAVED_VIDEOS) File(videosPath)
        else File(videosPath).resolve("DCIM")
    , this)

    /**
     * Taken from the manager at construction; init replaces or clears it before use.
     */
    internal var originalVideos: MutableList<Video> = videosManager.originalVideos.toMutableList()
    internal var originalPhotos = photosManager.originalPhotos

    /** Guards [originalVideos] and [originalPhotos]. */
    internal val mediaListLock = Any()
    /**
     * CONFLATED keeps at most one pending trigger, so any number of requests made during a pass or
     * its 120 ms pause collapse into a single further pass.
     */
    private val filterAndSortTrigger = Channel<Unit>(Channel.CONFLATED)

    private var deleteIndex: Int = -1
    private var loadingInProgress: Boolean = true

    private val reviewedFilePaths = mutableSetOf<String>()

    private val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * True while no child screen keyed "Video" is open; Eagerly starts tracking at construction,
     * and the value starts as true.
     */
    val isFootageTopScreen = router.childComponentsList
        .map { components -> components.none { it.key == VIDEO_SCREEN_KEY } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    init {
        // Runs filterAndSort for each trigger, at most once per 120 ms.
        viewModelScope.launch {
            for (@Suppress("UNUSED_VARIABLE") trigger in filterAndSortTrigger) {
                filterAndSort()
                delay(120)
            }
        }

        val mediaType = SettingsManager.settings.footageMediaType
        // Stored values are sanitized on load; for example, a grid size of 12 becomes 10 and a
        // size of 1 becomes 2.
        _footageState.value = _footageState.value.copy(
            mediaType = mediaType,
            viewMode = sanitizeViewMode(SettingsManager.settings.footageViewMode, mediaType),
            gridSize = SettingsManager.settings.footageGridSize.coerceIn(2, 10),
        )

        viewModelScope.launch {
            SettingsManager.footageMediaType.collect {
                _footageState.value = _footageState.value.copy(mediaType = it)
                filterAndSort()
            }
        }

        // Keep footageState.footageViewMode in sync with SettingsManager.
        viewModelScope.launch {
            SettingsManager.footageViewMode.collect { viewMode ->
                val currentMediaType = _footageState.value.mediaType
                val sanitized = sanitizeViewMode(viewMode, currentMediaType)
                // Writes only when the sanitized mode differs, so a repeated setting does not
                // produce a new state copy.
                if (sanitized != _footageState.value.viewMode) {
                    _footageState.value = _footageState.value.copy(viewMode = sanitized)
                }
            }
        }
        // Keep grid page size in sync with SettingsManager.
        viewModelScope.launch {
            SettingsManager.footageGridSize.collect { size ->
                val c = size.coerceIn(2, 10)
                if (c != _footageState.value.gridSize) {
                    _footageState.value = _footageState.value.copy(gridSize = c)
                }
            }
        }

        viewModelScope.launch {
            IncidentsReviewStore.counts.collect { (bySensor, byContent) ->
                val newCount = IncidentsReviewStore.computePendingCount(bySensor, byContent, reviewedFilePaths)
                _incidentsForReview.value = newCount
                // Drops reviewed paths that are no longer pending, so the set holds only paths the
                // store still reports.
                reviewedFilePaths.retainAll(IncidentsReviewStore.pendingPaths(bySensor, byContent).toSet())
                // Snapshot taken under the lock because the list is replaced from other callers.
                val byFile = synchronized(mediaListLock) { originalVideos.associateBy { File(it.filePath).absolutePath } }
                _footageState.value = _footageState.value.copy(
                    recentlyViewedVideos = VideosManager.computeRecentlyViewedVideos(byFile),
                )
            }
        }

        // Device I/O progress shows while the device's files are read.
        deviceKey()?.let { key -> viewModelScope.launch { ProgressObserver(key, this@FootageViewModel).observe() } }

        // Load the saved incident review list for this device.
        deviceKey()?.let { key ->
            viewModelScope.launch {
                // The store is set up for this key before reviewed paths are loaded, and the count
                // is shown from current counts before a new scan and monitoring start.
                IncidentsReviewStore.init(key)
                IncidentsReviewStore.setupDeviceKeyObserver(key)
                reviewedFilePaths.addAll(IncidentsReviewStore.loadReviewedPaths())
                _incidentsForReview.value = IncidentsReviewStore.computePendingCount(
                    IncidentsReviewStore.scanCounts().first,
                    IncidentsReviewStore.scanCounts().second,
                    reviewedFilePaths,
                )
                IncidentsReviewStore.scan()
                IncidentsReviewStore.monitor()
            }
        }

        videosManager.updateListener(this)
        // While the manager is already fetching, its current list is copied and filtered instead
        // of clearing it and starting a second fetch.
        if (!videosManager.isFetching()) {
            originalVideos.clear()
            videosManager.fetchVideos()
        } else {
            synchronized(mediaListLock) {
                originalVideos = videosManager.originalVideos.toMutableList()
            }
            requestFilterAndSort()
        }

        // Saved footage is monitored at the path itself and also runs the export-folder handling;
        // device footage is monitored under DCIM, matching the folders the managers read.
        if (footageType == FootageType.SAVED_VIDEOS) {
            videosManager.startMonitoring(videosPath)
            photosManager.fetchPhotos()
            photosManager.startMonitoring(videosPath)
            didChangeExportFolder()
        } else {
            val deviceVideoFolder = File(videosPath).resolve("DCIM")
            videosManager.startMonitoring(deviceVideoFolder.path)
            photosManager.fetchPhotos()
            photosManager.startMonitoring(deviceVideoFolder.path)
        }
    }

    fun dismissCorruptClipDialog() {
        _corruptClipName.value = null
    }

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
    internal fun deviceKey(): String? =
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

        // As in init: saved footage is read and watched at the path itself, device footage under
        // its DCIM folder.
        val videoFolder = if (footageType == FootageType.SAVED_VIDEOS) File(videosPath) else File(videosPath).resolve("DCIM")
        videosManager.changePath(videoFolder.path)
        photosManager.changePath(videoFolder.path)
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

    internal fun exitSelectionMode() {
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

    fun onConfirmBulkDelete() {
        // The dialog closes even when no files end up selected.
        _bulkDeleteCount.value = null
        val isVideo = _footageState.value.mediaType == FootageMediaType.VIDEO
        val paths = if (isVideo) {
            selectedVideos().map { it.filePath }
        } else {
            selectedPhotos().map { it.filePath }
        }
        if (paths.isEmpty()) return

        viewModelScope.launch { confirmBulkDelete(isVideo, paths) }
    }

    fun onCancelBulkDelete() {
        _bulkDeleteCount.value = null
    }

    fun onBulkSaveClicked() {
        // Ignore clicks while a save is running, so two saves never copy at once.
        if (bulkSaveJob?.isActive == true) return
        val videos = selectedVideos()
        if (videos.isEmpty()) return

        // The destination is read once at click time, so a settings change does not redirect a
        // save already running.
        val destinationFolder = SettingsManager.settings.exportLocation
        bulkSaveJob = viewModelScope.launch {
            FootageBulkSave(videos, this@FootageViewModel, destinationFolder).run()
        }
    }

    /**
     * Suspends until FileUtils reports completion and resumes with its success flag. The isActive
     * check stops a late completion from resuming a coroutine that was already cancelled.
     */
    internal suspend fun copyFileAwaiting(source: String, destination: String): Boolean =
        suspendCancellableCoroutine { continuation ->
            FileUtils.copyFileWithProgress(
                sourcePath = source,
                destinationPath = destination,
                onProgress = { progress, copiedBytes, totalBytes, remainingTime ->
                    _bulkSaveProgress.value = _bulkSaveProgress.value?.copy(
                        progress = progress,
                        copiedBytes = copiedBytes,
                        totalBytes = totalBytes,
                        remainingTime = remainingTime,
                    )
                },
                onComplete = { success ->
                    if (continuation.isActive) continuation.resume(success)
                },
            )
            continuation.invokeOnCancellation { FileUtils.cancelCopyFile() }
        }

    fun onCancelBulkSave() {
        bulkSaveJob?.cancel()
        // Progress is cleared right away instead of waiting for the cancelled job to finish.
        _bulkSaveProgress.value = null
    }

    fun onOpenBulkSavedFolder() {
        _bulkSavedCount.value = null
        // Nothing is opened if no save destination has been recorded.
        lastBulkSaveDestination?.let { openFolder(it) }
    }

    fun onCloseBulkSavedSnackBar() {
        _bulkSavedCount.value = null
    }

    fun onAddSelectedToEditor() {
        val videos = selectedVideos()
        if (videos.isEmpty()) return
        val origin = if (footageType == FootageType.DEVICE) {
            Screen.DEVICES
        } else {
            Screen.SAVED_VIDEOS
        }
        Screens.editVideos(videos, origin)
        AnalyticsProfile.markProfileFlag("usedFootageBulkActions")
        AnalyticsManager.trackEvent(
            event = AnalyticEvent.FOOTAGE_BULK_ADD_TO_EDITOR,
            parameters = hashMapOf(
                "count" to videos.size.toString(),
                "footageType" to footageType.name,
            ),
        )
        exitSelectionMode()
    }

    fun onDismissErrorMessage() {
        _errorMessage.value = null
    }

    fun onMediaTypeSelected(type: FootageMediaType) {
        SettingsManager.updateFootageMediaType(type)
    }

    fun onViewModeSelected(mode: FootageViewMode) {
        val previousViewMode = _footageState.value.viewMode
        // The mode is checked against the current media type, so the calendar falls back for
        // photos or saved footage.
        val viewMode = sanitizeViewMode(mode, _footageState.value.mediaType)
        _footageState.value = _footageState.value.copy(viewMode = viewMode)
        SettingsManager.updateFootageViewMode(viewMode)
        if (viewMode != previousViewMode) {
            AnalyticsManager.trackEvent(
                event = AnalyticEvent.FOOTAGE_VIEW_MODE_CHANGED,
                parameters = hashMapOf(
                    "mode" to viewMode.name,
                    // Differs from `mode` when the requested mode was clamped by sanitizeViewMode.
                    "requestedMode" to mode.name,
                    "footageType" to footageType.name,
                ),
            )
        }
        // Selection is not kept in the calendar view.
        if (viewMode == FootageViewMode.STRAVA_CALENDAR && _isSelectionMode.value) {
            exitSelectionMode()
        }
        // Switching to the calendar marks the feature as seen.
        if (viewMode == FootageViewMode.STRAVA_CALENDAR) {
            SettingsManager.markFeatureSeen("strava_calendar")
            AnalyticsManager.trackScreenView(AnalyticScreen.STRAVA_CALENDAR_MAP.type)
            AnalyticsProfile.markProfileFlag("usedStravaCalendar")
        }
    }

    internal fun sanitizeViewMode(
        mode: FootageViewMode,
        mediaType: FootageMediaType,
    ): FootageViewMode =
        if (
            mode == FootageViewMode.STRAVA_CALENDAR &&
            (footageType != FootageType.DEVICE || mediaType != FootageMediaType.VIDEO)
        ) {
            // The calendar is only available for device videos.
            FootageViewMode.THUMBNAIL_DETAILS
        } else {
            mode
        }

    fun onGridSizeChanged(size: Int) {
        // Clamp to 2..10, so 12 becomes 10 and 1 becomes 2. The clamped value is the one
        // persisted.
        val value = size.coerceIn(2, 10)
        _footageState.value = _footageState.value.copy(gridSize = value)
        SettingsManager.updateFootageGridSize(value)
    }

    fun setFilterOption(filterOption: FootageFilterOption) {
        val previousSortOption = _footageState.value.sortOption
        val localVideos: List<Video>
        val localPhotos: List<Photo>
        // Snapshot both lists under the lock so listener updates cannot change them mid-filter.
        // Filtering and sorting then run outside the lock.
        synchronized(mediaListLock) {
            localVideos = originalVideos.toList()
            localPhotos = originalPhotos.toList()
        }

        val updatedVideos = filterOption.filterVideos(localVideos)
        // The current sort option is reapplied so that changing the filter keeps the existing
        // order.
        val sortedVideos = previousSortOption.sortVideos(updatedVideos)
        val updatedPhotos = filterOption.filterPhotos(localPhotos)
        val sortedPhotos = previousSortOption.sortPhotos(updatedPhotos)

        _footageState.value = _footageState.value.copy(
            videos = sortedVideos,
            photos = sortedPhotos,
            filterOption = filterOption,
        )

        // Incident review only makes sense while the locked-only filter is on, so turning that
        // filter off ends it.
        if (_footageState.value.filterOption.showOnlyLockedFiles.not() && _reviewingIncidents.value) {
            _reviewingIncidents.value = false
        }
    }

    fun toggleIncidentsView() {
        val current = _footageState.value
        val newFilter = current.filterOption.copy(
            showOnlyLockedFiles = !current.filterOption.showOnlyLockedFiles,
        )
        // The flag is flipped before setFilterOption runs. If the new filter drops locked-only
        // files, setFilterOption forces the flag back to false.
        _reviewingIncidents.value = !_reviewingIncidents.value
        setFilterOption(newFilter)
        // "opened" is the new state of the locked-only filter.
        AnalyticsManager.trackEvent(
            event = AnalyticEvent.INCIDENT_VIEW_TOGGLED,
            parameters = hashMapOf(
                "opened" to (!current.filterOption.showOnlyLockedFiles).toString(),
                "footageType" to footageType.name,
            ),
        )
    }

    fun markIncidentAsReviewed(video: Video) {
        // A video with no review status is ignored.
        val isReviewed = video.metadata.isReviewed ?: return
        // Only the change to reviewed is deduplicated: a path already in the set is skipped, while
        // turning a video back to un-reviewed always goes through.
        if (!isReviewed && !reviewedFilePaths.add(video.filePath)) return
        viewModelScope.launch { markIncidentReviewed(video, !isReviewed) }
        AnalyticsManager.trackEvent(
            event = AnalyticEvent.INCIDENT_MARKED_REVIEWED,
            parameters = hashMapOf(
                "reviewed" to (!isReviewed).toString(),
                "source" to "video",
            ),
        )
        if (!isReviewed) {
            AnalyticsProfile.incrementProfile("incidentsReviewed")
            AnalyticsProfile.markProfileFlag("usedIncidentReview")
        }
    }

    fun markIncidentAsReviewed(index: Int) {
        val state = _footageState.value
        val video = state.videos.getOrNull(index) ?: return
        val isReviewed = video.metadata.isReviewed ?: return
        // The state snapshot is taken before the launch so that the index refers to the list as it
        // was when tapped.
        viewModelScope.launch { MarkIncidentAsReviewedAction(video, !isReviewed, state, this@FootageViewModel, index).run() }
        AnalyticsManager.trackEvent(
            event = AnalyticEvent.INCIDENT_MARKED_REVIEWED,
            parameters = hashMapOf(
                "reviewed" to (!isReviewed).toString(),
                "source" to "index",
            ),
        )
        if (!isReviewed) {
            AnalyticsProfile.incrementProfile("incidentsReviewed")
            AnalyticsProfile.markProfileFlag("usedIncidentReview")
        }
    }

    fun markAllIncidentsAsReviewed() {
        reviewedFilePaths.clear()

        // Count incidents that are being marked as reviewed
        val locked = originalVideos.filter { it.isLockedFile && it.metadata.isReviewed == false }
        // Taken synchronously because the launched write runs later; analytics below use this
        // count.
        val affectedCount = locked.size

        viewModelScope.launch {
            // The list is filtered again under mediaListLock when the coroutine runs, so the files
            // written can differ from the count taken above.
            val affected = synchronized(mediaListLock) {
                originalVideos.filter { it.isLockedFile && it.metadata.isReviewed == false }
            }
            affected.forEach { video ->
                val path = video.filePath
                Video.setReviewedStatus(File(path), true)
            }
            // Optimistically update the list immediately after batch write
            optimisticReplaceReviewedBatch(affected.map { it.filePath }.toSet())
            // Reset the stored incident count for this device
            deviceKey()?.let { IncidentsReviewStore.setCount(it, 0) }
        }

        // Track analytics
        AnalyticsManager.trackEvent(
            AnalyticEvent.INCIDENTS_MARKED_ALL_REVIEWED,
            hashMapOf("count" to affectedCount.toString())
        )
        // Increment profile: incidents reviewed count + flag
        if (affectedCount > 0) {
            AnalyticsProfile.incrementProfile("incidentsReviewed", affectedCount.toLong())
            AnalyticsProfile.markProfileFlag("usedIncidentReview")
        }
    }

    fun setSortOption(type: FootageSortType? = null, order: FootageSortOrder? = null) {
        val currentState = _footageState.value
        val currentSortOption = currentState.sortOption

        // A null argument keeps the current value, e.g. passing only order keeps the existing sort
        // type.
        val newType = type ?: currentSortOption.type
        val newOrder = order ?: currentSortOption.order

        val newSortOption = FootageSortOption(newType, newOrder)

        // Sort existing videos and photos with the new sort option
        val sortedVideos = newSortOption.sortVideos(currentState.videos)
        val sortedPhotos = newSortOption.sortPhotos(currentState.photos)

        _footageState.value = _footageState.value.copy(
            videos = sortedVideos,
            photos = sortedPhotos,
            sortOption = newSortOption
        )
    }

    private fun openPhoto(photo: Photo) {
        val photosScreen = Component(
            "Photo",
            ::createPhotosViewerViewModel,
            ::destroyPhotosViewerViewModel
        ) { viewModel ->
            PhotosViewerScreen(viewModel.get())
        }
        mainRouter.addChild(
            photosScreen,
            PhotosViewerViewModel.PhotosScreenParams(
                router = mainRouter,
                photo = photo,
                photos = _footageState.value.photos
            )
        )
    }

    private fun openVideo(
        video: Video,
        startInTrimmingMenu: Boolean = false,
        videos: List<Video> = _footageState.value.videos
    ) {
        // Cancel a pending fade so it cannot clear the path of the video being opened now.
        lastOpenedFadeJob?.cancel()
        _lastOpenedVideoPath.value = video.filePath
        val videoScreen = Component(
            "Video",
            ::createVideoPlayerViewModel,
            ::destroyVideoPlayerViewModel
        ) { viewModel ->
            VideoPlayerScreen(viewModel.get())
        }
        router.addChild(
            videoScreen,
            VideoPlayerViewModel.VideoScreenParams(
                router,
                video,
                videos,
                ::handleIncidentViewed,
                ::handleVideoDeleted,
                ::handleVideoChanged,
                ::startLastOpenedFadeTimer,
                startInTrimmingMenu
            )
        )
        // A null isReviewed is not treated as unreviewed.
        if (video.metadata.isReviewed == false) {
            markIncidentAsReviewed(video)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun createVideoPlayerViewModel(flow: SharedFlow<*>, argument: DataContainer): VideoPlayerViewModel {
        val arguments = argument.get<VideoPlayerViewModel.VideoScreenParams>()
        return VideoPlayerViewModel(
            arguments.router,
            arguments.video,
            arguments.videos,
            footageType,
            arguments.onIncidentViewed,
            arguments.onVideoDeleted,
            arguments.onVideoChanged,
            arguments.onPlayerClosed,
            arguments.startInTrimmingMenu
        )
    }

    private fun destroyVideoPlayerViewModel(container: DataContainer) {
        val viewModel = container.get<VideoPlayerViewModel>()
        viewModel.onDestroy()
    }

    private fun handleIncidentViewed(selectedVideo: Video) {
        // Only locked files still marked unreviewed are passed on to be marked reviewed.
        if (selectedVideo.isLockedFile && selectedVideo.metadata.isReviewed == false) {
            markIncidentAsReviewed(selectedVideo)
        }
    }

    private fun handleVideoDeleted(deletedVideo: Video) {
        removeVideoFromState(deletedVideo.filePath)
    }

    private fun handleVideoChanged(changedVideo: Video) {
        _lastOpenedVideoPath.value = changedVideo.filePath
    }

    internal fun startLastOpenedFadeTimer() {
        lastOpenedFadeJob?.cancel()
        // Restarting cancels the previous timer, so the highlight clears 8 seconds after the last
        // call.
        lastOpenedFadeJob = viewModelScope.launch {
            delay(8_000L)
            _lastOpenedVideoPath.value = null
        }
    }

    private fun removeVideoFromState(filePath: String) {
        var removedUnreviewedCount = 0
        synchronized(mediaListLock) {
            val removedIndex = originalVideos.indexOfFirst { it.filePath == filePath }
            // An unknown path returns from the whole function, leaving the store and state
            // untouched.
            if (removedIndex == -1) return
            val removedVideos = originalVideos.filter { it.filePath == filePath }
            removedUnreviewedCount = unreviewedIncidentCount(removedVideos)
            // Every entry sharing the path is removed, matching the count taken above.
            originalVideos.removeAll { video -> video.filePath == filePath }
        }
        // The store is updated outside the lock.
        decrementIncidentsForReview(removedUnreviewedCount)

        _footageState.value = _footageState.value.copy(
            videos = _footageState.value.videos.toMutableList().also {
                it.removeAll { video -> video.filePath == filePath }
            }
        )
    }

    internal fun unreviewedIncidentCount(videos: List<Video>): Int {
        // Only locked files explicitly marked unreviewed are counted.
        return videos.count { it.isLockedFile && it.metadata.isReviewed == false }
    }

    internal fun decrementIncidentsForReview(unreviewedCount: Int) {
        if (unreviewedCount <= 0) return
        // Without a device key the review count is left unchanged.
        val key = deviceKey() ?: return
        IncidentsReviewStore.delta(key, -unreviewedCount)
    }

    private fun requestFilterAndSort() {
        filterAndSortTrigger.trySend(Unit)
    }

    internal fun filterAndSort() {
        val filterOption = _footageState.value.filterOption
        val sortOption = _footageState.value.sortOption

        val videosCopy: List<Video>
        val photosCopy: List<Photo>

        // Copies are taken under the lock so filtering and sorting run without holding it while
        // listener callbacks change the originals.
        synchronized(mediaListLock) {
            videosCopy = originalVideos.toList()
            photosCopy = originalPhotos.toList()
        }

        val filteredVideos = filterOption.filterVideos(videosCopy)
        val sortedVideos = sortOption.sortVideos(filteredVideos)

        val filteredPhotos = filterOption.filterPhotos(photosCopy)
        val sortedPhotos = sortOption.sortPhotos(filteredPhotos)

        // The loading flag follows loadingInProgress, so a pass during a fetch keeps the loading
        // indicator on.
        _footageState.value = _footageState.value.copy(
            videos = sortedVideos,
            photos = sortedPhotos,
            isLoading = loadingInProgress
        )
    }

    override fun didStartFetchVideos() {
        // Loading is only flagged while videos are shown; a photo fetch leaves this flag alone.
        if (_footageState.value.mediaType == FootageMediaType.VIDEO) {
            loadingInProgress = true
            _footageState.value = _footageState.value.copy(isLoading = true)
        }
    }

    override fun didLoadVideoList(videos: List<Video>) {
        synchronized(mediaListLock) {
            originalVideos = videos.toMutableList()
        }
        if (_footageState.value.mediaType == FootageMediaType.VIDEO) {
            // Deferred through the trigger, while the end of a fetch filters immediately.
            requestFilterAndSort()
        }
    }

    override fun didEndFetchVideos(videos: List<Video>, incidentsForReview: Int) {
        synchronized(mediaListLock) {
            // Fetched videos win over stored ones with the same file path, and stored videos
            // missing from the fetch are kept after them. Example: fetch [A, B] with stored [B',
            // C] gives [A, B, C].
            val merged = LinkedHashMap<String, Video>()
            for (v in videos) {
                merged[v.filePath] = v
            }
            for (v in originalVideos) {
                merged.putIfAbsent(v.filePath, v)
            }
            originalVideos = merged.values.toMutableList()
        }
        if (_footageState.value.mediaType == FootageMediaType.VIDEO) {
            // Cleared before filterAndSort so that pass writes loading = false into the state.
            loadingInProgress = false
            filterAndSort()
        }
    }

    override fun didDeletedVideo(name: String) {
        val unreviewedRemoved: Int
        synchronized(mediaListLock) {
            // Matches are collected before removal so their unreviewed incidents can be counted;
            // the counter is lowered outside the lock.
            val removed = originalVideos.filter { it.name == name }
            unreviewedRemoved = unreviewedIncidentCount(removed)
            originalVideos.removeAll { it.name == name }
        }
        decrementIncidentsForReview(unreviewedRemoved)
        if (_footageState.value.mediaType == FootageMediaType.VIDEO) {
            filterAndSort()
        }
    }

    override fun didAddedVideo(video: Video) {
        synchronized(mediaListLock) {
            // Replacing in place keeps the list position and leaves one entry per file path.
            val index = originalVideos.indexOfFirst { it.filePath == video.filePath }
            if (index == -1) {
                originalVideos.add(video)
            } else {
                originalVideos[index] = video
            }
        }
        if (_footageState.value.mediaType == FootageMediaType.VIDEO) {
            filterAndSort()
        }
    }

    override fun didChangedVideo(video: Video) {
        synchronized(mediaListLock) {
            val index = originalVideos.indexOfFirst { it.filePath == video.filePath }
            if (index == -1) {
                originalVideos.add(video)
            } else {
                originalVideos[index] = video
            }
        }
        if (_footageState.value.mediaType == FootageMediaType.VIDEO) {
            requestFilterAndSort()
        }
    }

    override fun didStartFetchPhotos() {
        if (_footageState.value.mediaType == FootageMediaType.PHOTO) {
            loadingInProgress = true
            _footageState.value = _footageState.value.copy(isLoading = true)
        }
    }

    override fun didEndFetchPhotos(photos: List<Photo>) {
        synchronized(mediaListLock) {
            // Cleared and refilled in place, so the same list instance stays under the lock.
            originalPhotos.clear()
            originalPhotos.addAll(photos)
        }
        if (_footageState.value.mediaType == FootageMediaType.PHOTO) {
            loadingInProgress = false
            filterAndSort()
        }
    }

    override fun didDeletedPhoto(name: String) {
        synchronized(mediaListLock) {
            originalPhotos.removeAll { it.name == name }
        }
        if (_footageState.value.mediaType == FootageMediaType.PHOTO) {
            filterAndSort()
        }
    }

    override fun didAddedPhoto(photo: Photo) {
        synchronized(mediaListLock) {
            // As for videos, one entry per file path: a photo reported twice replaces itself.
            originalPhotos.removeAll { it.filePath == photo.filePath }
            originalPhotos.add(photo)
        }
        if (_footageState.value.mediaType == FootageMediaType.PHOTO) {
            filterAndSort()
        }
    }

    override fun didChangedPhoto(photo: Photo) {
        synchronized(mediaListLock) {
            val index = originalPhotos.indexOfFirst { it.filePath == photo.filePath }
            if (index == -1) {
                originalPhotos.add(photo)
            } else {
                originalPhotos[index] = photo
            }
        }
        if (_footageState.value.mediaType == FootageMediaType.PHOTO) {
            filterAndSort()
        }
    }

    // Sets the reviewed flag of the video with the given path directly in the displayed state.
    internal fun optimisticReplaceReviewed(filePath: String, reviewed: Boolean) {
        // The full list gets the flag too, so the next filterAndSort keeps it.
        synchronized(mediaListLock) {
            originalVideos.replaceAll { if (it.filePath == filePath) it.copy(metadata = it.metadata.copy(isReviewed = reviewed)) else it }
        }
        val prev = _footageState.value
        val updatedVideos = prev.videos.map { v ->
            if (v.filePath != filePath) v
            else {
                val md = v.metadata.copy(isReviewed = reviewed)
                v.copy(metadata = md)
            }
        }
        _footageState.value = prev.copy(videos = updatedVideos)
    }

    /**
     * Marks every video whose path is in the set as reviewed in the displayed list.
     */
    private fun optimisticReplaceReviewedBatch(filePaths: Set<String>) {
        synchronized(mediaListLock) {
            originalVideos.replaceAll { if (it.filePath in filePaths) it.copy(metadata = it.metadata.copy(isReviewed = true)) else it }
        }
        val prev = _footageState.value
        var dec = 0
        val updatedVideos = prev.videos.map { v ->
            if (!filePaths.contains(v.filePath)) v
            else {
                if (v.metadata.isReviewed == false) {
                    dec++
                }
                val md = v.metadata.copy(isReviewed = true)
                v.copy(metadata = md)
            }
        }
        _footageState.value = prev.copy(videos = updatedVideos)
    }

    private fun originalPhotoMatches(videoPath: String, photo: Photo): Boolean {
        return photo.filePath == videoPath
    }

    private fun statePhotoMatches(videoPath: String, photo: Photo): Boolean {
        return photo.filePath == videoPath
    }

    @Suppress("UNUSED_PARAMETER")
    private fun createPhotosViewerViewModel(flow: SharedFlow<*>, argument: DataContainer): PhotosViewerViewModel {
        val arguments = argument.get<PhotosViewerViewModel.PhotosScreenParams>()
        return PhotosViewerViewModel(arguments.router, arguments.photo, arguments.photos)
    }

    private fun destroyPhotosViewerViewModel(container: DataContainer) {
        val viewModel = container.get<PhotosViewerViewModel>()
        viewModel.onDestroy()
    }

    private fun originalVideoMatches(filePath: String, video: Video): Boolean {
        return video.filePath == filePath
    }

    private fun stateVideoMatches(filePath: String, video: Video): Boolean {
        return video.filePath == filePath
    }
}
