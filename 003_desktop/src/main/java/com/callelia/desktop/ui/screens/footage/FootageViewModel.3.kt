package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticScreen
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.AnalyticsProfile
import com.callelia.desktop.managers.PhotosManagerListener
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.managers.VideosManagerListener
import com.callelia.desktop.models.photo.Photo
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.Screen
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.extensions.openFolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class FootageViewModel(
    private val footageType: FootageType,
) :
    VideosManagerListener,
    PhotosManagerListener {

    private val _footageState = MutableStateFlow(FootageState())
    private val _reviewingIncidents = MutableStateFlow(false)
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _isSelectionMode = MutableStateFlow(false)
    private val _bulkDeleteCount = MutableStateFlow<Int?>(null)
    private val _bulkSaveProgress = MutableStateFlow<BulkSaveProgress?>(null)
    private val _bulkSavedCount = MutableStateFlow<Int?>(null)
    // Tracks the in-flight bulk save so it can be cancelled.
    private var bulkSaveJob: Job? = null
    // Where the last bulk save landed — drives the snack-bar "Open Folder" action.
    private var lastBulkSaveDestination: String? = null
    /**
     * Unfiltered lists. Read and write them only while holding mediaListLock.
     */
    private var originalVideos: List<Video> = emptyList()
    private var originalPhotos: List<Photo> = emptyList()
    private val mediaListLock = Any()

    // Paths of files already marked reviewed, so the same file is not marked twice.
    private val reviewedFilePaths = mutableSetOf<String>()

    /**
     * SupervisorJob keeps one failing child from cancelling the others. Main keeps state updates
     * on the UI thread.
     */
    private val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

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

        viewModelScope.launch { confirmBulkDelete(isVideo, this@FootageViewModel, paths) }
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
            bulkSave(videos, this@FootageViewModel, destinationFolder)
        }
    }

    /**
     * Suspends until FileUtils reports completion and resumes with its success flag. The isActive
     * check stops a late completion from resuming a coroutine that was already cancelled.
     */
    private suspend fun copyFileAwaiting(source: String, destination: String): Boolean =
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
            continuation.invokeOnCancellation { }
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
            eventName = AnalyticEvent.FOOTAGE_BULK_ADD_TO_EDITOR,
            properties = hashMapOf(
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
                eventName = AnalyticEvent.FOOTAGE_VIEW_MODE_CHANGED,
                properties = hashMapOf(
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

    private fun sanitizeViewMode(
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
            eventName = AnalyticEvent.INCIDENT_VIEW_TOGGLED,
            properties = hashMapOf(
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
        viewModelScope.launch { markIncidentReviewed(video, !isReviewed, this@FootageViewModel) }
        AnalyticsManager.trackEvent(
            eventName = AnalyticEvent.INCIDENT_MARKED_REVIEWED,
            properties = hashMapOf(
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
        viewModelScope.launch { markIncidentReviewedAt(video, !isReviewed, state, this@FootageViewModel, index) }
        AnalyticsManager.trackEvent(
            eventName = AnalyticEvent.INCIDENT_MARKED_REVIEWED,
            properties = hashMapOf(
                "reviewed" to (!isReviewed).toString(),
                "source" to "index",
            ),
        )
        if (!isReviewed) {
            AnalyticsProfile.incrementProfile("incidentsReviewed")
            AnalyticsProfile.markProfileFlag("usedIncidentReview")
        }
    }
}
