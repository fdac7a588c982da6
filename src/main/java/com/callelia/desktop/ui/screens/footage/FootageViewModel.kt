/*
 * Holds the state behind the footage screen for one folder, either a device's DCIM folder or the
 * saved export folder. VideosManager and PhotosManager scan and watch that folder and report
 * through the listener methods. Those callbacks change the full lists originalVideos and
 * originalPhotos under mediaListLock, and filterAndSort then copies them, applies the current
 * filter and sort, and publishes the result in footageState for the screen. Index-based click
 * handlers read the published lists, while deletes, selection and review changes are keyed by file
 * path. A second part drives the Strava calendar: it keeps ride activities in memory and in a disk
 * cache, groups them by month, and matches their time spans against the folder's videos, all on
 * coroutines in a Main-dispatched scope that onDestroy cancels.
 */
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
import kotlinx.coroutines.cancel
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
import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.GeoPoint
import com.callelia.desktop.models.strava.StravaActivity
import com.callelia.desktop.network.NoInternetConnection
import com.callelia.desktop.network.repository.InvalidStravaToken
import java.nio.file.Files
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

/**
 * videosPath can be replaced later by changeDevicePath. When externalVideosManager is given it is
 * used instead of a new manager, and its existing video list seeds originalVideos.
 */
class FootageViewModel(
    private val router: TreeRouter,
    private var videosPath: String,
    val footageType: FootageType,
    externalVideosManager: VideosManager? = null
) : VideosManagerListener, PhotosManagerListener {

    /**
     * VIDEO_SCREEN_KEY names the player component, which lets isFootageTopScreen tell whether a
     * player is open above this screen.
     */
    companion object {
        private const val VIDEO_SCREEN_KEY = "Video"
        /**
         * Months before today requested on each calendar sync; the window runs from three months
         * back to today.
         */
        private const val STRAVA_CALENDAR_SYNC_LOOKBACK_MONTHS = 3L
        /**
         * Activities older than six months are pruned from the cache after a sync, except those in
         * the selected month.
         */
        private const val STRAVA_CALENDAR_PRUNE_LOOKBACK_MONTHS = 6L
        private const val STRAVA_CALENDAR_CACHE_FILE = "strava_calendar_activities.json"
        /**
         * The last-opened highlight clears 8000 ms, that is 8 seconds, after the player reports it
         * closed.
         */
        private const val LAST_OPENED_FADE_MS = 8000L
    }

    /**
     * Pending incident count for the Incidents button, computed from IncidentsReviewStore counts
     * minus the paths reviewed in this session.
     */
    internal val _incidentsForReview = MutableStateFlow(0)
    val incidentsForReview: StateFlow<Int> = _incidentsForReview

    /**
     * True while the incidents view is on. toggleIncidentsView flips it, and setFilterOption turns
     * it off whenever the locked-only filter is off.
     */
    private val _reviewingIncidents = MutableStateFlow(false)
    val reviewingIncidents: StateFlow<Boolean> = _reviewingIncidents

    /**
     * The initial calendar state takes the helper-metric choice and its on/off flag from settings.
     */
    internal val _footageState = MutableStateFlow(
        FootageState(
            stravaCalendar = StravaCalendarState(
                helperMetricEnabled = SettingsManager.stravaCalendarHelperMetricEnabled.value,
                selectedHelperMetric = SettingsManager.stravaCalendarHelperMetric.value,
            ),
        ),
    )
    val footageState: StateFlow<FootageState> = _footageState
    /**
     * Name shown in the single-delete dialog; null hides the dialog.
     */
    private val _deleteName = MutableStateFlow<String?>(null)
    val deleteName: StateFlow<String?> = _deleteName
    internal val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage
    private val _corruptClipName = MutableStateFlow<String?>(null)
    val corruptClipName: StateFlow<String?> = _corruptClipName
    /**
     * The CopyFileState object is never reassigned here. Its methods start, cancel and reset one
     * copy, and its inner state drives the copy dialog.
     */
    private val _copyFileState = MutableStateFlow(CopyFileState())
    val copyFileState: StateFlow<CopyFileState> = _copyFileState

    /** Path of the last opened clip; its highlight fades after [LAST_OPENED_FADE_MS]. */
    private val _lastOpenedVideoPath = MutableStateFlow<String?>(null)
    val lastOpenedVideoPath: StateFlow<String?> = _lastOpenedVideoPath
    /**
     * Pending job that clears _lastOpenedVideoPath; cancelled when a new clip opens or the timer
     * restarts.
     */
    private var lastOpenedFadeJob: Job? = null

    private val _isSelectionMode = MutableStateFlow(false)
    val isSelectionMode: StateFlow<Boolean> = _isSelectionMode

    /**
     * Selection is kept by file path, so it survives re-sorting and filtering of the published
     * list.
     */
    internal val _selectedFilePaths = MutableStateFlow<Set<String>>(emptySet())
    val selectedFilePaths: StateFlow<Set<String>> = _selectedFilePaths

    /** Number of files in a pending bulk delete; null when none is pending. */
    private val _bulkDeleteCount = MutableStateFlow<Int?>(null)
    val bulkDeleteCount: StateFlow<Int?> = _bulkDeleteCount

    /** Progress of the running bulk save; null when none is running. */
    internal val _bulkSaveProgress = MutableStateFlow<BulkSaveProgress?>(null)
    val bulkSaveProgress: StateFlow<BulkSaveProgress?> = _bulkSaveProgress
    /**
     * Number of files a finished bulk save wrote; non-null shows the snackbar.
     */
    internal val _bulkSavedCount = MutableStateFlow<Int?>(null)
    val bulkSavedCount: StateFlow<Int?> = _bulkSavedCount
    /**
     * At most one bulk save runs: onBulkSaveClicked ignores clicks while this job is active, and
     * onCancelBulkSave cancels it.
     */
    private var bulkSaveJob: Job? = null
    /** Destination of the last bulk save. */
    internal var lastBulkSaveDestination: String? = null
    /**
     * The last path toggled by a plain click; shift-click ranges start from here, and clearing or
     * leaving selection resets it.
     */
    internal var selectionAnchorPath: String? = null

    /**
     * Device footage is read from DCIM under the mount, saved footage from the path itself.
     * deviceKey() is null for saved footage.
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
     * Full, unfiltered video list. It is replaced on list loads and edited by the other callbacks,
     * always under mediaListLock.
     */
    internal var originalVideos: MutableList<Video> = videosManager.originalVideos.toMutableList()
    /**
     * The photo list from the manager, changed in place by the photo callbacks under
     * mediaListLock.
     */
    internal var originalPhotos = photosManager.originalPhotos

    /** Guards [originalVideos] and [originalPhotos]. */
    internal val mediaListLock = Any()
    /**
     * A CONFLATED channel merges triggers sent while filterAndSort runs or during its 120 ms pause
     * into one. A burst of callbacks therefore costs at most one extra pass.
     */
    private val filterAndSortTrigger = Channel<Unit>(Channel.CONFLATED)

    /** The file to delete, by path: a list change before the confirmation does not move it. */
    private var deletePath: String? = null
    /**
     * Copied into isLoading by filterAndSort. It is true from construction until a fetch of the
     * currently shown media type ends.
     */
    private var loadingInProgress: Boolean = true

    /**
     * Paths marked reviewed in this session. They are subtracted from pending counts, trimmed to
     * still-pending paths, and cleared by reload and mark-all.
     */
    private val reviewedFilePaths = mutableSetOf<String>()

    /**
     * SupervisorJob keeps one failing child from cancelling the others, and the Main dispatcher
     * runs the collectors and jobs on the main thread.
     */
    private val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var stravaCalendarMonthLoadJob: Job? = null
    private var stravaCalendarActivityLoadJob: Job? = null
    /**
     * Bumped on each activity selection. A finished load whose id is no longer the latest is
     * ignored.
     */
    private var stravaCalendarActivityLoadRequestId: Long = 0L
    /**
     * Month view of stravaCalendarActivityCache, always rebuilt from it by
     * rebuildStravaCalendarMonthCache and never edited on its own.
     */
    private val stravaCalendarMonthCache = mutableMapOf<YearMonth, List<StravaActivity>>()
    private val stravaCalendarActivityCache = mutableListOf<StravaActivity>()
    private var stravaCalendarSyncJob: Job? = null
    /**
     * Set by the first disk cache load and reset by clearStravaCalendarCache, so the disk file is
     * read at most once per login.
     */
    private var stravaCalendarDiskLoaded = false

    private val _isStravaLoggedIn = MutableStateFlow(AuthManager.isStravaLoggedIn())
    val isStravaLoggedIn: StateFlow<Boolean> = _isStravaLoggedIn

    /**
     * True when no child component has the player key. SharingStarted.Eagerly tracks the router
     * from construction, starting at true.
     */
    val isFootageTopScreen = router.childComponentsList
        .map { components -> components.none { it.key == VIDEO_SCREEN_KEY } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    init {
        // Runs filterAndSort for each trigger, at most once per 120 ms.
        viewModelScope.launch {
            // The loop ends when onDestroy closes the channel.
            for (@Suppress("UNUSED_VARIABLE") trigger in filterAndSortTrigger) {
                filterAndSort()
                delay(120)
            }
        }

        // Runs before any calendar code reads the cache, so that code finds the file at its
        // current location.
        migrateLegacyStravaCalendarCacheLocation()

        // The initial view state comes from settings. A stored calendar mode falls back for photos
        // or saved footage, and the grid size is clamped.
        val mediaType = SettingsManager.settings.footageMediaType
        _footageState.value = _footageState.value.copy(
            mediaType = mediaType,
            viewMode = sanitizeViewMode(SettingsManager.settings.footageViewMode, mediaType),
            gridSize = SettingsManager.settings.footageGridSize.coerceIn(MIN_GRID_SIZE, MAX_GRID_SIZE),
        )

        viewModelScope.launch {
            // This collector runs for the scope's life. Each media type change refreshes the lists
            // right away rather than through the throttled channel.
            SettingsManager.footageMediaType.collect {
                _footageState.value = _footageState.value.copy(mediaType = it)
                filterAndSort()
            }
        }

        // Keep footageState.footageViewMode in sync with SettingsManager.
        viewModelScope.launch {
            // Applies the view mode from settings after sanitizing it against the current media
            // type, and primes the calendar when that mode is the calendar.
            SettingsManager.footageViewMode.collect { viewMode ->
                val currentMediaType = _footageState.value.mediaType
                val sanitized = sanitizeViewMode(viewMode, currentMediaType)
                if (sanitized != _footageState.value.viewMode) {
                    _footageState.value = _footageState.value.copy(viewMode = sanitized)
                }
                // The sanitized mode is tested, so the calendar is primed only where it applies.
                if (sanitized == FootageViewMode.STRAVA_CALENDAR) primeStravaCalendar()
            }
        }
        // Keep grid page size in sync with SettingsManager.
        viewModelScope.launch {
            // External grid size changes are clamped before they reach the state.
            SettingsManager.footageGridSize.collect { size ->
                val clamped = size.coerceIn(MIN_GRID_SIZE, MAX_GRID_SIZE)
                if (clamped != _footageState.value.gridSize) {
                    _footageState.value = _footageState.value.copy(gridSize = clamped)
                }
            }
        }

        viewModelScope.launch {
            // Each new pair of counts recomputes the pending number without the session's reviews.
            // It then drops reviewed paths that are no longer pending, so the set only holds
            // current incidents. Recently viewed videos are rebuilt from the full list keyed by
            // absolute path.
            IncidentsReviewStore.counts.collect { (bySensor, byContent) ->
                val newCount = IncidentsReviewStore.computePendingCount(bySensor, byContent, reviewedFilePaths)
                _incidentsForReview.value = newCount
                reviewedFilePaths.retainAll(IncidentsReviewStore.pendingPaths(bySensor, byContent).toSet())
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
                // The store is set up for this device before its saved reviewed paths and counts
                // are read. The scan and monitor start last.
                IncidentsReviewStore.init(key)
                IncidentsReviewStore.setupDeviceKeyObserver(key)
                reviewedFilePaths.addAll(IncidentsReviewStore.loadReviewedPaths())
                // The first count comes from the stored scan counts, before the fresh scan below.
                _incidentsForReview.value = IncidentsReviewStore.computePendingCount(
                    IncidentsReviewStore.scanCounts().first,
                    IncidentsReviewStore.scanCounts().second,
                    reviewedFilePaths,
                )
                IncidentsReviewStore.scan()
                IncidentsReviewStore.monitor()
            }
        }

        // updateListener points the manager's callbacks at this view model. An external manager
        // was built without this listener.
        videosManager.updateListener(this)
        // An idle manager starts a fresh fetch with an empty list. A manager already fetching has
        // its partial list copied and shown through the throttled path, and the running fetch's
        // callbacks supply the rest.
        if (!videosManager.isFetching()) {
            originalVideos.clear()
            videosManager.fetchVideos()
        } else {
            synchronized(mediaListLock) {
                originalVideos = videosManager.originalVideos.toMutableList()
            }
            requestFilterAndSort()
        }

        // Saved footage is watched at the path itself and follows later export-folder changes.
        // Device footage is watched under DCIM.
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

    /**
     * Collects the export-folder setting for the scope's life and moves this view model to each
     * folder it emits.
     */
    private fun didChangeExportFolder() {
        viewModelScope.launch {
            SettingsManager.exportFolder.collect { exportFolder ->
                if (footageType == FootageType.SAVED_VIDEOS) {
                    changeDevicePath(exportFolder)
                }
            }
        }
    }

    /**
     * Computed on every call, so it follows changeDevicePath. A null key turns off progress
     * observing, review storage and count updates.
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
     * The old path is kept, then the new one stored before anything else so that code reading
     * videosPath afterwards, including deviceKey, sees the new location.
     */
    fun changeDevicePath(path: String) {
        val previousPath = File(videosPath)
        videosPath = path

        // Cached items are re-pointed to the same place (file name and subfolders, such as a
        // camera's DCIM ones) under the new folder before re-filtering, so the visible list matches
        // the new path before the managers rescan it.
        synchronized(mediaListLock) {
            // relativeTo strips the old folder prefix. With old folder /old, new folder /new and
            // cached /old/DCIM/100/a.mp4, the path becomes /new/DCIM/100/a.mp4.
            originalVideos.forEach { video ->
                val newPath = File(path).resolve(File(video.filePath).relativeTo(previousPath)).path
                video.filePath = newPath
            }
            originalPhotos.forEach { photo ->
                val newPath = File(path).resolve(File(photo.filePath).relativeTo(previousPath)).path
                photo.filePath = newPath
            }
        }
        // Runs synchronously, so the published lists carry the new paths before the managers
        // rescan.
        filterAndSort()

        // As in init: saved footage is read and watched at the path itself, device footage under
        // its DCIM folder.
        val videoFolder = if (footageType == FootageType.SAVED_VIDEOS) File(videosPath) else File(videosPath).resolve("DCIM")
        // The managers are re-pointed before monitoring restarts on the new folder.
        videosManager.changePath(videoFolder.path)
        photosManager.changePath(videoFolder.path)
        videosManager.startMonitoring(videoFolder.path)
        photosManager.startMonitoring(videoFolder.path)
    }

    /**
     * The managers stop first, then the closed channel ends the filter loop, then cancelling the
     * scope ends every collector and job.
     */
    fun onDestroy() {
        videosManager.onDestroy()
        photosManager.onDestroy()
        filterAndSortTrigger.close()
        // Ends the settings collectors and the jobs still running: a closed screen follows nothing.
        viewModelScope.cancel()
    }

    fun onVisibleVideosChanged(paths: Set<String>) {
        // The rows currently visible become the manager's priority paths.
        videosManager.setPriorityPaths(paths)
    }

    fun onShowInFolderVideoClicked(index: Int) {
        // The index points into the published list, as in every index-based handler here.
        val video = _footageState.value.videos[index]
        openFolder(video.filePath)
    }

    fun onShowInFolderPhotoClicked(index: Int) {
        val photo = _footageState.value.photos[index]
        openFolder(photo.filePath)
    }

    /**
     * Copies one clip to the export location under its own name; an export location /e and a clip
     * a.mp4 give /e/a.mp4. Progress and the result flow through CopyFileState's inner state to the
     * copy dialog.
     */
    fun onCopyVideoClicked(index: Int) {
        val destinationFolder = SettingsManager.settings.exportLocation
        val video = _footageState.value.videos[index]
        val filePath = video.filePath
        val fileName = video.name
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
        // openVideo also marks an unreviewed clip as reviewed.
        openVideo(video)
    }

    fun onDetailPhotoClicked(index: Int) {
        val photo = _footageState.value.photos[index]
        openPhoto(photo)
    }

    fun onCancelVideoCopy() {
        _copyFileState.value.cancelCopy()
    }

    /**
     * Opens the folder at the copy's destination, shown only after a successful copy.
     */
    fun onOpenCopiedVideo() {
        val destination = _copyFileState.value.state.destination
        openFolder(destination)
    }

    fun onCloseCopiedVideo() {
        _copyFileState.value.reset()
    }

    /**
     * Chooses the video or photo path by the current media type. deletePath was set by the
     * matching click handler.
     */
    fun onConfirmDelete() {
        if (_footageState.value.mediaType == FootageMediaType.VIDEO) {
            onConfirmDeleteVideo()
        } else {
            onConfirmDeletePhoto()
        }
    }

    fun onDeleteVideoClicked(index: Int) {
        // The path is captured at click time. With askToDelete off the delete runs at once with no
        // dialog.
        deletePath = _footageState.value.videos[index].filePath
        if (SettingsManager.settings.askToDelete) {
            _deleteName.value = _footageState.value.videos[index].name
        } else {
            onConfirmDeleteVideo()
        }
    }

    fun onDeletePhotoClicked(index: Int) {
        deletePath = _footageState.value.photos[index].filePath
        if (SettingsManager.settings.askToDelete) {
            _deleteName.value = _footageState.value.photos[index].name
        } else {
            onConfirmDeletePhoto()
        }
    }

    private fun onConfirmDeleteVideo() {
        _deleteName.value = null
        // The path is cleared only after the file is deleted; if deletion throws, only the error
        // message is set.
        val filePath = deletePath
        if (filePath != null) {
            try {
                // An IOException from the delete becomes the error dialog's text. The file then
                // stays listed and deletePath keeps its value.
                FileUtils.deleteFile(filePath)
                // Update in-memory state right away.
                removeVideoFromState(filePath)
                deletePath = null
            } catch (ex: IOException) {
                _errorMessage.value = ex.message
            }
        }
    }

    /**
     * Photos have no incident count to adjust. Every entry with the path leaves the full list and
     * the published list.
     */
    private fun onConfirmDeletePhoto() {
        _deleteName.value = null
        val filePath = deletePath
        if (filePath != null) {
            try {
                FileUtils.deleteFile(filePath)
                // The index only tells whether the path was in the full list. If it was not, the
                // published list is left alone.
                val removedIndex = synchronized(mediaListLock) {
                    val index = originalPhotos.indexOfFirst { it.filePath == filePath }
                    if (index != -1) {
                        originalPhotos.removeAll { it.filePath == filePath }
                    }
                    index
                }
                if (removedIndex != -1) {
                    val photos = _footageState.value.photos.toMutableList()
                    photos.removeAll { it.filePath == filePath }
                    _footageState.value = _footageState.value.copy(photos = photos)
                }
                deletePath = null
            } catch (ex: IOException) {
                _errorMessage.value = ex.message
            }
        }
    }

    /**
     * Clears both the dialog and the captured path, so a later confirm deletes nothing.
     */
    fun onCancelDelete() {
        _deleteName.value = null
        deletePath = null
    }

    // MARK: - Multi-select / bulk actions

    /** Toggle between normal browsing and selection mode. */
    fun toggleSelectionMode() {
        // Entering selection mode is tracked in analytics; leaving runs exitSelectionMode, which
        // also clears the selection and anchor.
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
        // Adds the path if missing and removes it if present, then makes it the range anchor.
        _selectedFilePaths.value = if (current.contains(filePath)) current - filePath else current + filePath
        selectionAnchorPath = filePath
    }

    /** Range select: select every visible item between the last anchor and [filePath],
     *  inclusive. Falls back to a single toggle when the anchor or [filePath] isn't visible. */
    fun selectRangeTo(filePath: String) {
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
        // A range only adds to the selection. With the anchor at index 5 and a shift-click at 2,
        // indexes 2 through 5 are added. The anchor is not moved, so later shift-clicks extend
        // from the same point.
        _selectedFilePaths.value = _selectedFilePaths.value + visiblePaths.slice(from..to)
    }

    /** Select every currently visible item. */
    fun selectAllVisible() {
        // Replaces the selection with every published item of the current type; the anchor is
        // kept.
        _selectedFilePaths.value = visibleFilePaths().toSet()
    }

    /** Clear the current selection without leaving selection mode. */
    fun clearSelection() {
        _selectedFilePaths.value = emptySet()
        selectionAnchorPath = null
    }

    /**
     * Visible means the published, filtered and sorted list of the current media type.
     */
    private fun visibleFilePaths(): List<String> = if (_footageState.value.mediaType == FootageMediaType.VIDEO)
        _footageState.value.videos.map { it.filePath }
    else _footageState.value.photos.map { it.filePath }

    internal fun exitSelectionMode() {
        _isSelectionMode.value = false
        _selectedFilePaths.value = emptySet()
        selectionAnchorPath = null
    }

    /**
     * Returns the selected videos in published order. Selected paths that are filtered out or gone
     * are skipped.
     */
    private fun selectedVideos(): List<Video> {
        val selected = _selectedFilePaths.value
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
        // Counts only selected items still listed; a zero count does nothing.
        val count = if (_footageState.value.mediaType == FootageMediaType.VIDEO) selectedVideos().size else selectedPhotos().size
        if (count == 0) return

        if (SettingsManager.settings.askToDelete) {
            _bulkDeleteCount.value = count // show dialog
        } else {
            onConfirmBulkDelete() // delete immediately
        }
    }

    /**
     * Paths are recomputed at confirm time, so items that left the list after the dialog opened
     * are not deleted. The deletion runs in a coroutine through confirmBulkDelete.
     */
    fun onConfirmBulkDelete() {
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
        if (bulkSaveJob?.isActive == true) return
        val videos = selectedVideos()
        if (videos.isEmpty()) return

        // The destination is read once when the save starts.
        val destinationFolder = SettingsManager.settings.exportLocation
        bulkSaveJob = viewModelScope.launch {
            // Runs inside bulkSaveJob, so onCancelBulkSave can cancel it.
            FootageBulkSave(videos, this@FootageViewModel, destinationFolder).run()
        }
    }

    /**
     * Turns the callback-based copy into a suspend call that resumes once with the success flag.
     * The isActive check stops a late completion after cancellation from resuming. Progress only
     * updates an existing _bulkSaveProgress; while it is null nothing is written.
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
            // Cancelling the waiting coroutine calls FileUtils.cancelCopyFile.
            continuation.invokeOnCancellation { FileUtils.cancelCopyFile() }
        }

    fun onCancelBulkSave() {
        bulkSaveJob?.cancel()
        // Clears the progress right away, so the dialog closes without waiting for the job to
        // finish.
        _bulkSaveProgress.value = null
    }

    fun onOpenBulkSavedFolder() {
        _bulkSavedCount.value = null
        // The snackbar is cleared before the folder opens; with no recorded destination nothing
        // opens.
        lastBulkSaveDestination?.let { openFolder(it) }
    }

    fun onCloseBulkSavedSnackBar() {
        _bulkSavedCount.value = null
    }

    fun onAddSelectedToEditor() {
        val videos = selectedVideos()
        if (videos.isEmpty()) return
        // The editor is told which screen the videos came from. Selection mode ends after the
        // hand-off.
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
        // Only writes the setting. The init collector of footageMediaType applies it to the state
        // and refreshes the lists.
        SettingsManager.updateFootageMediaType(type)
    }

    /**
     * Sets the sanitized mode in state and settings. If the settings flow then emits it, the init
     * collector finds the state already matching and only primes the calendar for the calendar
     * mode.
     */
    fun onViewModeSelected(mode: FootageViewMode) {
        val previousViewMode = _footageState.value.viewMode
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
        // The calendar shows no item list, so selection mode is left.
        if (viewMode == FootageViewMode.STRAVA_CALENDAR && _isSelectionMode.value) {
            exitSelectionMode()
        }
        // Switching to the calendar marks the feature as seen.
        if (viewMode == FootageViewMode.STRAVA_CALENDAR) {
            SettingsManager.markFeatureSeen(SettingsManager.FeatureFlagKeys.STRAVA_CALENDAR)
            AnalyticsManager.trackScreenView(AnalyticScreen.STRAVA_CALENDAR_MAP.type)
            AnalyticsProfile.markProfileFlag("usedStravaCalendar")
        }
    }

    /**
     * A calendar request for saved footage or photos becomes THUMBNAIL_DETAILS. Any other mode,
     * such as GRID, passes through unchanged.
     */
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
        // The size is clamped to MIN_GRID_SIZE..MAX_GRID_SIZE before it is stored and saved.
        val value = size.coerceIn(MIN_GRID_SIZE, MAX_GRID_SIZE)
        _footageState.value = _footageState.value.copy(gridSize = value)
        SettingsManager.updateFootageGridSize(value)
    }

    /**
     * Re-filters copies of the full lists taken under the lock and re-sorts them with the current
     * sort. The lists and the filter are then published together.
     */
    fun setFilterOption(filterOption: FootageFilterOption) {
        val previousSortOption = _footageState.value.sortOption
        val localVideos: List<Video>
        val localPhotos: List<Photo>
        synchronized(mediaListLock) {
            localVideos = originalVideos.toList()
            localPhotos = originalPhotos.toList()
        }

        val updatedVideos = filterOption.filterVideos(localVideos)
        val sortedVideos = previousSortOption.sortVideos(updatedVideos)
        val updatedPhotos = filterOption.filterPhotos(localPhotos)
        val sortedPhotos = previousSortOption.sortPhotos(updatedPhotos)

        _footageState.value = _footageState.value.copy(
            videos = sortedVideos,
            photos = sortedPhotos,
            filterOption = filterOption,
        )

        // Turning off the locked-only filter by any route ends incident review.
        if (_footageState.value.filterOption.showOnlyLockedFiles.not() && _reviewingIncidents.value) {
            _reviewingIncidents.value = false
        }
    }

    /**
     * Flips both the locked-only filter and the review flag. Afterwards review is on only if the
     * filter is on: with the filter already set from the Filter menu and review off, both end off.
     */
    fun toggleIncidentsView() {
        val current = _footageState.value
        val newFilter = current.filterOption.copy(
            showOnlyLockedFiles = !current.filterOption.showOnlyLockedFiles,
        )
        _reviewingIncidents.value = !_reviewingIncidents.value
        setFilterOption(newFilter)
        AnalyticsManager.trackEvent(
            event = AnalyticEvent.INCIDENT_VIEW_TOGGLED,
            parameters = hashMapOf(
                "opened" to (!current.filterOption.showOnlyLockedFiles).toString(),
                "footageType" to footageType.name,
            ),
        )
    }

    /**
     * A null isReviewed means the clip has no review flag, so nothing happens. Marking as reviewed
     * adds the path to reviewedFilePaths and stops if it was already there, so reopening a clip
     * writes and counts once. Un-marking skips that check. The write runs through
     * markIncidentReviewed.
     */
    fun markIncidentAsReviewed(video: Video) {
        val isReviewed = video.metadata.isReviewed ?: return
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

    /**
     * Used by the item action. An out-of-range index or a null flag does nothing. Unlike the Video
     * overload, it neither checks nor updates reviewedFilePaths, and it hands the state snapshot
     * and index to MarkIncidentAsReviewedAction.
     */
    fun markIncidentAsReviewed(index: Int) {
        val state = _footageState.value
        val video = state.videos.getOrNull(index) ?: return
        val isReviewed = video.metadata.isReviewed ?: return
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

    /**
     * Clears the session's reviewed paths, since every pending incident becomes reviewed. The
     * analytics count is taken at call time, while the coroutine re-reads the list under the lock
     * before writing. The flag is written to each file, then both lists are updated and the
     * device's stored count is set to zero.
     */
    fun markAllIncidentsAsReviewed() {
        reviewedFilePaths.clear()

        // Count incidents that are being marked as reviewed
        val locked = originalVideos.filter { it.isLockedFile && it.metadata.isReviewed == false }
        val affectedCount = locked.size

        viewModelScope.launch {
            val affected = synchronized(mediaListLock) {
                originalVideos.filter { it.isLockedFile && it.metadata.isReviewed == false }
            }
            affected.forEach { video ->
                val path = video.filePath
                // Writes the reviewed flag for each file in turn.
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

    /**
     * A null argument keeps the current type or order, so one can change without the other. Only
     * the published lists are re-sorted; the next filterAndSort sorts the full lists with the
     * stored option.
     */
    fun setSortOption(type: FootageSortType? = null, order: FootageSortOrder? = null) {
        val currentState = _footageState.value
        val currentSortOption = currentState.sortOption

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

    /**
     * The photo viewer is added to the app's main router, not this screen's router, with the
     * published photo list for browsing.
     */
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

    /**
     * Cancels any pending fade and highlights the clip, then adds the player under this screen's
     * router with VIDEO_SCREEN_KEY, which turns isFootageTopScreen false. The callbacks let the
     * player report viewed incidents, deletions, clip changes and its close, which starts the
     * fade. The queue defaults to the published video list.
     */
    private fun openVideo(
        video: Video,
        startInTrimmingMenu: Boolean = false,
        videos: List<Video> = _footageState.value.videos
    ) {
        lastOpenedFadeJob?.cancel()
        _lastOpenedVideoPath.value = video.filePath
        val videoScreen = Component(
            VIDEO_SCREEN_KEY,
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
        if (video.metadata.isReviewed == false) {
            markIncidentAsReviewed(video)
        }
    }

    /**
     * Factory the router calls with the params given to addChild; footageType comes from this view
     * model.
     */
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

    /**
     * Ends the player view model when the router removes it.
     */
    private fun destroyVideoPlayerViewModel(container: DataContainer) {
        val viewModel = container.get<VideoPlayerViewModel>()
        viewModel.onDestroy()
    }

    /**
     * Only locked, unreviewed clips are marked. The Video overload then skips paths already in
     * reviewedFilePaths.
     */
    private fun handleIncidentViewed(selectedVideo: Video) {
        if (selectedVideo.isLockedFile && selectedVideo.metadata.isReviewed == false) {
            markIncidentAsReviewed(selectedVideo)
        }
    }

    private fun handleVideoDeleted(deletedVideo: Video) {
        removeVideoFromState(deletedVideo.filePath)
    }

    /**
     * When the player moves to another clip, the highlight and the calendar's selected segment
     * follow it.
     */
    private fun handleVideoChanged(changedVideo: Video) {
        _lastOpenedVideoPath.value = changedVideo.filePath
        syncStravaSegmentToLastOpened(changedVideo.filePath)
    }

    /**
     * Each call restarts the 8-second timer. openVideo cancels it, so a clip opened within the
     * window keeps its highlight.
     */
    internal fun startLastOpenedFadeTimer() {
        lastOpenedFadeJob?.cancel()
        lastOpenedFadeJob = viewModelScope.launch {
            delay(LAST_OPENED_FADE_MS)
            _lastOpenedVideoPath.value = null
        }
    }

    /**
     * Removes every entry with the path from the full list and lowers the device's stored count by
     * the number of unreviewed incidents among them. It then drops the path from the published
     * list without a full re-filter. If the path is not in the full list, the early return leaves
     * the state unchanged.
     */
    private fun removeVideoFromState(filePath: String) {
        var removedUnreviewedCount = 0
        synchronized(mediaListLock) {
            val removedIndex = originalVideos.indexOfFirst { it.filePath == filePath }
            if (removedIndex == -1) return
            val removedVideos = originalVideos.filter { it.filePath == filePath }
            removedUnreviewedCount = unreviewedIncidentCount(removedVideos)
            originalVideos.removeAll { video -> video.filePath == filePath }
        }
        decrementIncidentsForReview(removedUnreviewedCount)

        _footageState.value = _footageState.value.copy(
            videos = _footageState.value.videos.toMutableList().also {
                it.removeAll { video -> video.filePath == filePath }
            }
        )
    }

    internal fun unreviewedIncidentCount(videos: List<Video>): Int {
        // An unreviewed incident is a locked file whose flag is false; a null flag does not count.
        return videos.count { it.isLockedFile && it.metadata.isReviewed == false }
    }

    /**
     * Zero, negative counts and saved footage do nothing. Otherwise two removed incidents, for
     * example, send -2 to IncidentsReviewStore.delta.
     */
    internal fun decrementIncidentsForReview(unreviewedCount: Int) {
        if (unreviewedCount <= 0) return
        val key = deviceKey() ?: return
        IncidentsReviewStore.delta(key, -unreviewedCount)
    }

    private fun requestFilterAndSort() {
        // On a conflated channel trySend succeeds until close; after onDestroy the request is
        // dropped.
        filterAndSortTrigger.trySend(Unit)
    }

    /**
     * Copies both full lists under the lock and filters and sorts outside it, so the lock is held
     * only for the copy. Both lists are rebuilt on every call whatever the media type, and
     * isLoading is taken from loadingInProgress.
     */
    internal fun filterAndSort() {
        val filterOption = _footageState.value.filterOption
        val sortOption = _footageState.value.sortOption

        val videosCopy: List<Video>
        val photosCopy: List<Photo>

        synchronized(mediaListLock) {
            videosCopy = originalVideos.toList()
            photosCopy = originalPhotos.toList()
        }

        val filteredVideos = filterOption.filterVideos(videosCopy)
        val sortedVideos = sortOption.sortVideos(filteredVideos)

        val filteredPhotos = filterOption.filterPhotos(photosCopy)
        val sortedPhotos = sortOption.sortPhotos(filteredPhotos)

        _footageState.value = _footageState.value.copy(
            videos = sortedVideos,
            photos = sortedPhotos,
            isLoading = loadingInProgress
        )
    }

    override fun didStartFetchVideos() {
        // Loading flags follow only the shown media type; a video fetch while photos are shown
        // leaves the bar alone.
        if (_footageState.value.mediaType == FootageMediaType.VIDEO) {
            loadingInProgress = true
            _footageState.value = _footageState.value.copy(isLoading = true)
        }
    }

    /**
     * Partial lists during a fetch replace the full list and go through the throttled path, so
     * frequent updates cost at most one pass per 120 ms.
     */
    override fun didLoadVideoList(videos: List<Video>) {
        synchronized(mediaListLock) {
            originalVideos = videos.toMutableList()
        }
        if (_footageState.value.mediaType == FootageMediaType.VIDEO) {
            requestFilterAndSort()
        }
    }

    override fun didEndFetchVideos(videos: List<Video>, incidentsForReview: Int) {
        synchronized(mediaListLock) {
            // Fetched videos come first in their order, followed by earlier entries whose paths
            // the fetch did not return. Fetched [a, b] with earlier [b, c] gives new a, new b, old
            // c, so files seen only in earlier callbacks stay.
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
            // The final list is published directly, clearing the loading bar in the same update.
            loadingInProgress = false
            filterAndSort()
        }
    }

    override fun didDeletedVideo(name: String) {
        val unreviewedRemoved: Int
        synchronized(mediaListLock) {
            // Removes by file name, so every entry with that name goes whatever its folder.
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
            // Upsert by path: a known path is replaced in place and a new one is appended.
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
            // Changes go through the throttled path, unlike additions.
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
            // The list is emptied and refilled in place, so the same list object stays in
            // originalPhotos.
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
            // Each matching entry is replaced by a copy carrying the new flag; other entries are
            // kept as they are.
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
     * The batch form of optimisticReplaceReviewed, always setting the flag to true for every path
     * in the set.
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

    /**
     * Matches by exact path string, with no normalisation.
     */
    private fun originalPhotoMatches(filePath: String, photo: Photo): Boolean {
        return photo.filePath == filePath
    }

    private fun statePhotoMatches(filePath: String, photo: Photo): Boolean {
        return photo.filePath == filePath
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

    /**
     * Loads activities for [month] into the calendar state, serving from the
     * in-memory cache when available.
     */
    fun loadStravaCalendarMonth(month: YearMonth) {
        val currentMonth = _footageState.value.stravaCalendar.selectedMonth
        // Month changes are tracked only when the requested month differs from the one shown.
        if (currentMonth != month) {
            AnalyticsManager.trackEvent(
                AnalyticEvent.STRAVA_CALENDAR_MONTH_CHANGED,
                hashMapOf("month" to month.toString())
            )
        }
        // The previous month load is cancelled first, so a slow load cannot publish over a newer
        // request.
        stravaCalendarMonthLoadJob?.cancel()

        // Re-check auth state directly rather than relying on the _isStravaLoggedIn flag.
        if (!AuthManager.isStravaLoggedIn()) {
            handleStravaTokenInvalid(month)
            return
        }
        _isStravaLoggedIn.value = true

        // A cached month is shown synchronously with no network call; only uncached months are
        // fetched.
        val cached = stravaCalendarMonthCache[month]
        if (cached != null) {
            _footageState.value = _footageState.value.copy(
                stravaCalendar = _footageState.value.stravaCalendar.copy(
                    selectedMonth = month,
                    isMonthLoading = false,
                    errorMessage = null
                )
            )
            applyStravaCalendarMonthActivities(month, cached)
            return
        }

        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(
                selectedMonth = month,
                isMonthLoading = true,
                errorMessage = null
            )
        )

        stravaCalendarMonthLoadJob = viewModelScope.launch {
            try {
                // Fetched on IO. Only rides are kept, sorted by start date, merged into the
                // activity cache (which rebuilds the month map) and saved to disk before display.
                val activities = withContext(Dispatchers.IO) {
                    fetchStravaActivities(month)
                }
                val rides = activities
                    .filter { it.isRideActivity() }
                    .sortedBy { it.startDate }
                mergeIntoStravaCalendarCache(rides)
                persistStravaCalendarCache()

                // Ignore the result if the user has moved to another month meanwhile
                if (_footageState.value.stravaCalendar.selectedMonth != month) return@launch
                // Shows the month from the rebuilt cache rather than the raw fetch, so rides
                // cached earlier for that month are included.
                applyStravaCalendarMonthActivities(month, stravaCalendarMonthCache[month] ?: emptyList())
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the catch-all below does not report a cancelled load
                // as an error.
                throw e
            } catch (e: InvalidStravaToken) {
                // Errors are applied only while the month is still selected.
                if (_footageState.value.stravaCalendar.selectedMonth == month) {
                    handleStravaTokenInvalid(month)
                }
            } catch (e: NoInternetConnection) {
                if (_footageState.value.stravaCalendar.selectedMonth == month) {
                    updateStravaCalendarError("No internet connection. Please connect to the internet and try again.")
                }
            } catch (e: Exception) {
                if (_footageState.value.stravaCalendar.selectedMonth == month) {
                    updateStravaCalendarError(e.message ?: "Unable to load Strava activities.")
                }
            }
        }
    }

    private suspend fun primeStravaCalendar() {
        // Load the disk cache, show the selected month from it, then sync recent activities
        val freshlyLoadedFromDisk = loadStravaCalendarDiskCacheIfNeeded()
        // Runs after the disk load, so the month choice can use cached rides.
        ensureStravaCalendarMonthSelected()
        if (freshlyLoadedFromDisk) {
            val activeMonth = _footageState.value.stravaCalendar.selectedMonth
            stravaCalendarMonthCache[activeMonth]?.let { activities ->
                applyStravaCalendarMonthActivities(activeMonth, activities)
            }
        }
        syncStravaCalendarRecent()
    }

    fun syncStravaCalendarRecent() {
        // Logged out runs the invalid-token path, which clears the caches and the calendar state.
        if (!AuthManager.isStravaLoggedIn()) {
            handleStravaTokenInvalid(_footageState.value.stravaCalendar.selectedMonth)
            return
        }
        _isStravaLoggedIn.value = true
        // Cancel existing sync
        stravaCalendarSyncJob?.cancel()
        stravaCalendarSyncJob = viewModelScope.launch {
            // Show the cached month right away when the disk cache was just loaded
            if (loadStravaCalendarDiskCacheIfNeeded()) {
                val currentMonth = _footageState.value.stravaCalendar.selectedMonth
                stravaCalendarMonthCache[currentMonth]?.let { acts ->
                    applyStravaCalendarMonthActivities(currentMonth, acts)
                }
            }
            val today = LocalDate.now()
            // The month is read once, so the fetch and pruning use it even if the selection changes
            // mid-sync; its rides are shown only while it is still the selected month.
            val selectedMonth = _footageState.value.stravaCalendar.selectedMonth
            var requestedRanges = buildStravaCalendarSyncRanges(today, selectedMonth)
            try {
                val activities = withContext(Dispatchers.IO) { fetchStravaActivities(requestedRanges) }
                val filtered = activities.filter { it.isRideActivity() }
                mergeIntoStravaCalendarCache(filtered)
                // Prune old
                pruneOldStravaCalendarActivities(selectedMonth)
                persistStravaCalendarCache()
                // Apply current month
                val sortedCurrentMonth = stravaCalendarMonthCache[selectedMonth] ?: emptyList()
                if (_footageState.value.stravaCalendar.selectedMonth == selectedMonth) {
                    applyStravaCalendarMonthActivities(selectedMonth, sortedCurrentMonth)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: InvalidStravaToken) {
                // A rejected token resets the calendar to the month selected at that moment.
                handleStravaTokenInvalid(_footageState.value.stravaCalendar.selectedMonth)
            } catch (_: NoInternetConnection) {
                // silent
            } catch (e: Exception) {
                AppFileLogger.log("Strava calendar sync failed: $e")
                if (stravaCalendarActivityCache.isEmpty()) {
                    updateStravaCalendarError(e.message ?: "Unable to refresh Strava activities.")
                }
            }
        }
    }

    // Incoming activities replace cached ones with the same id.
    private fun mergeIntoStravaCalendarCache(incoming: List<StravaActivity>) {
        // associateBy keeps one activity per id, and incoming entries then overwrite. Cached ids
        // 1, 2 and incoming ids 2, 3 give cached 1, incoming 2, incoming 3.
        val merged = stravaCalendarActivityCache.associateBy { it.id }.toMutableMap()
        incoming.forEach { merged[it.id] = it }
        stravaCalendarActivityCache.clear()
        stravaCalendarActivityCache.addAll(merged.values)
        rebuildStravaCalendarMonthCache()
    }

    // Keeps activities of the last six months, plus those in the selected month; undated ones are dropped.
    private fun pruneOldStravaCalendarActivities(selectedMonth: YearMonth?) {
        val cutoffDate = LocalDate.now().minusMonths(STRAVA_CALENDAR_PRUNE_LOOKBACK_MONTHS)
        val pruned = stravaCalendarActivityCache.filter { activity ->
            val start = activity.startLocalDateOrNull() ?: return@filter false
            // A ride seven months back is dropped unless its month is the selected one; one five
            // months back is kept.
            !(start.isBefore(cutoffDate) && (selectedMonth == null || YearMonth.from(start) != selectedMonth))
        }
        // The month map is rebuilt only when something was dropped.
        if (pruned.size != stravaCalendarActivityCache.size) {
            stravaCalendarActivityCache.clear()
            stravaCalendarActivityCache.addAll(pruned)
            rebuildStravaCalendarMonthCache()
        }
    }

    /**
     * Groups by the month of each ride's local start date and sorts each month by local start
     * time. Activities without a date stay in the activity cache but appear in no month.
     */
    private fun rebuildStravaCalendarMonthCache() {
        stravaCalendarMonthCache.clear()
        stravaCalendarActivityCache
            .groupBy { activity -> activity.startLocalDateOrNull()?.let { YearMonth.from(it) } }
            .forEach { (month, activities) ->
                if (month != null) {
                    stravaCalendarMonthCache[month] = activities.sortedBy { it.startLocalDateTimeOrNull() ?: LocalDateTime.MIN }
                }
            }
    }

    /**
     * Saves a copy of the activity cache on the IO dispatcher.
     */
    private suspend fun persistStravaCalendarCache() {
        withContext(Dispatchers.IO) {
            DataBaseManager.saveToCache(
                STRAVA_CALENDAR_CACHE_FILE,
                stravaCalendarActivityCache.toList(),
                ListSerializer(StravaActivity.serializer())
            )
        }
    }

    private fun loadStravaCalendarDiskCache(): List<StravaActivity> {
        val loaded = DataBaseManager.loadFromCache(
            STRAVA_CALENDAR_CACHE_FILE,
            ListSerializer(StravaActivity.serializer())
        )
        // A null result from loadFromCache gives an empty list.
        return loaded ?: emptyList()
    }

    /** Loads the disk cache unless it is already loaded. Returns true when this call performed the load. */
    private suspend fun loadStravaCalendarDiskCacheIfNeeded(): Boolean {
        if (stravaCalendarDiskLoaded) return false
        val disk = withContext(Dispatchers.IO) { loadStravaCalendarDiskCache() }
        // Replaces the in-memory cache rather than merging, so activities fetched before the first
        // disk load are discarded.
        stravaCalendarActivityCache.clear()
        // Keep only ride activities from the disk cache.
        stravaCalendarActivityCache += disk.filter { it.isRideActivity() }
        rebuildStravaCalendarMonthCache()
        stravaCalendarDiskLoaded = true
        return true
    }

    /**
     * Cancels the sync, empties both caches and allows a fresh disk load. It then deletes the
     * cache file and its copy at the legacy location; runCatching swallows errors from the latter.
     */
    private fun clearStravaCalendarCache() {
        stravaCalendarSyncJob?.cancel()
        stravaCalendarMonthCache.clear()
        stravaCalendarActivityCache.clear()
        stravaCalendarDiskLoaded = false
        DataBaseManager.deleteFile(STRAVA_CALENDAR_CACHE_FILE)
        // Also clear from legacy location for migrated cache
        runCatching {
            val legacyFile = File(FileUtils.getTempFolder(), STRAVA_CALENDAR_CACHE_FILE)
            if (legacyFile.exists()) legacyFile.delete()
        }
    }

    /**
     * Moves the cache file from the temp folder root to the path getTempFile gives. It does
     * nothing when there is no legacy file or both paths match, and only deletes the legacy file
     * when the target already exists. renameTo can fail, for example across file systems, so copy
     * then delete is the fallback. runCatching swallows any exception.
     */
    private fun migrateLegacyStravaCalendarCacheLocation() {
        runCatching {
            val legacyFile = File(FileUtils.getTempFolder(), STRAVA_CALENDAR_CACHE_FILE)
            if (!legacyFile.exists()) return
            val targetFile = FileUtils.getTempFile(STRAVA_CALENDAR_CACHE_FILE)
            if (legacyFile.absolutePath == targetFile.absolutePath) return
            if (targetFile.exists()) {
                legacyFile.delete()
                return
            }
            Files.createDirectories(targetFile.toPath().parent)
            if (!legacyFile.renameTo(targetFile)) {
                legacyFile.copyTo(targetFile, overwrite = false)
                legacyFile.delete()
            }
        }
    }

    private fun applyStravaCalendarMonthActivities(
        month: YearMonth,
        activities: List<StravaActivity>,
    ) {
        // The previous activity is kept even if it belongs to another month.
        val previousSelectedActivity = _footageState.value.stravaCalendar.selectedActivity
        // With no previous selection, auto-select the most recent ride that
        // overlaps device video footage.
        val automaticActivity = if (previousSelectedActivity == null) {
            mostRecentActivityOverlappingDeviceVideo(activities)
        } else null
        // The date is the previous selection if it lies in this month, else the auto-picked ride's
        // date. Failing both, it is today for the current month, the last day for a past month and
        // the first day for a future month.
        val defaultDate = _footageState.value.stravaCalendar.selectedDate
            ?.takeIf { YearMonth.from(it) == month }
            ?: automaticActivity?.startLocalDateOrNull()
            ?: when {
                month == YearMonth.now() -> LocalDate.now()
                month.isBefore(YearMonth.now()) -> month.atEndOfMonth()
                else -> month.atDay(1)
            }

        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(
                isMonthLoading = false,
                monthActivities = activities,
                matchedVideoCountByActivity = computeMatchedVideoCountByActivity(activities),
                selectedDate = defaultDate,
                selectedActivity = automaticActivity ?: previousSelectedActivity,
                isActivityLoading = automaticActivity != null,
            ),
        )

        // The auto-picked ride's data is loaded only if the month is still the selected one.
        if (automaticActivity != null && _footageState.value.stravaCalendar.selectedMonth == month) {
            selectStravaCalendarActivity(automaticActivity)
        }
    }

    fun selectStravaCalendarDate(date: LocalDate) {
        val previousDate = _footageState.value.stravaCalendar.selectedDate
        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(
                selectedDate = date,
            ),
        )
        // Date changes are tracked only when the date differs from the previous one.
        if (previousDate != date) {
            AnalyticsManager.trackEvent(
                event = AnalyticEvent.STRAVA_CALENDAR_DATE_SELECTED,
                parameters = hashMapOf("date" to date.toString()),
            )
        }
    }

    fun selectStravaCalendarActivity(activity: StravaActivity) {
        AnalyticsManager.trackEvent(
            event = AnalyticEvent.STRAVA_CALENDAR_ACTIVITY_SELECTED,
            parameters = hashMapOf(
                "activityId" to activity.id.toString(),
                "activityType" to (activity.type ?: ""),
            ),
        )
        // Cancels the previous load, resets the ride's data, segments and error, and selects the
        // ride's date.
        stravaCalendarActivityLoadJob?.cancel()
        val requestId = ++stravaCalendarActivityLoadRequestId
        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(
                selectedActivity = activity,
                selectedDate = activity.startLocalDateOrNull(),
                isActivityLoading = true,
                errorMessage = null,
                selectedActivityData = null,
                matchedSegments = emptyList(),
                selectedSegmentIndex = -1,
            ),
        )

        stravaCalendarActivityLoadJob = viewModelScope.launch {
            try {
                val loadedActivityData = withContext(Dispatchers.IO) {
                    loadActivityData(activity)
                }
                // The result applies only if this is still the latest request and the ride is
                // still selected, so a slow earlier load cannot overwrite a newer one.
                if (!isCurrentStravaActivityLoad(requestId, activity)) return@launch
                val segments = loadedActivityData
                    ?.let(::buildStravaCalendarSegments)
                    .orEmpty()
                // Reconcile the selected helper metric with the metrics this
                // activity actually has.
                val available = loadedActivityData?.availableHelperMetrics().orEmpty()
                val priorSelection = _footageState.value.stravaCalendar.selectedHelperMetric
                // A prior metric that this ride lacks falls back to the first available one; with
                // none available the selection becomes null.
                val reconciledSelection = priorSelection
                    ?.takeIf { it in available }
                    ?: available.firstOrNull()
                _footageState.value = _footageState.value.copy(
                    stravaCalendar = _footageState.value.stravaCalendar.copy(
                        selectedActivityData = loadedActivityData,
                        matchedSegments = segments,
                        selectedSegmentIndex = if (segments.isNotEmpty()) 0 else -1,
                        isActivityLoading = false,
                        errorMessage = if (loadedActivityData == null) {
                            "This Strava ride does not include map data."
                        } else {
                            null
                        },
                        selectedHelperMetric = reconciledSelection,
                    ),
                )
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (invalidToken: InvalidStravaToken) {
                if (isCurrentStravaActivityLoad(requestId, activity)) {
                    handleStravaTokenInvalid(_footageState.value.stravaCalendar.selectedMonth)
                }
            } catch (noInternet: NoInternetConnection) {
                if (isCurrentStravaActivityLoad(requestId, activity)) {
                    // activityLoading = true makes updateStravaCalendarError set isActivityLoading
                    // to false, ending the activity spinner.
                    updateStravaCalendarError("No internet connection. Please connect to the internet and try again.", activityLoading = true)
                }
            } catch (exception: Exception) {
                if (isCurrentStravaActivityLoad(requestId, activity)) {
                    updateStravaCalendarError(exception.message ?: "Unable to load Strava activity.", activityLoading = true)
                }
            }
        }
    }

    /**
     * Force a re-download of the currently-selected activity's data.
     */
    fun retrySelectedStravaCalendarActivity() {
        val activity = _footageState.value.stravaCalendar.selectedActivity ?: return
        // Delete the cached activity files so the activity is fetched again.
        DataBaseManager.deleteFile("detail_activity_strava_${activity.id}.json")
        DataBaseManager.deleteFile("detail_activity_info_${activity.id}.json")
        // Reselecting starts a new load with a new request id.
        selectStravaCalendarActivity(activity)
    }

    fun selectStravaCalendarSegment(index: Int) {
        val segmentCount = _footageState.value.stravaCalendar.matchedSegments.size
        // Ignored with no segments; otherwise the index is clamped, so with 3 segments index 5
        // becomes 2.
        if (segmentCount == 0) return
        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(
                selectedSegmentIndex = index.coerceIn(0, segmentCount - 1),
            ),
        )
    }

    fun selectNextStravaCalendarSegment() {
        val current = _footageState.value.stravaCalendar
        if (current.matchedSegments.isEmpty()) return
        // At the last segment the index stays put.
        selectStravaCalendarSegment((current.selectedSegmentIndex + 1).coerceAtMost(current.matchedSegments.lastIndex))
    }

    fun selectPreviousStravaCalendarSegment() {
        val current = _footageState.value.stravaCalendar
        if (current.matchedSegments.isEmpty()) return
        // At the first segment the index stays at 0.
        selectStravaCalendarSegment((current.selectedSegmentIndex - 1).coerceAtLeast(0))
    }

    fun playSelectedStravaCalendarSegment() {
        val current = _footageState.value.stravaCalendar
        val selectedSegment = current.selectedSegment ?: return
        AnalyticsManager.trackEvent(
            AnalyticEvent.STRAVA_CALENDAR_SEGMENT_PLAY,
            hashMapOf(
                "segmentIndex" to current.selectedSegmentIndex.toString(),
                "totalSegments" to current.matchedSegments.size.toString()
            )
        )
        // The player queue is the matched segments' videos in start-time order; an empty queue
        // falls back to the published list.
        val queue = current.matchedSegments.map { segment -> segment.video }

        openVideo(
            video = selectedSegment.video,
            videos = queue.ifEmpty { _footageState.value.videos }
        )
    }

    /**
     * Moves to the initial month only when no ride is selected and no month load is running, so a
     * chosen ride or pending load is not disturbed.
     */
    fun ensureStravaCalendarMonthSelected() {
        val monthToSelect = determineInitialStravaCalendarMonth()

        val current = _footageState.value.stravaCalendar
        if (current.selectedMonth == monthToSelect) return
        if (current.selectedActivity != null) return
        if (current.isMonthLoading) return

        _footageState.value = _footageState.value.copy(
            stravaCalendar = current.copy(selectedMonth = monthToSelect)
        )
    }

    fun signInWithStrava() {
        viewModelScope.launch {
            val didLogin = AuthManager.launchSignInWithStrava()
            _isStravaLoggedIn.value = AuthManager.isStravaLoggedIn()

            if (!didLogin || !_isStravaLoggedIn.value) return@launch

            // After a successful sign-in the caches are cleared and a fresh sync runs.
            clearStravaCalendarCache()
            syncStravaCalendarRecent()
        }
    }

    /**
     * Cancels the month and activity loads, clears the caches (which also cancels the sync), marks
     * the user logged out and lets AuthManager handle the token in the background. It then empties
     * the calendar state for the given month.
     */
    private fun handleStravaTokenInvalid(month: YearMonth) {
        stravaCalendarMonthLoadJob?.cancel()
        stravaCalendarActivityLoadJob?.cancel()
        clearStravaCalendarCache()
        _isStravaLoggedIn.value = false

        viewModelScope.launch {
            AuthManager.handleInvalidTokenCoroutine()
        }

        val current = _footageState.value.stravaCalendar
        _footageState.value = _footageState.value.copy(
            stravaCalendar = current.copy(
                selectedMonth = month,
                isMonthLoading = false,
                errorMessage = null,
                monthActivities = emptyList(),
                matchedVideoCountByActivity = emptyMap(),
                selectedActivity = null,
                selectedActivityData = null,
                isActivityLoading = false,
                matchedSegments = emptyList(),
                selectedSegmentIndex = -1
            )
        )
    }

    /**
     * Counts full-list videos whose span, from start to start plus duration, overlaps the ride's
     * span, from start to start plus elapsed time; spans that touch at an end count. Durations
     * drop to whole seconds, so 90500 ms gives 90 s. A ride from 10:00 to 11:00 overlaps a
     * 5-minute clip starting at 10:58. An undated ride counts 0, and a missing elapsed time gives
     * the ride zero length.
     */
    private fun deviceVideosOverlappingActivity(activity: StravaActivity): Int {
        val activityStart = activity.startLocalDateTimeOrNull() ?: return 0
        val activityEnd = activityStart.plusSeconds(activity.elapsedTime?.toLong() ?: 0)

        val overlappingDeviceFiles = originalVideos.count { video ->
            val videoStart = video.localDateTimeLikelyCreation
            val videoEnd = videoStart.plusSeconds(video.metadata.durationInMillis / 1000)
            videoStart <= activityEnd && activityStart <= videoEnd
        }

        return overlappingDeviceFiles
    }

    private fun activityOverlapsAnyDeviceVideo(activity: StravaActivity): Boolean {
        return deviceVideosOverlappingActivity(activity) > 0
    }

    /**
     * Rides are checked newest first, and the first with any overlapping video wins.
     */
    private fun mostRecentActivityOverlappingDeviceVideo(activities: List<StravaActivity>): StravaActivity? {
        return activities
            .sortedByDescending { activity -> activity.startLocalDateTimeOrNull() ?: LocalDateTime.MIN }
            .firstOrNull { activity -> activityOverlapsAnyDeviceVideo(activity) }
    }

    /**
     * Maps ride id to overlapping video count, leaving out rides with none.
     */
    private fun computeMatchedVideoCountByActivity(activities: List<StravaActivity>): Map<Long, Int> {
        return activities
            .associate { activity -> activity.id to deviceVideosOverlappingActivity(activity) }
            .filterValues { matchedVideoCount -> matchedVideoCount > 0 }
    }

    /**
     * The current month wins if it has cached rides, else the previous month. After that comes the
     * month of the newest cached ride, then the newest video's month, and finally the current
     * month.
     */
    private fun determineInitialStravaCalendarMonth(): YearMonth {
        val currentMonth = YearMonth.now()
        val currentMonthActivities = stravaCalendarMonthCache[currentMonth].orEmpty()
        if (currentMonthActivities.isNotEmpty()) {
            return currentMonth
        }

        val previousMonth = currentMonth.minusMonths(1)
        val previousMonthActivities = stravaCalendarMonthCache[previousMonth].orEmpty()
        if (previousMonthActivities.isNotEmpty()) {
            return previousMonth
        }

        val newestStravaDate = stravaCalendarActivityCache
            .maxByOrNull { activity -> activity.startLocalDateTimeOrNull() ?: LocalDateTime.MIN }
            ?.startLocalDateOrNull()
        if (newestStravaDate != null) {
            return YearMonth.from(newestStravaDate)
        }

        val newestVideoLocalDate = originalVideos
            .maxByOrNull { video -> video.localDateTimeLikelyCreation }
            ?.localDateTimeLikelyCreation
            ?.toLocalDate()
        if (newestVideoLocalDate != null) {
            return YearMonth.from(newestVideoLocalDate)
        }

        return currentMonth
    }



    /**
     * Uses the same overlap rule against the activity summary's start and end. Segments are sorted
     * by video start, and each carries its slice of the route.
     */
    private fun buildStravaCalendarSegments(activityData: ActivityData): List<StravaCalendarVideoSegment> {
        val activityStart = activityData.summary.startTime
        val activityEnd = activityData.summary.endTime

        return originalVideos
            .map { video ->
                val videoStart = video.localDateTimeLikelyCreation
                val videoEnd = videoStart.plusSeconds(video.metadata.durationInMillis / 1000)
                Triple(video, videoStart, videoEnd)
            }
            .filter { (_, videoStart, videoEnd) ->
                videoStart <= activityEnd && activityStart <= videoEnd
            }
            .sortedBy { (_, videoStart, _) -> videoStart }
            .map { (video, videoStart, videoEnd) ->
                StravaCalendarVideoSegment(
                    video = video,
                    videoStart = videoStart,
                    videoEnd = videoEnd,
                    route = routeForVideoInterval(activityData, videoStart, videoEnd)
                )
            }
    }

    /**
     * Route points recorded during the video, padded by one point on each side.
     * Falls back to the point nearest the video start (and the one after it).
     */
    private fun routeForVideoInterval(
        activityData: ActivityData,
        videoStart: LocalDateTime,
        videoEnd: LocalDateTime
    ): List<GeoPoint> {
        val activityTimes = activityData.time
        val activityPoints = activityData.location
        // Only indexes present in both the time and location lists are used.
        val pointCount = minOf(activityTimes.size, activityPoints.size)
        if (pointCount == 0) return emptyList()

        val selectedIndices = (0 until pointCount)
            .filter { index ->
                val time = activityTimes[index]
                time in videoStart..videoEnd
            }
            .toMutableSet()

        // Pads one point on each side: with points 0 to 9 and 4 to 6 inside, indexes 3 to 7 are
        // used. Clamping keeps the padding within 0 and the last index.
        selectedIndices.minOrNull()?.let { firstInside ->
            selectedIndices.add((firstInside - 1).coerceAtLeast(0))
        }
        selectedIndices.maxOrNull()?.let { lastInside ->
            selectedIndices.add((lastInside + 1).coerceAtMost(pointCount - 1))
        }

        // With no point inside, the nearest point to the video start and the one after it are
        // used. At the last index the pair collapses to one point, since the set holds it once.
        if (selectedIndices.isEmpty()) {
            val nearestIndex = (0 until pointCount).minByOrNull { index ->
                abs(Duration.between(activityTimes[index], videoStart).seconds)
            } ?: return emptyList()
            selectedIndices.add(nearestIndex)
            selectedIndices.add((nearestIndex + 1).coerceAtMost(pointCount - 1))
        }

        return selectedIndices.sorted().map { index -> activityPoints[index] }
    }

    /** Whether a finished load still belongs to the latest request and the currently selected activity. */
    private fun isCurrentStravaActivityLoad(requestId: Long, activity: StravaActivity): Boolean {
        return requestId == stravaCalendarActivityLoadRequestId &&
            _footageState.value.stravaCalendar.selectedActivity?.id == activity.id
    }

    /** The last three months, plus the selected month when it lies outside that window. */
    private fun buildStravaCalendarSyncRanges(
        today: LocalDate,
        selectedMonth: YearMonth
    ): List<Pair<LocalDate, LocalDate>> {
        val recentFrom = today.minusMonths(STRAVA_CALENDAR_SYNC_LOOKBACK_MONTHS)
        val ranges = mutableListOf(recentFrom to today)
        val selectedFrom = selectedMonth.atDay(1)
        val selectedTo = minOf(selectedMonth.atEndOfMonth(), today)
        // The recent window runs from three months before today to today. An older selected month
        // adds its first-to-last-day range, which may overlap the window, while the current month
        // adds nothing. A future month, clipped to today, starts after it ends and adds nothing.
        val selectedOutsideRecentWindow = selectedFrom < recentFrom || selectedTo > today
        if (selectedFrom <= selectedTo && selectedOutsideRecentWindow) {
            ranges.add(selectedFrom to selectedTo)
        }
        return ranges
    }

    /**
     * Ends month loading and sets the message. isActivityLoading is cleared only when
     * activityLoading is true and is left as it was otherwise.
     */
    private fun updateStravaCalendarError(message: String?, activityLoading: Boolean = false) {
        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(
                isMonthLoading = false,
                errorMessage = message,
                isActivityLoading = if (activityLoading) false else _footageState.value.stravaCalendar.isActivityLoading
            )
        )
    }

    private fun StravaActivity.isRideActivity(): Boolean {
        // Reads sportType, falling back to type. Any value ending in "Ride" counts except
        // "VirtualRide", so "GravelRide" is a ride and "Run" is not.
        val value = sportType ?: type ?: return false
        return value.endsWith("Ride") && value != "VirtualRide"
    }

    private fun StravaActivity.startLocalDateOrNull(): LocalDate? {
        // The first ten characters are parsed as an ISO date.
        return startDateLocal?.take(10)?.let { LocalDate.parse(it) }
    }

    internal fun StravaActivity.startLocalDateTimeOrNull(): LocalDateTime? {
        val localDate = startDateLocal ?: return null
        // A trailing Z is removed and the rest is parsed as a local date-time.
        return LocalDateTime.parse(localDate.removeSuffix("Z"))
    }

    // Strava calendar functions

    fun setStravaCalendarHelperMetricEnabled(enabled: Boolean) {
        val current = _footageState.value.stravaCalendar
        val available = current.selectedActivityData?.availableHelperMetrics() ?: emptyList()
        // Disabling keeps the chosen metric. Enabling reconciles it with the ride's available
        // metrics: the first one replaces a missing choice, and null results when none are
        // available.
        val selected = if (!enabled) {
            current.selectedHelperMetric
        } else {
            current.selectedHelperMetric
                ?.takeIf { it in available }
                ?: available.firstOrNull()
        }
        _footageState.value = _footageState.value.copy(
            stravaCalendar = current.copy(
                helperMetricEnabled = enabled,
                selectedHelperMetric = selected
            )
        )
        SettingsManager.updateStravaCalendarHelperMetricEnabled(enabled)
        // The metric setting is saved only when the selection changed.
        if (selected != current.selectedHelperMetric) {
            SettingsManager.updateStravaCalendarHelperMetric(selected)
        }
        AnalyticsManager.trackEvent(
            AnalyticEvent.STRAVA_CALENDAR_HELPER_METRIC_TOGGLED,
            hashMapOf("enabled" to enabled.toString())
        )
    }

    fun setStravaCalendarHelperMetric(metric: HelperMetric) {
        val current = _footageState.value.stravaCalendar
        // Set as given, with no check against the ride's available metrics.
        _footageState.value = _footageState.value.copy(
            stravaCalendar = current.copy(selectedHelperMetric = metric)
        )
        SettingsManager.updateStravaCalendarHelperMetric(metric)
        AnalyticsManager.trackEvent(
            AnalyticEvent.STRAVA_CALENDAR_HELPER_METRIC_CHANGED,
            hashMapOf("metric" to metric.name)
        )
    }

    // Points the selected Strava segment at the segment whose video has the given path.
    private fun syncStravaSegmentToLastOpened(filePath: String) {
        val current = _footageState.value.stravaCalendar
        if (current.selectedActivity == null) {
            return
        }
        // A clip missing from the segments gives -1, which clears the selected segment.
        val newIndex = current.matchedSegments.indexOfFirst { it.video.filePath == filePath }
        if (newIndex == current.selectedSegmentIndex) {
            return
        }
        _footageState.value = _footageState.value.copy(
            stravaCalendar = current.copy(selectedSegmentIndex = newIndex)
        )
    }
}
