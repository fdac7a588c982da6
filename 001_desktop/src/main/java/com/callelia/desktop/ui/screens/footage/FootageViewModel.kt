/*
 * Drives the footage screen for one device mount or one saved-videos folder. It holds the state
 * flows a UI reads: the footage lists, loading, the delete dialog, errors, copy progress, the
 * last-opened badge, the incident count and the Strava login. The full lists live in
 * originalVideos and originalPhotos, which the VideosManager and PhotosManager listener callbacks
 * keep current. Every displayed list in footageState is rebuilt from them through filterAndSort,
 * setFilterOption or setSortOption. The Strava calendar keeps a flat ride cache on disk and in
 * memory, grouped by month, loads months and activity data in cancellable jobs, and matches video
 * time spans to a ride to build map segments. All coroutines run on a Main-dispatcher scope with
 * IO moved off it by withContext, and onDestroy must be called to stop the managers and cancel
 * that scope.
 */
package com.callelia.desktop.ui.screens.footage

import com.alphicc.brick.Component
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.managers.IncidentsReviewStore
import com.callelia.desktop.managers.PhotosManager
import com.callelia.desktop.managers.PhotosManagerListener
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.managers.VideosManager
import com.callelia.desktop.managers.VideosManagerListener
import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.GeoPoint
import com.callelia.desktop.models.photo.Photo
import com.callelia.desktop.models.strava.StravaActivity
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.network.NoInternetConnection
import com.callelia.desktop.network.repository.InvalidStravaToken
import com.callelia.desktop.ui.screens.photos.PhotosViewerScreen
import com.callelia.desktop.ui.screens.photos.PhotosViewerViewModel
import com.callelia.desktop.ui.screens.video_player.VideoPlayerScreen
import com.callelia.desktop.ui.screens.video_player.VideoPlayerViewModel
import com.callelia.desktop.utils.DevicePathMatcher
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.compose.CopyFileState
import com.callelia.desktop.utils.extensions.openFolder
import com.callelia.desktop.router as mainRouter
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

/**
 * For device footage videosPath is the mount root and media is read from its DCIM subfolder; for
 * SAVED_VIDEOS it is the media folder itself. A passed-in externalVideosManager is reused as is,
 * including any fetch it already has running.
 */
