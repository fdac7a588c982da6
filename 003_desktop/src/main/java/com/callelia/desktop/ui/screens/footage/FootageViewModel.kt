package com.callelia.desktop.ui.screens.footage

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.IncidentsReviewStore
import com.callelia.desktop.managers.PhotosManager
import com.callelia.desktop.managers.PhotosManagerListener
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.managers.VideosManager
import com.callelia.desktop.managers.VideosManagerListener
import com.callelia.desktop.models.strava.StravaActivity
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.utils.compose.CopyFileState
import java.io.File
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class FootageViewModel(
    private val router: TreeRouter,
    private var videosPath: String,
    private val footageType: FootageType,
    externalVideosManager: VideosManager? = null
) : VideosManagerListener, PhotosManagerListener {

    companion object {
        private const val VIDEO_SCREEN_KEY = "Video"
        private const val STRAVA_CALENDAR_SYNC_LOOKBACK_MONTHS = 3L
        private const val STRAVA_CALENDAR_PRUNE_LOOKBACK_MONTHS = 6L
        private const val STRAVA_CALENDAR_CACHE_FILE = "strava_calendar_activities.json"
        private const val LAST_OPENED_FADE_MS = 8000L
    }

    private val _incidentsForReview = MutableStateFlow(0)
    val incidentsForReview: StateFlow<Int> = _incidentsForReview

    private val _reviewingIncidents = MutableStateFlow(false)
    val reviewingIncidents: StateFlow<Boolean> = _reviewingIncidents

    private val _footageState = MutableStateFlow(
        FootageState(
            stravaCalendarState = StravaCalendarState(
                helperMetricEnabled = SettingsManager.stravaCalendarHelperMetricEnabled.value,
                helperMetric = SettingsManager.stravaCalendarHelperMetric.value,
            ),
        ),
    )
    val footageState: StateFlow<FootageState> = _footageState
    private val _deleteName = MutableStateFlow<String?>(null)
    val deleteName: StateFlow<String?> = _deleteName
    private val _errorMessage = MutableStateFlow<String?>(null)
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

    private val _selectedFilePaths = MutableStateFlow<Set<String>>(emptySet())
    val selectedFilePaths: StateFlow<Set<String>> = _selectedFilePaths

    /** Number of files in a pending bulk delete; null when none is pending. */
    private val _bulkDeleteCount = MutableStateFlow<Int?>(null)
    val bulkDeleteCount: StateFlow<Int?> = _bulkDeleteCount

    /** Progress of the running bulk save; null when none is running. */
    private val _bulkSaveProgress = MutableStateFlow<BulkSaveProgress?>(null)
    val bulkSaveProgress: StateFlow<BulkSaveProgress?> = _bulkSaveProgress
    private val _bulkSavedCount = MutableStateFlow<Int?>(null)
    val bulkSavedCount: StateFlow<Int?> = _bulkSavedCount
    private var bulkSaveJob: Job? = null
    /** Destination of the last bulk save. */
    private var lastBulkSaveDestination: String? = null
    private var selectionAnchorPath: String? = null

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
    private var originalVideos: MutableList<Video> = videosManager.originalVideos.toMutableList()
    private var originalPhotos = photosManager.originalPhotos

    /** Guards [originalVideos] and [originalPhotos]. */
    private val mediaListLock = Any()
    /**
     * CONFLATED keeps at most one pending trigger, so any number of requests made during a pass or
     * its 120 ms pause collapse into a single further pass.
     */
    private val filterAndSortTrigger = Channel<Unit>(Channel.CONFLATED)

    private var deleteIndex: Int = -1
    private var loadingInProgress: Boolean = true

    private val reviewedFilePaths = mutableSetOf<String>()

    private val viewModelScope = CoroutineScope(Dispatchers.Main)

    private var stravaCalendarMonthLoadJob: Job? = null
    private var stravaCalendarActivityLoadJob: Job? = null
    private var stravaCalendarActivityLoadRequestId: Long = 0L
    private val stravaCalendarMonthCache = mutableMapOf<YearMonth, List<StravaActivity>>()
    private val stravaCalendarActivityCache = mutableListOf<StravaActivity>()
    private var stravaCalendarSyncJob: Job? = null
    private var stravaCalendarDiskLoaded = false

    private val _isStravaLoggedIn = MutableStateFlow(AuthManager.isStravaLoggedIn())
    val isStravaLoggedIn: StateFlow<Boolean> = _isStravaLoggedIn

    /**
     * True while no child screen keyed "Video" is open; Eagerly starts tracking at construction,
     * and the value starts as true.
     */
    private val isFootageTopScreen = router.childComponentsList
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

        migrateLegacyStravaCalendarCacheLocation()

        val mediaType = SettingsManager.settings.footageMediaType
        // Stored values are sanitized on load; for example, a grid size of 12 becomes 10 and a
        // size of 1 becomes 2.
        _footageState.value = _footageState.value.copy(
            footageMediaType = mediaType,
            footageViewMode = sanitizeViewMode(SettingsManager.settings.footageViewMode, mediaType),
            footageGridSize = SettingsManager.settings.footageGridSize.coerceIn(2, 10),
        )

        viewModelScope.launch {
            SettingsManager.footageMediaType.collect {
                _footageState.value = _footageState.value.copy(footageMediaType = it)
                filterAndSort()
            }
        }

        // Keep footageState.footageViewMode in sync with SettingsManager.
        viewModelScope.launch {
            SettingsManager.footageViewMode.collect { viewMode ->
                val currentMediaType = _footageState.value.footageMediaType
                val sanitized = sanitizeViewMode(viewMode, currentMediaType)
                // Writes only when the sanitized mode differs, so a repeated setting does not
                // produce a new state copy.
                if (sanitized != _footageState.value.footageViewMode) {
                    _footageState.value = _footageState.value.copy(footageViewMode = sanitized)
                }
            }
        }
        // Keep grid page size in sync with SettingsManager.
        viewModelScope.launch {
            SettingsManager.footageGridSize.collect { size ->
                val c = size.coerceIn(2, 10)
                if (c != _footageState.value.footageGridSize) {
                    _footageState.value = _footageState.value.copy(footageGridSize = c)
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
                val byFile = synchronized(mediaListLock) { originalVideos.associateBy { it.file.absolutePath } }
                _footageState.value = _footageState.value.copy(
                    recentlyViewedVideos = VideosManager.computeRecentlyViewedVideos(byFile),
                )
            }
        }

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
        if (!videosManager.isFetching) {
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

}