class FootageViewModel(
    private val router: TreeRouter,
    private var videosPath: String,
    val footageType: FootageType,
    externalVideosManager: VideosManager? = null
): VideosManagerListener, PhotosManagerListener {

    /**
     * Pending incident count for this device. It is only written from IncidentsReviewStore, so it
     * stays 0 for saved videos, whose deviceKey is null.
     */
    private val _incidentsForReview = MutableStateFlow(0)
    val incidentsForReview: StateFlow<Int> = _incidentsForReview

    /**
     * True while the incidents view is on. toggleIncidentsView flips it together with
     * showOnlyLockedFiles, and setFilterOption clears it whenever that filter ends up off.
     */
    private val _reviewingIncidents = MutableStateFlow(false)
    val reviewingIncidents: StateFlow<Boolean> = _reviewingIncidents

    /**
     * The helper metric fields start from SettingsManager's current values; init fills in
     * mediaType, viewMode and gridSize before any collector runs.
     */
    private val _footageState = MutableStateFlow(
        FootageState(
            stravaCalendar = StravaCalendarState(
                helperMetricEnabled = SettingsManager.stravaCalendarHelperMetricEnabled.value,
                selectedHelperMetric = SettingsManager.stravaCalendarHelperMetric.value
            )
        )
    )
    val footageState: StateFlow<FootageState> = _footageState

    /**
     * A non-null name keeps the delete confirmation open; the path to delete is held separately in
     * deletePath.
     */
    private val _deleteName = MutableStateFlow<String?>(null)
    val deleteName: StateFlow<String?> = _deleteName

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    /**
     * The CopyFileState object is driven in place through startCopy, cancelCopy and reset; this
     * class only reads the flow's value and never replaces it.
     */
    private val _copyFileState = MutableStateFlow(CopyFileState())
    val copyFileState: StateFlow<CopyFileState> = _copyFileState

    /**
     * Path of the most recently opened video, used for the card badge; startLastOpenedFadeTimer
     * sets it back to null.
     */
    private val _lastOpenedVideoPath = MutableStateFlow<String?>(null)
    val lastOpenedVideoPath: StateFlow<String?> = _lastOpenedVideoPath

    /**
     * Both managers are assigned once in init and are stopped in onDestroy.
     */
    private val videosManager: VideosManager
    private val photosManager : PhotosManager
    /**
     * Unfiltered media lists, taken from the managers in init and then kept current by the
     * listener callbacks; the displayed lists are always derived from these.
     */
    private var originalVideos: MutableList<Video>
    private var originalPhotos: MutableList<Photo>
    /** The file to delete, by path: a list change before the confirmation does not move it. */
    private var deletePath: String? = null

    /**
     * Whether the active media type is still fetching. filterAndSort copies it into isLoading, so
     * it must be set before that call.
     */
    private var loadingInProgress = true

    /** File paths optimistically marked reviewed in this session (see markIncidentAsReviewed). */
    private val reviewedFilePaths = linkedSetOf<String>()
    /**
     * Collectors and jobs launched here run on the main dispatcher, so the lists and caches they
     * mutate are touched from that thread.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main)

    /**
     * Only one month load and one activity load run at a time; each new request cancels the
     * previous job.
     */
    private var stravaCalendarMonthLoadJob: Job? = null
    private var stravaCalendarActivityLoadJob: Job? = null
    /**
     * Increased by each selectStravaCalendarActivity call, so a result that finishes after a newer
     * selection is recognized as stale and dropped.
     */
    private var stravaCalendarActivityLoadRequestId = 0L

    /**
     * Ride activities grouped per month, rebuilt from [stravaCalendarActivityCache].
     * Only rides in [isRideActivity] are kept.
     */
    private val stravaCalendarMonthCache = linkedMapOf<YearMonth, List<StravaActivity>>()
    /**
     * Flat list of cached rides, one entry per id after merging. It is the only source for the
     * month buckets and the list written to disk.
     */
    private val stravaCalendarActivityCache = mutableListOf<StravaActivity>()

    /** Cancellable background sync (disk already loaded before network). */
    private var stravaCalendarSyncJob: Job? = null

    /**
     * Set once the disk cache has been read into memory; clearStravaCalendarCache resets it so the
     * next sync reads the file again.
     */
    private var stravaCalendarDiskLoaded = false

    /**
     * Read once at construction, then updated by loadStravaCalendarMonth,
     * syncStravaCalendarRecent, signInWithStrava and handleStravaTokenInvalid.
     */
    private val _isStravaLoggedIn = MutableStateFlow(AuthManager.isStravaLoggedIn())
    val isStravaLoggedIn: StateFlow<Boolean> = _isStravaLoggedIn

    /**
     * Order matters here: managers first, then the cache migration, the settings-based state, the
     * collectors, the first fetch and finally folder monitoring.
     */
    init {
        // Example: with a device mount at /media/cam the manager reads /media/cam/DCIM; with
        // SAVED_VIDEOS it reads videosPath directly. The photos manager below uses the same rule.
        videosManager = externalVideosManager ?: VideosManager(
            File(videosPath).let {  if (footageType == FootageType.SAVED_VIDEOS) it else it.resolve("DCIM") }, this, deviceKey()
        )
        photosManager = PhotosManager(
            File(videosPath).let {  if (footageType == FootageType.SAVED_VIDEOS) it else it.resolve("DCIM") }, this
        )
        // The working lists start as the managers' lists; for videos this is replaced below
        // depending on whether a fetch is already running.
        originalVideos = videosManager.originalVideos
        originalPhotos = photosManager.originalPhotos

        // Runs before the view-mode collector can start a sync, so that any disk read finds the
        // file at its current location.
        migrateLegacyStravaCalendarCacheLocation()

        // A stored calendar view mode is downgraded when it is not allowed for this footage type,
        // and the grid size is clamped to MIN_GRID_SIZE..MAX_GRID_SIZE.
        val initialMediaType = SettingsManager.settings.footageMediaType
        _footageState.value = _footageState.value.copy(
            mediaType = initialMediaType,
            viewMode = sanitizeViewMode(SettingsManager.settings.footageViewMode, initialMediaType),
            gridSize = SettingsManager.settings.footageGridSize.coerceIn(MIN_GRID_SIZE, MAX_GRID_SIZE)
        )

        // On each media type emission, loading is recomputed for the new type and the displayed
        // lists are rebuilt from the unfiltered lists.
        viewModelScope.launch {
            SettingsManager.footageMediaType.collect { mt ->
                // Videos show loading only while their fetch runs; a finished fetch is not redone.
                loadingInProgress = mt == FootageMediaType.VIDEO && videosManager.isFetching
                _footageState.value = _footageState.value.copy(isLoading = loadingInProgress, mediaType = mt)
                filterAndSort()
            }
        }

        viewModelScope.launch {
            // A stored or requested calendar mode is sanitized against the current media type; for
            // example, STRAVA_CALENDAR while photos are shown becomes THUMBNAIL_DETAILS.
            SettingsManager.footageViewMode.collect { vm ->
                val clean = sanitizeViewMode(vm, _footageState.value.mediaType)
                _footageState.value = _footageState.value.copy(viewMode = clean)
                // Entering the calendar picks a default month and starts the disk-plus-network
                // ride sync.
                if (clean == FootageViewMode.STRAVA_CALENDAR) {
                    SettingsManager.markFeatureSeen("strava_calendar")
                    ensureStravaCalendarMonthSelected()
                    syncStravaCalendarRecent()
                }
            }
        }

        viewModelScope.launch {
            // The clamp is repeated here because the stored value may come from another writer.
            SettingsManager.footageGridSize.collect { gs ->
                _footageState.value = _footageState.value.copy(gridSize = gs.coerceIn(MIN_GRID_SIZE, MAX_GRID_SIZE))
            }
        }

        // Mirror this device's incident count from IncidentsReviewStore.
        viewModelScope.launch {
            // A map without an entry for this device leaves the last count as it is; saved-videos
            // screens return early because they have no key.
            IncidentsReviewStore.counts.collect { map ->
                val k = deviceKey() ?: return@collect
                if (map.containsKey(k)) _incidentsForReview.value = map[k]!!
            }
        }
        // Only device footage starts an initial count load, because saved videos have no device
        // key.
        deviceKey()?.let { k -> viewModelScope.launch { loadIncidentCount(k) } }

        // Registering here also routes callbacks from a passed-in manager to this instance.
        videosManager.updateListener(this)

        // When no fetch is running, the list is emptied and a fresh fetch fills it through
        // didEndFetchVideos. Otherwise the list the running fetch is filling is adopted, so
        // nothing is fetched twice.
        if (!videosManager.isFetching) {
            originalVideos.clear()
            videosManager.fetchVideos()
        } else {
            originalVideos = videosManager.originalVideos
        }

        // Saved videos are watched at videosPath itself, and device footage at its DCIM folder,
        // matching the folders the managers were built with.
        if (footageType == FootageType.SAVED_VIDEOS) {
            videosManager.startMonitoring(videosPath)

            photosManager.fetchPhotos()
            photosManager.startMonitoring(videosPath)

            // Only saved-videos screens follow the export folder setting.
            didChangeExportFolder()
        } else {
            val deviceVideoFolder = File(videosPath).resolve("DCIM")
            videosManager.startMonitoring(deviceVideoFolder.path)
            photosManager.fetchPhotos()
            photosManager.startMonitoring(deviceVideoFolder.path)
        }
    }

    /**
     * Every emission of the export folder setting sets exportLocationPresent to true in the state.
     */
    private fun didChangeExportFolder() {
        viewModelScope.launch {
            SettingsManager.exportFolder.collect {
                _footageState.value = _footageState.value.copy(exportLocationPresent = true)
            }
        }
    }

    /** Saved videos have no device key; device footage is keyed by its normalized mount path. */
    private fun deviceKey(): String? =
        if (footageType == FootageType.SAVED_VIDEOS) null else DevicePathMatcher.normalizeMount(videosPath)

    /**
     * Clearing the session set lets unreviewed files be written as reviewed again after the
     * refetch.
     */
    fun reload() {
        reviewedFilePaths.clear()
        videosManager.fetchVideos()
    }

    /**
     * Example: with an old path of /mnt/a and a new path of /mnt/b, /mnt/a/DCIM/100/x.mp4 becomes
     * DCIM/100/x.mp4 relative to the old path, which resolves to /mnt/b/DCIM/100/x.mp4.
     */
    fun changeDevicePath(path: String) {
        val previousPath = File(videosPath)
        videosPath = path
        // Paths are rebuilt as the new path plus each file's place under the old one (its DCIM
        // folders), before the managers switch paths, so the displayed lists point at the new mount.
        originalVideos.forEach {
            it.filePath = File(path).resolve(File(it.filePath).relativeTo(previousPath)).path
        }

        originalPhotos.forEach {
            it.filePath = File(path).resolve(File(it.filePath).relativeTo(previousPath)).path
        }

        // The displayed lists are rebuilt from the rewritten paths before the managers switch, so
        // open actions use the new mount.
        filterAndSort()

        // After switching paths, monitoring restarts on the new mount's DCIM folder, matching the
        // folder used in init for device footage.
        videosManager.changePath(path)
        photosManager.changePath(path)

        val deviceVideoFolder = File(videosPath).resolve("DCIM")
        videosManager.startMonitoring(deviceVideoFolder.path)
        photosManager.startMonitoring(deviceVideoFolder.path)
    }

    /**
     * Stops both managers' work before the scope is cancelled.
     */
    fun onDestroy() {
        videosManager.onDestroy()
        photosManager.onDestroy()
        // Ends the settings collectors and the jobs still running: a closed screen follows nothing.
        viewModelScope.cancel()
    }

  /**
   * The index refers to the displayed, filtered and sorted list, not to originalVideos; the same
   * holds for every index-based handler below.
   */
  fun onShowInFolderVideoClicked(index: Int) {
    openFolder(footageState.value.videos[index].filePath)
  }

  fun onShowInFolderPhotoClicked(index: Int) {
    openFolder(footageState.value.photos[index].filePath)
  }

    /**
     * The destination is the export location and the file name joined with "/"; CopyFileState
     * tracks the progress and the result.
     */
    fun onCopyVideoClicked(index: Int) {
        val exportLocation = SettingsManager.settings.exportLocation
        val video = footageState.value.videos[index]
        val destination = exportLocation + "/" + video.name
        _copyFileState.value.startCopy(video.filePath, destination)
    }

    fun onDetailVideoClicked(index: Int) {
        val video = footageState.value.videos[index]
        openVideo(video)
    }

    fun onDetailPhotoClicked(index: Int) {
        val photo = footageState.value.photos[index]
        openPhoto(photo)
    }

    fun onCancelVideoCopy() {
        _copyFileState.value.cancelCopy()
    }

    fun onOpenCopiedVideo() {
        // Opens the destination that the last copy recorded in CopyFileState.
        openFolder(_copyFileState.value.state.destination)
    }

    fun onCloseCopiedVideo() {
        _copyFileState.value.reset()
    }

    /**
     * Routes to the delete path for the media type shown now; deletePath already holds the target
     * from the click handler.
     */
    fun onConfirmDelete() {
        if(footageState.value.mediaType == FootageMediaType.VIDEO)
            onConfirmDeleteVideo()
        else
            onConfirmDeletePhoto()
    }

    fun onDeleteVideoClicked(index: Int) {
        // The path is kept until the user confirms or cancels the dialog when askToDelete is set.
        deletePath = footageState.value.videos[index].filePath
        // With askToDelete on, setting the name opens the dialog and the deletion waits for
        // onConfirmDelete; otherwise it happens at once.
        if(SettingsManager.settings.askToDelete)
            _deleteName.value = footageState.value.videos[index].name
        else
            onConfirmDeleteVideo()
    }

    fun onDeletePhotoClicked(index: Int) {
        deletePath = footageState.value.photos[index].filePath
        if(SettingsManager.settings.askToDelete)
            _deleteName.value = footageState.value.photos[index].name
        else
            onConfirmDeletePhoto()
    }

    /**
     * The dialog closes first. deletePath is cleared only after the file is deleted and removed,
     * so on an IOException it keeps its value and the message is shown.
     */
    private fun onConfirmDeleteVideo() {
        _deleteName.value = null
        val videoPath = deletePath
        if(videoPath != null) {
            try {
                FileUtils.deleteFile(videoPath)
                // Removes every entry with that path from both originalVideos and the displayed
                // list.
                removeVideoFromState(videoPath)
                deletePath = null
            } catch (ex: IOException) {
                _errorMessage.value = ex.message
            }
        }
    }

    /**
     * Same flow as for videos: the index lookup only tests presence, and both photo lists then
     * drop all entries with the path.
     */
    private fun onConfirmDeletePhoto() {
        _deleteName.value = null
        val videoPath = deletePath
        if(videoPath != null) {
            try {
                FileUtils.deleteFile(videoPath)
                val originalIndex = originalPhotos.indexOfFirst { it.filePath == videoPath }
                if (originalIndex != -1) {
                    originalPhotos.removeAll { it.filePath == videoPath }
                    val photos = _footageState.value.photos.toMutableList()
                    photos.removeAll { it.filePath == videoPath }
                    _footageState.value = _footageState.value.copy(photos = photos)
                }
                deletePath = null
            } catch (ex: IOException) {
                _errorMessage.value = ex.message
            }
        }
    }

    /**
     * Closing the dialog forgets the pending target, so a later confirm does nothing.
     */
    fun onCancelDelete() {
        _deleteName.value = null
        deletePath = null
    }

    fun onDismissErrorMessage() {
        _errorMessage.value = null
    }

    /**
     * Only the setting is written; the state change arrives through the media type collector in
     * init.
     */
    fun onMediaTypeSelected(type: FootageMediaType) {
        SettingsManager.updateFootageMediaType(type)
    }

    /**
     * The state updates at once and the choice is persisted. If the setting flow emits it, the
     * collector repeats the calendar steps, and the repeated sync cancels the earlier sync job.
     */
    fun onViewModeSelected(mode: FootageViewMode) {
        val clean = sanitizeViewMode(mode, _footageState.value.mediaType)
        _footageState.value = _footageState.value.copy(viewMode = clean)
        SettingsManager.updateFootageViewMode(clean)
        if (clean == FootageViewMode.STRAVA_CALENDAR) {
            SettingsManager.markFeatureSeen("strava_calendar")
            ensureStravaCalendarMonthSelected()
            syncStravaCalendarRecent()
        }
    }

    /** Calendar is only valid for videos on the device (never SAVED_VIDEOS, never photos). */
    private fun sanitizeViewMode(mode: FootageViewMode, mediaType: FootageMediaType): FootageViewMode =
        if (mode == FootageViewMode.STRAVA_CALENDAR && (footageType != FootageType.DEVICE || mediaType != FootageMediaType.VIDEO)) {
            // Example: STRAVA_CALENDAR on SAVED_VIDEOS or with PHOTO selected resolves here; every
            // other mode passes through unchanged.
            FootageViewMode.THUMBNAIL_DETAILS
        } else {
            mode
        }

    /**
     * Example: a requested size below MIN_GRID_SIZE is stored as MIN_GRID_SIZE, and the clamped
     * value is the one persisted.
     */
    fun onGridSizeChanged(size: Int) {
        val v = size.coerceIn(MIN_GRID_SIZE, MAX_GRID_SIZE)
        _footageState.value = _footageState.value.copy(gridSize = v)
        SettingsManager.updateFootageGridSize(v)
    }

    /**
     * Filtering starts again from the unfiltered lists, then the current sort option is applied,
     * so changing the filter never loses files that the previous filter hid.
     */
    fun setFilterOption(filterOption: FootageFilterOption) {
        val oldSortOption = footageState.value.sortOption
        val videos = filterOption.filterVideos(originalVideos)
        val sortedVideos = oldSortOption.sortVideos(videos)

        val photos = filterOption.filterPhotos(originalPhotos)
        val sortedPhotos = oldSortOption.sortPhotos(photos)

        _footageState.value = _footageState.value.copy(
            filterOption = filterOption,
            videos = sortedVideos,
            photos = sortedPhotos,
        )
        // Keeps the incidents flag consistent with the filter, for example when another control
        // turns showOnlyLockedFiles off.
        if (!_footageState.value.filterOption.showOnlyLockedFiles && _reviewingIncidents.value)
            _reviewingIncidents.value = false
    }

    /**
     * The flag is flipped before setFilterOption runs, so when turning the view off that call
     * already sees false and leaves it alone.
     */
    fun toggleIncidentsView() {
        val oldFilterOption = footageState.value.filterOption
        val filterOption = oldFilterOption.copy(showOnlyLockedFiles = !oldFilterOption.showOnlyLockedFiles)
        _reviewingIncidents.value = !_reviewingIncidents.value
        setFilterOption(filterOption)
    }

    /** Marks an incident as reviewed; an unreviewed file is written at most once per session. */
    fun markIncidentAsReviewed(video: Video) {
        // A null isReviewed means the file has no review status, so nothing is written.
        if (video.metadata.isReviewed == null) return
        // Each unreviewed path is written at most once per session: a second call finds it already
        // in reviewedFilePaths and returns. Files already marked true pass this check and are
        // written as true again.
        if (video.metadata.isReviewed == false && !reviewedFilePaths.add(video.filePath)) return

        // Only footageState.videos gets the new flag; originalVideos is not changed here.
        viewModelScope.launch {
            Video.setReviewedStatus(File(video.filePath), true)
            optimisticReplaceReviewed(video.filePath, true)
        }
    }

    /** Flips reviewed / unreviewed for the video at `index`. */
    fun markIncidentAsReviewed(index: Int) {
        // Toggles the status: true becomes false and false becomes true, while an index out of
        // range or a null status does nothing.
        val current = footageState.value
        val video = current.videos.getOrNull(index) ?: return
        val oldIsReviewed = video.metadata.isReviewed ?: return
        val newIsReviewed = !oldIsReviewed

        viewModelScope.launch {
            Video.setReviewedStatus(File(video.filePath), newIsReviewed)
            optimisticReplaceReviewed(video.filePath, newIsReviewed)
        }
    }

    /** Sets every currently unreviewed incident to reviewed. */
    fun markAllIncidentsAsReviewed() {
        // The candidates come from originalVideos, so incidents hidden by the current filter are
        // marked too. Each file is written first, then the displayed list is updated in one step.
        reviewedFilePaths.clear()
        viewModelScope.launch {
            val toMark = originalVideos.filter { it.isLockedFile && it.metadata.isReviewed == false }
            toMark.forEach { Video.setReviewedStatus(File(it.filePath), true) }
            optimisticReplaceReviewedBatch(toMark.map { it.filePath }.toSet())
            // No incident is left unreviewed for this device.
            deviceKey()?.let { IncidentsReviewStore.setCount(it, 0) }
        }
    }

    /**
     * A null argument keeps that part of the current option. Only the already displayed lists are
     * re-sorted; nothing is re-filtered.
     */
    fun setSortOption(type: FootageSortType?, order: FootageSortOrder?) {
        val oldSortOption = footageState.value.sortOption
        val currentSortOption = oldSortOption.copy(
            type = type ?: oldSortOption.type,
            order = order ?: oldSortOption.order
        )

        val videos = currentSortOption.sortVideos(footageState.value.videos)
        val photos = currentSortOption.sortPhotos(footageState.value.photos)

        _footageState.value = _footageState.value.copy(
            sortOption = currentSortOption,
            videos = videos,
            photos = photos
        )
    }

    companion object {
        /**
         * The sync window is 3 months back from today, rides older than 6 months are pruned, and
         * the last-opened badge clears 8000 ms after the player closes.
         */
        private const val STRAVA_CALENDAR_SYNC_LOOKBACK_MONTHS = 3L
        private const val STRAVA_CALENDAR_PRUNE_LOOKBACK_MONTHS = 6L
        private const val STRAVA_CALENDAR_CACHE_FILE = "strava_calendar_activities.json"
        private const val LAST_OPENED_FADE_MS = 8000L
    }

    /** Loads the given calendar month from the in-memory cache or the Strava API. */
    fun loadStravaCalendarMonth(month: YearMonth) {
        // Cancelling first means only the latest requested month can write its result.
        stravaCalendarMonthLoadJob?.cancel()
        // Without a login, the calendar is reset through the invalid-token path, keeping the
        // requested month.
        if (!AuthManager.isStravaLoggedIn()) {
            handleStravaTokenInvalid(month)
            return
        }
        _isStravaLoggedIn.value = true
        // A cache hit shows the month at once without any network call.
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
        // Fetches on IO, keeps rides only and sorts by start time; an activity whose start cannot
        // be parsed sorts first as LocalDateTime.MIN.
        stravaCalendarMonthLoadJob = viewModelScope.launch {
            try {
                val activities = withContext(Dispatchers.IO) { fetchStravaActivities(month) }
                    .filter { isRideActivity(it) }
                    .sortedBy { startLocalDateTimeOrNull(it) ?: LocalDateTime.MIN }
                // The result is merged and saved even if the user has moved to another month, so
                // the work is kept for later.
                mergeIntoStravaCalendarCache(activities)
                persistStravaCalendarCache()
                if (_footageState.value.stravaCalendar.selectedMonth != month) return@launch
                // The month bucket is applied rather than the raw fetch, so it also includes rides
                // for this month that were cached earlier.
                applyStravaCalendarMonthActivities(month, stravaCalendarMonthCache[month] ?: emptyList())
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (ex: InvalidStravaToken) {
                // Errors are shown only if this month is still selected; an abandoned month fails
                // silently.
                if (_footageState.value.stravaCalendar.selectedMonth == month) handleStravaTokenInvalid(month)
            } catch (ex: NoInternetConnection) {
                if (_footageState.value.stravaCalendar.selectedMonth == month)
                    updateStravaCalendarError("No internet connection. Please connect to the internet and try again.")
            } catch (ex: Exception) {
                if (_footageState.value.stravaCalendar.selectedMonth == month)
                    updateStravaCalendarError(ex.message ?: "Unable to load Strava activities.")
            }
        }
    }

    /**
     * Loads the disk cache once and shows it, then upserts rides for the last 3 months plus the
     * selected month range, prunes rides older than 6 months and persists the result.
     */
    fun syncStravaCalendarRecent() {
        // Same login check as for month loads, reusing the currently selected month.
        if (!AuthManager.isStravaLoggedIn()) {
            handleStravaTokenInvalid(_footageState.value.stravaCalendar.selectedMonth)
            return
        }
        _isStravaLoggedIn.value = true
        stravaCalendarSyncJob?.cancel()
        // A new sync cancels the previous one, so only one sync writes the cache at a time.
        stravaCalendarSyncJob = viewModelScope.launch {
            // The first sync after construction or after a clear shows the disk cache before the
            // network call, so cached rides appear while the network is still loading.
            if (!stravaCalendarDiskLoaded) {
                val disk = withContext(Dispatchers.IO) { loadStravaCalendarDiskCache() }
                stravaCalendarActivityCache.clear()
                stravaCalendarActivityCache.addAll(disk.filter { isRideActivity(it) })
                rebuildStravaCalendarMonthCache()
                stravaCalendarDiskLoaded = true
                val diskMonth = _footageState.value.stravaCalendar.selectedMonth
                stravaCalendarMonthCache[diskMonth]?.let { applyStravaCalendarMonthActivities(diskMonth, it) }
            }

            val today = LocalDate.now()
            // The month is captured before the network call. It is the month protected from pruning,
            // even if the selection changes during the fetch, and is shown only while still selected.
            val selectedMonthAtStart = _footageState.value.stravaCalendar.selectedMonth
            // One range for the recent window, plus the selected month when it is not already
            // covered.
            val ranges = buildStravaCalendarSyncRanges(today, selectedMonthAtStart)

            try {
                // fetchStravaRides is called on IO and its result is filtered to rides again
                // before merging.
                val newActivities = withContext(Dispatchers.IO) { fetchStravaRides(ranges) }
                    .filter { isRideActivity(it) }
                mergeIntoStravaCalendarCache(newActivities)
                // Pruning runs after merging, so rides just fetched for an old selected month are
                // kept.
                pruneOldStravaCalendarActivities(selectedMonthAtStart)
                persistStravaCalendarCache()
                if (_footageState.value.stravaCalendar.selectedMonth == selectedMonthAtStart)
                    applyStravaCalendarMonthActivities(selectedMonthAtStart, stravaCalendarMonthCache[selectedMonthAtStart] ?: emptyList())
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (ex: InvalidStravaToken) {
                // An invalid token resets the calendar for whichever month is selected now.
                handleStravaTokenInvalid(_footageState.value.stravaCalendar.selectedMonth)
            } catch (ex: NoInternetConnection) {
                // Disk cache already applied in UI
            } catch (ex: Exception) {
                // Generic failures show an error only when nothing is cached to display.
                if (stravaCalendarActivityCache.isEmpty())
                    updateStravaCalendarError(ex.message ?: "Unable to refresh Strava activities.")
            }
        }
    }

    /** Upsert rides into the cached activity list and refresh per-month buckets. */
    private fun mergeIntoStravaCalendarCache(newActivities: List<StravaActivity>) {
        // Upsert by id: existing rides keep their order and newer copies replace them in place.
        // Example: a cache of [1, 2] merged with [2', 3] gives [1, 2', 3].
        val byId = linkedMapOf<Long, StravaActivity>()
        stravaCalendarActivityCache.forEach { byId[it.id] = it }
        newActivities.forEach { byId[it.id] = it }
        stravaCalendarActivityCache.clear()
        stravaCalendarActivityCache.addAll(byId.values)
        rebuildStravaCalendarMonthCache()
    }

    /**
     * Rides starting on or after today minus 6 months are kept; older rides are kept only if they
     * fall in selectedMonthToKeep, and rides without a parsable start date are dropped.
     */
    private fun pruneOldStravaCalendarActivities(selectedMonthToKeep: YearMonth?) {
        val pruneCutoffDate = LocalDate.now().minusMonths(STRAVA_CALENDAR_PRUNE_LOOKBACK_MONTHS)
        val kept = stravaCalendarActivityCache.filter { activity ->
            val activityDate = startLocalDateOrNull(activity) ?: return@filter false
            if (!activityDate.isBefore(pruneCutoffDate)) return@filter true
            selectedMonthToKeep != null && YearMonth.from(activityDate) == selectedMonthToKeep
        }
        // The month buckets are rebuilt only when something was actually removed.
        if (kept.size != stravaCalendarActivityCache.size) {
            stravaCalendarActivityCache.clear()
            stravaCalendarActivityCache.addAll(kept)
            rebuildStravaCalendarMonthCache()
        }
    }

    /**
     * Rides are grouped by the year and month of their local start date and each bucket is sorted
     * by start time. Rides whose date is null get no bucket but stay in the flat list.
     */
    private fun rebuildStravaCalendarMonthCache() {
        stravaCalendarMonthCache.clear()
        stravaCalendarActivityCache.groupBy { activity ->
            startLocalDateOrNull(activity)?.let { YearMonth.from(it) }
        }.forEach { (month, activities) ->
            if (month != null) {
                stravaCalendarMonthCache[month] = activities.sortedBy { startLocalDateTimeOrNull(it) ?: LocalDateTime.MIN }
            }
        }
    }

    /**
     * toList hands the writer a snapshot, so later changes to the cache do not affect the list
     * being written.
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

    /**
     * A null result from the cache load becomes an empty list, so callers never see null.
     */
    private fun loadStravaCalendarDiskCache(): List<StravaActivity> =
        DataBaseManager.loadFromCache(STRAVA_CALENDAR_CACHE_FILE, ListSerializer(StravaActivity.serializer())) ?: emptyList()

    /**
     * Cancels the sync, empties both in-memory caches, allows a fresh disk read, and deletes both
     * the stored file and any leftover copy in the temp folder.
     */
    private fun clearStravaCalendarCache() {
        stravaCalendarSyncJob?.cancel()
        stravaCalendarMonthCache.clear()
        stravaCalendarActivityCache.clear()
        stravaCalendarDiskLoaded = false
        DataBaseManager.deleteFile(STRAVA_CALENDAR_CACHE_FILE)
        runCatching { File(FileUtils.tempFolder, STRAVA_CALENDAR_CACHE_FILE).takeIf { it.exists() }?.delete() }
    }

    /**
     * Moves a cache file left in FileUtils.tempFolder to the location getTempFile gives. If both
     * paths are the same, nothing happens; if the target already exists, the old copy is deleted;
     * otherwise the file is renamed, or copied then deleted when renaming fails. Any exception is
     * swallowed by runCatching.
     */
    private fun migrateLegacyStravaCalendarCacheLocation() {
        runCatching {
            val legacy = File(FileUtils.tempFolder, STRAVA_CALENDAR_CACHE_FILE)
            if (!legacy.exists()) return
            val target = FileUtils.getTempFile(STRAVA_CALENDAR_CACHE_FILE)
            if (legacy.absolutePath == target.absolutePath) return
            if (target.exists()) legacy.delete()
            else {
                target.toPath().parent.let { Files.createDirectories(it) }
                if (!legacy.renameTo(target)) {
                    legacy.copyTo(target, overwrite = false)
                    legacy.delete()
                }
            }
        }
    }

    /**
     * Shows a month's rides and picks the date. An earlier date is kept if it lies in this month;
     * otherwise the auto-selected ride's date is used; otherwise today for the current month, the
     * last day for a past month, or the first day for a future month.
     */
    private fun applyStravaCalendarMonthActivities(month: YearMonth, activities: List<StravaActivity>) {
        val previousSelection = _footageState.value.stravaCalendar.selectedActivity
        // A ride is auto-selected only when none is selected yet, so a user's choice is not
        // replaced.
        val autoSelectCandidate =
            if (previousSelection == null) mostRecentActivityOverlappingDeviceVideo(activities) else null
        val today = LocalDate.now()
        val selectedDate = _footageState.value.stravaCalendar.selectedDate
            ?.takeIf { YearMonth.from(it) == month }
            ?: autoSelectCandidate?.let(::startLocalDateOrNull)
            ?: when {
                month == YearMonth.now() -> today
                month.isBefore(YearMonth.now()) -> month.atEndOfMonth()
                else -> month.atDay(1)
            }
        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(
                isMonthLoading = false,
                activities = activities,
                selectedDate = selectedDate,
                // Open straight to the most recent activity that overlaps device video.
                selectedActivity = autoSelectCandidate ?: previousSelection,
                isActivityLoading = autoSelectCandidate != null
            )
        )
        // The ride data is loaded only if the month shown is still the selected one.
        if (autoSelectCandidate != null && _footageState.value.stravaCalendar.selectedMonth == month) selectStravaCalendarActivity(
            autoSelectCandidate
        )
    }

    fun selectStravaCalendarDate(date: LocalDate) {
        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(selectedDate = date)
        )
    }

    /**
     * Cancels any earlier load, takes a new request id, and clears the data and segments of the
     * previous ride while showing a spinner for this one.
     */
    fun selectStravaCalendarActivity(activity: StravaActivity) {
        stravaCalendarActivityLoadJob?.cancel()
        val requestId = ++stravaCalendarActivityLoadRequestId
        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(
                selectedActivity = activity,
                selectedActivityData = null,
                selectedDate = startLocalDateOrNull(activity),
                isActivityLoading = true,
                errorMessage = null,
                matchedSegments = emptyList(),
                selectedSegmentIndex = -1
            )
        )
        stravaCalendarActivityLoadJob = viewModelScope.launch {
            try {
                val activityData = withContext(Dispatchers.IO) { fetchStravaActivityData(activity) }
                // The result is dropped if a newer selection took a later request id, or if the
                // selected ride changed or was cleared in the meantime.
                if (!isCurrentStravaActivityLoad(requestId, activity)) return@launch
                // Missing activity data gives no segments and no metrics; the state below then
                // shows the no-map-data message.
                val segments = activityData?.let(::buildStravaCalendarSegments).orEmpty()
                val availableMetrics = activityData?.let(::availableHelperMetrics).orEmpty()
                val current = _footageState.value.stravaCalendar
                // Keep the user's metric choice if this activity has it; otherwise fall back to the first
                // available one.
                val nextHelperMetric = when {
                    current.selectedHelperMetric != null && current.selectedHelperMetric in availableMetrics -> current.selectedHelperMetric
                    else -> availableMetrics.firstOrNull()
                }
                _footageState.value = _footageState.value.copy(
                    stravaCalendar = _footageState.value.stravaCalendar.copy(
                        selectedActivityData = activityData,
                        matchedSegments = segments,
                        selectedSegmentIndex = if (segments.isNotEmpty()) 0 else -1,
                        isActivityLoading = false,
                        errorMessage = if (activityData == null) "This Strava ride does not include map data." else null,
                        selectedHelperMetric = nextHelperMetric
                    )
                )
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (ex: InvalidStravaToken) {
                if (isCurrentStravaActivityLoad(requestId, activity)) handleStravaTokenInvalid(_footageState.value.stravaCalendar.selectedMonth)
            } catch (ex: NoInternetConnection) {
                if (isCurrentStravaActivityLoad(requestId, activity))
                    updateStravaCalendarError("No internet connection. Please connect to the internet and try again.", true)
            } catch (ex: Exception) {
                if (isCurrentStravaActivityLoad(requestId, activity))
                    updateStravaCalendarError(ex.message ?: "Unable to load Strava activity.", true)
            }
        }
    }

    /**
     * Example: with 3 segments, index 5 becomes 2 and index -4 becomes 0.
     */
    fun selectStravaCalendarSegment(index: Int) {
        val segments = _footageState.value.stravaCalendar.matchedSegments
        if (segments.isEmpty()) return
        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(selectedSegmentIndex = index.coerceIn(0, segments.lastIndex))
        )
    }

    fun selectNextStravaCalendarSegment() {
        val state = _footageState.value.stravaCalendar
        if (state.matchedSegments.isEmpty()) return
        // From the last segment the index stays put; from -1, the next segment is index 0.
        selectStravaCalendarSegment((state.selectedSegmentIndex + 1).coerceAtMost(state.matchedSegments.lastIndex))
    }

    fun selectPreviousStravaCalendarSegment() {
        val state = _footageState.value.stravaCalendar
        if (state.matchedSegments.isEmpty()) return
        // From index 0 or -1 the previous segment is index 0.
        selectStravaCalendarSegment((state.selectedSegmentIndex - 1).coerceAtLeast(0))
    }

    fun playSelectedStravaCalendarSegment() {
        val segments = _footageState.value.stravaCalendar.matchedSegments
        val selected = _footageState.value.stravaCalendar.selectedSegment ?: return
        // Swipe through the selected ride's videos in activity order; fall back to the full footage list.
        val playlist = segments.map { it.video }.ifEmpty { _footageState.value.videos }
        openVideo(selected.video, videos = playlist)
    }

    /**
     * The default month is applied only when no ride is selected and no month is loading, so an
     * open ride or a pending load keeps its month.
     */
    fun ensureStravaCalendarMonthSelected() {
        val defaultMonth = determineInitialStravaCalendarMonth()
        if (_footageState.value.stravaCalendar.selectedMonth == defaultMonth) return
        if (_footageState.value.stravaCalendar.selectedActivity != null || _footageState.value.stravaCalendar.isMonthLoading) return
        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(selectedMonth = defaultMonth)
        )
    }

    /**
     * The login flag is re-read after the flow. On success the whole cache is cleared, including
     * the disk file, so the following sync fills it only from the network.
     */
    fun signInWithStrava() {
        viewModelScope.launch {
            val success = AuthManager.launchSignInWithStrava()
            _isStravaLoggedIn.value = AuthManager.isStravaLoggedIn()
            if (success && _isStravaLoggedIn.value) {
                clearStravaCalendarCache()
                syncStravaCalendarRecent()
            }
        }
    }

    /**
     * Stops both loads, drops every cached ride, marks the user as logged out and resets the
     * calendar to an empty state while keeping the month. The notification runs in its own
     * coroutine.
     */
    private fun handleStravaTokenInvalid(month: YearMonth) {
        stravaCalendarMonthLoadJob?.cancel()
        stravaCalendarActivityLoadJob?.cancel()
        clearStravaCalendarCache()
        _isStravaLoggedIn.value = false
        viewModelScope.launch { notifyStravaTokenInvalid() }
        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(
                selectedMonth = month,
                isMonthLoading = false,
                errorMessage = null,
                activities = emptyList(),
                selectedActivity = null,
                selectedActivityData = null,
                isActivityLoading = false,
                matchedSegments = emptyList(),
                selectedSegmentIndex = -1
            )
        )
    }

    /**
     * Checks rides newest first and returns the first one whose time span overlaps any video.
     * Example: a ride at 10:00 with an elapsedTime of 3600 s spans 10:00 to 11:00, and a 20-minute
     * video at 10:50 spans 10:50 to 11:10. Both conditions hold, so they overlap. A null
     * elapsedTime gives a ride that lasts zero seconds.
     */
    private fun mostRecentActivityOverlappingDeviceVideo(activities: List<StravaActivity>): StravaActivity? =
        activities
            .sortedByDescending { startLocalDateTimeOrNull(it) ?: LocalDateTime.MIN }
            .firstOrNull { activity ->
                val activityStart = startLocalDateTimeOrNull(activity) ?: return@firstOrNull false
                val activityEnd = activityStart.plusSeconds(activity.elapsedTime ?: 0L)
                originalVideos.any { video ->
                    val videoStart = video.localDateTimeLikelyCreation
                    // Milliseconds are divided with integer division, so 59999 ms counts as 59 s.
                    val videoEnd = videoStart.plusSeconds(video.metadata.durationInMillis / 1000L)
                    videoStart <= activityEnd && activityStart <= videoEnd
                }
            }

    /**
     * Uses the current month if any video was made in it, otherwise the month of the newest video,
     * and the current month when there are no videos.
     */
    private fun determineInitialStravaCalendarMonth(): YearMonth {
        val now = YearMonth.now()
        if (originalVideos.any { YearMonth.from(it.localDateTimeLikelyCreation.toLocalDate()) == now })
            return now
        return originalVideos
            .maxWithOrNull(compareBy { it.localDateTimeLikelyCreation })
            ?.let { YearMonth.from(it.localDateTimeLikelyCreation.toLocalDate()) }
            ?: now
    }

    /**
     * Uses the same closed-interval overlap test as the auto-selection, but against the activity
     * summary's start and end. Segments are ordered by video start time.
     */
    private fun buildStravaCalendarSegments(activityData: ActivityData): List<StravaCalendarVideoSegment> {
        val activityStart = activityData.summary.start
        val activityEnd = activityData.summary.end
        return originalVideos.map { video ->
            val start = video.localDateTimeLikelyCreation
            val end = start.plusSeconds(video.metadata.durationInMillis / 1000L)
            Triple(video, start, end)
        }.filter { (_, start, end) ->
            start <= activityEnd && activityStart <= end
        }.sortedBy { it.second }
            .map { (video, start, end) ->
                StravaCalendarVideoSegment(
                    video = video,
                    startTime = start,
                    endTime = end,
                    route = routeForVideoInterval(activityData, start, end)
                )
            }
    }

    /**
     * Returns the track points recorded during a video. Samples inside start..end are widened by
     * one sample on each side so the line joins the rest of the track. Example: samples at 0, 10,
     * 20 and 30 s with a video from 5 to 25 s give indexes 1 and 2, widened to 0 through 3.
     */
    private fun routeForVideoInterval(
        activityData: ActivityData,
        start: LocalDateTime,
        end: LocalDateTime
    ): List<GeoPoint> {
        val times = activityData.time
        val locations = activityData.location
        if (times.isEmpty() || locations.isEmpty()) return emptyList()
        // Only the indexes that both lists have are used, so times and locations of different
        // lengths cannot go out of range.
        val lastIndex = minOf(times.lastIndex, locations.lastIndex)
        val indexes = (0..lastIndex)
            .filter { index -> !times[index].isBefore(start) && !times[index].isAfter(end) }
            .toMutableSet()
        // The set removes duplicates when widening reaches a bound or an index that is already
        // included.
        indexes.minOrNull()?.let { indexes.add((it - 1).coerceAtLeast(0)) }
        indexes.maxOrNull()?.let { indexes.add((it + 1).coerceAtMost(lastIndex)) }
        // When no sample falls inside the video, the sample nearest to the start and the next one
        // are used. Example: for a video from 12 to 18 s, index 1 (10 s) and index 2 (20 s) are
        // used.
        if (indexes.isEmpty()) {
            val nearest = (0..lastIndex).minByOrNull {
                abs(Duration.between(times[it], start).seconds)
            } ?: return emptyList()
            indexes.add(nearest)
            indexes.add((nearest + 1).coerceAtMost(lastIndex))
        }
        // Indexes are sorted so the points follow the recorded order.
        return indexes.toList().sorted().map { locations[it] }
    }

    /**
     * Both checks are needed: the request id catches newer selections, and the id comparison
     * catches a selection cleared by the invalid-token reset.
     */
    private fun isCurrentStravaActivityLoad(requestId: Long, activity: StravaActivity): Boolean =
        requestId == stravaCalendarActivityLoadRequestId && _footageState.value.stravaCalendar.selectedActivity?.id == activity.id

    /** 3-month window for upsert plus the selected page’s month if it is not already inside that window. */
    private fun buildStravaCalendarSyncRanges(
        today: LocalDate,
        selectedMonth: YearMonth
    ): List<Pair<LocalDate, LocalDate>> {
        // Example: for the current month the start is not before recentStart and the end is capped
        // at today, so no second range is added. A month five months back adds its whole span. A
        // future month ends before it starts and is skipped.
        val recentStart = today.minusMonths(STRAVA_CALENDAR_SYNC_LOOKBACK_MONTHS)
        val ranges = mutableListOf(recentStart to today)
        val selectedStart = selectedMonth.atDay(1)
        val selectedEnd = selectedMonth.atEndOfMonth().coerceAtMost(today)
        val selectedNeedsAnchor = selectedStart < recentStart || selectedEnd > today
        if (selectedStart <= selectedEnd && selectedNeedsAnchor) ranges.add(selectedStart to selectedEnd)
        return ranges
    }

    /**
     * The month spinner is always stopped; the activity spinner stops only when the error comes
     * from an activity load.
     */
    private fun updateStravaCalendarError(message: String, activityLoading: Boolean = false) {
        _footageState.value = _footageState.value.copy(
            stravaCalendar = _footageState.value.stravaCalendar.copy(
                isMonthLoading = false,
                isActivityLoading = if (activityLoading) false else _footageState.value.stravaCalendar.isActivityLoading,
                errorMessage = message
            )
        )
    }

    /**
     * sportType is used first, then type. For example, "EBikeRide" and "Ride" pass, while
     * "VirtualRide", "Run" and a missing type do not.
     */
    private fun isRideActivity(activity: StravaActivity): Boolean {
        val type = activity.sportType ?: activity.type ?: return false
        return type.endsWith("Ride") && type != "VirtualRide"
    }

    /**
     * The first 10 characters are parsed as an ISO date, so a value like the date part followed by
     * "T10:00:00Z" yields just the date. A badly formed value makes LocalDate.parse throw.
     */
    private fun startLocalDateOrNull(activity: StravaActivity): LocalDate? =
        activity.startDateLocal?.take(10)?.let(LocalDate::parse)

    /**
     * The trailing Z is removed and the rest is parsed as a local date-time with no zone
     * conversion.
     */
    private fun startLocalDateTimeOrNull(activity: StravaActivity): LocalDateTime? =
        activity.startDateLocal?.removeSuffix("Z")?.let(LocalDateTime::parse)

    /**
     * Removes every entry with the path from both the unfiltered and the displayed video lists; an
     * unknown path changes nothing.
     */
    private fun removeVideoFromState(filePath: String) {
        val index = originalVideos.indexOfFirst { it.filePath == filePath }
        if(index != -1) {
            originalVideos.removeAll { it.filePath == filePath }
            val videos = _footageState.value.videos.toMutableList()
            videos.removeAll { it.filePath == filePath }
            _footageState.value = _footageState.value.copy(videos = videos)
        }
    }

    /**
     * Turning the metric off keeps the choice. Turning it on keeps the choice if this ride offers
     * it, otherwise takes the first available metric, or null without data. The metric setting is
     * written only when it changed.
     */
    fun setStravaCalendarHelperMetricEnabled(enabled: Boolean) {
        val state = _footageState.value.stravaCalendar
        val availableMetrics = state.selectedActivityData?.let(::availableHelperMetrics).orEmpty()
        val nextMetric = when {
            !enabled -> state.selectedHelperMetric   // unticking only hides the panel; keep the choice
            state.selectedHelperMetric != null && state.selectedHelperMetric in availableMetrics -> state.selectedHelperMetric
            else -> availableMetrics.firstOrNull()
        }
        _footageState.value = _footageState.value.copy(
            stravaCalendar = state.copy(
                helperMetricEnabled = enabled,
                selectedHelperMetric = nextMetric
            )
        )
        SettingsManager.updateStravaCalendarHelperMetricEnabled(enabled)
        if (nextMetric != state.selectedHelperMetric) SettingsManager.updateStravaCalendarHelperMetric(nextMetric)
    }

    /**
     * Stores the chosen metric as is, without checking it against the current ride's available
     * metrics.
     */
    fun setStravaCalendarHelperMetric(metric: HelperMetric) {
        val state = _footageState.value.stravaCalendar
        _footageState.value = _footageState.value.copy(
            stravaCalendar = state.copy(selectedHelperMetric = metric)
        )
        SettingsManager.updateStravaCalendarHelperMetric(metric)
    }

    /**
     * Pushes the photo viewer on the app-wide router. The factory only accepts PhotosScreenParams,
     * and the destructor calls onDestroy on the viewer's model; any other type throws
     * IllegalArgumentException.
     */
    private fun openPhoto(photo: Photo) {
        val videoScreen = Component(
            name = "Photo",
            factory = { _, argument ->
                val params = argument.rawData
                if(params is PhotosViewerViewModel.PhotosScreenParams)
                    PhotosViewerViewModel(
                        router = params.router,
                        initialPhoto = params.photo,
                        photos = params.photos
                    )
                else
                    throw IllegalArgumentException("Argument type incorrect")
            },
            factoryDestructor = { container ->
                val viewModel = container.rawData
                if(viewModel is PhotosViewerViewModel) viewModel.onDestroy() else
                    throw IllegalArgumentException("Argument type incorrect")
            },
            content = { PhotosViewerScreen(it) }
        )

        mainRouter.addChild(
            videoScreen, PhotosViewerViewModel.PhotosScreenParams(
                router = mainRouter,
                photo = photo,
                // Hand over the current filtered photo list so the viewer navigates the same set.
                photos = _footageState.value.photos,
            )
        )
    }

    /**
     * Pushes the player on this screen's router. The playlist defaults to the list displayed now,
     * and callbacks from the player keep this screen's state in step.
     */
    private fun openVideo(
        video: Video,
        startInTrimmingMenu: Boolean = false,
        videos: List<Video> = _footageState.value.videos,
    ) {
        // Cancelling the fade timer keeps the badge from being cleared while a video is being
        // reopened.
        lastOpenedFadeJob?.cancel()
        // Remember the opened video so its card shows the last-opened badge.
        _lastOpenedVideoPath.value = video.filePath

        val videoScreen = Component(
            name = "Video",
            factory = { _, argument ->
                val params = argument.rawData
                if(params is VideoPlayerViewModel.VideoScreenParams)
                    VideoPlayerViewModel(
                        router = params.router,
                        video = params.video,
                        videos = params.videos,
                        footageType = footageType,
                        onIncidentViewed = params.onIncidentViewed,
                        onVideoDeleted = params.onVideoDeleted,
                        onVideoChanged = params.onVideoChanged,
                        onPlayerClosed = params.onPlayerClosed,
                        startInTrimmingMenu = params.startInTrimmingMenu,
                    )
                else
                    throw IllegalArgumentException("Argument type incorrect")
            },
            factoryDestructor = { container ->
                val viewModel = container.rawData
                if(viewModel is VideoPlayerViewModel) viewModel.onDestroy() else
                    throw IllegalArgumentException("Argument type incorrect")
            },
            content = { VideoPlayerScreen(it) }
        )

        // The player receives the filtered list plus callbacks that mark incidents, move the badge
        // and the map segment, remove deleted files, and start the badge fade when the player
        // closes.
        router.addChild(
            videoScreen, VideoPlayerViewModel.VideoScreenParams(
                router = router,
                video = video,
                // Hand over the current filtered video list so the viewer swipes over the same set.
                videos = videos,
                onIncidentViewed = { clickedVideo ->
                    // Only unreviewed incidents get marked as reviewed.
                    if (clickedVideo.isLockedFile && clickedVideo.metadata.isReviewed == false) {
                        // This goes through the path-based overload, whose session set stops a
                        // second write when the opening call below has already marked the same
                        // file.
                        markIncidentAsReviewed(clickedVideo)
                    }
                },
                onVideoChanged = { changedVideo ->
                    // Keep the "last opened" badge and the Strava map segment on the video shown now.
                    _lastOpenedVideoPath.value = changedVideo.filePath
                    syncStravaSegmentToLastOpened(changedVideo.filePath)
                },
                onVideoDeleted = { deletedVideo ->
                    removeVideoFromState(deletedVideo.filePath)
                },
                onPlayerClosed = { startLastOpenedFadeTimer() },
                startInTrimmingMenu = startInTrimmingMenu,
            )
        )

        // If this clip is an untouched incident, close the loop: viewing it counts as reviewed.
        if (video.metadata.isReviewed == false) markIncidentAsReviewed(video)
    }

    /** Clears the "last opened" badge after [LAST_OPENED_FADE_MS]; starting it again restarts the timer. */
    private var lastOpenedFadeJob: Job? = null
    /**
     * Each call restarts the countdown, so only the most recent close clears the badge.
     */
    private fun startLastOpenedFadeTimer() {
        lastOpenedFadeJob?.cancel()
        lastOpenedFadeJob = viewModelScope.launch {
            delay(LAST_OPENED_FADE_MS)
            _lastOpenedVideoPath.value = null
        }
    }

    /** While the map's ride is active, the segment track is driven by the last-opened video. */
    private fun syncStravaSegmentToLastOpened(filePath: String) {
        // A video that is not in the matched segments gives -1, which leaves no segment selected;
        // without a selected ride nothing changes.
        val state = _footageState.value.stravaCalendar
        if (state.selectedActivity == null) return
        val index = state.matchedSegments.indexOfFirst { it.video.filePath == filePath }
        if (index == state.selectedSegmentIndex) return
        _footageState.value = _footageState.value.copy(
            stravaCalendar = state.copy(selectedSegmentIndex = index)
        )
    }

    /**
     * Applies the current filter and sort to the unfiltered lists and publishes loadingInProgress
     * in the same update.
     */
    private fun filterAndSort() {
        val filterOption = footageState.value.filterOption
        val sortOption = footageState.value.sortOption

        val videos = filterOption.filterVideos(originalVideos)
        val sortedVideos = sortOption.sortVideos(videos)

        val photos = filterOption.filterPhotos(originalPhotos)
        val sortedPhotos = sortOption.sortPhotos(photos)
        _footageState.value = _footageState.value.copy(
            videos = sortedVideos,
            photos = sortedPhotos,
            isLoading = loadingInProgress
        )
    }

    /**
     * The spinner is raised only when videos are the type shown.
     */
    override fun didStartFetchVideos() {
        if (footageState.value.mediaType == FootageMediaType.VIDEO)
            _footageState.value = _footageState.value.copy(isLoading = true)
    }

    override fun didEndFetchVideos(videos: List<Video>, incidentsForReview: Int) {
        // Adds only videos the list does not already contain by equality, so entries that are
        // already there stay as they are.
        for (v in videos) if (!originalVideos.contains(v)) originalVideos.add(v)

        if (footageState.value.mediaType == FootageMediaType.VIDEO) {
            loadingInProgress = false
            filterAndSort()
        }

        // In calendar mode, once the videos are known, the default month is chosen again and
        // loaded, so auto-selection can match rides against the fetched videos.
        if (_footageState.value.viewMode == FootageViewMode.STRAVA_CALENDAR) {
            ensureStravaCalendarMonthSelected()
            loadStravaCalendarMonth(_footageState.value.stravaCalendar.selectedMonth)
        }
    }

    /**
     * Removal matches by name, while the other update callbacks match by path.
     */
    override fun didDeletedVideo(name: String) {
        originalVideos.removeAll { it.name == name }

        if (footageState.value.mediaType == FootageMediaType.VIDEO) filterAndSort()
    }

    /**
     * A video already in the list is not added twice.
     */
    override fun didAddedVideo(video: Video) {
        if (!originalVideos.contains(video))
            originalVideos.add(video)

        if (footageState.value.mediaType == FootageMediaType.VIDEO) filterAndSort()
    }

    /**
     * Upsert by path: a known file is replaced in place, and an unknown one is appended.
     */
    override fun didChangedVideo(video: Video) {
        val index = originalVideos.indexOfFirst { it.filePath == video.filePath }
        if (index == -1)
            originalVideos.add(video)
        else
            originalVideos[index] = video

        if (footageState.value.mediaType == FootageMediaType.VIDEO) filterAndSort()
    }

    /**
     * Unlike the video start callback, this also sets loadingInProgress, so a later filterAndSort
     * keeps the spinner on.
     */
    override fun didStartFetchPhotos() {
        if (footageState.value.mediaType == FootageMediaType.PHOTO) {
            loadingInProgress = true
            _footageState.value = _footageState.value.copy(isLoading = true)
        }
    }

    /**
     * The photo list is replaced as a whole, unlike videos, which are merged.
     */
    override fun didEndFetchPhotos(photos: List<Photo>) {
        originalPhotos.clear()
        originalPhotos.addAll(photos)

        if (footageState.value.mediaType == FootageMediaType.PHOTO) {
            loadingInProgress = false
            filterAndSort()
        }
    }

    override fun didDeletedPhoto(name: String) {
        originalPhotos.removeAll { it.name == name }

        if (footageState.value.mediaType == FootageMediaType.PHOTO) filterAndSort()
    }

    /**
     * Appends the photo, then refreshes the displayed lists only while photos are shown.
     */
    override fun didAddedPhoto(photo: Photo) {
        originalPhotos.add(photo)

        if (footageState.value.mediaType == FootageMediaType.PHOTO) filterAndSort()
    }

    /**
     * Upsert by path, as for videos.
     */
    override fun didChangedPhoto(photo: Photo) {
        val index = originalPhotos.indexOfFirst { it.filePath == photo.filePath }
        if (index == -1)
            originalPhotos.add(photo)
        else
            originalPhotos[index] = photo

        if (footageState.value.mediaType == FootageMediaType.PHOTO) filterAndSort()
    }

    /**
     * Replaces only the matching entries in the displayed list with copies carrying the new flag;
     * the other entries keep their identity.
     */
    private fun optimisticReplaceReviewed(filePath: String, reviewed: Boolean) {
        val prev = _footageState.value
        val videos = prev.videos.map {
            if (it.filePath != filePath) return@map it
            it.copy(metadata = it.metadata.copy(isReviewed = reviewed))
        }
        _footageState.value = prev.copy(videos = videos)
    }

    /** Marks every video in [filePaths] as reviewed in a single state update. */
    private fun optimisticReplaceReviewedBatch(filePaths: Set<String>) {
        // Every displayed video whose path is in the set is copied with isReviewed set to true, in
        // one state update.
        val prev = _footageState.value
        var dec = 0
        val videos = prev.videos.map {
            if (it.filePath !in filePaths) return@map it
            if (it.metadata.isReviewed == false) dec++
            it.copy(metadata = it.metadata.copy(isReviewed = true))
        }
        _footageState.value = prev.copy(videos = videos)
    }
}
