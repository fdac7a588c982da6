package com.callelia.desktop.ui.screens.footage

import com.alphicc.brick.DataContainer
import com.callelia.desktop.managers.PhotosManagerListener
import com.callelia.desktop.managers.VideosManagerListener
import com.callelia.desktop.models.photo.Photo
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.photos.PhotosViewerViewModel
import com.callelia.desktop.ui.screens.video_player.VideoPlayerViewModel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

class FootageViewModel(private val footageType: FootageType) : VideosManagerListener,
    PhotosManagerListener {

    companion object

    /**
     * Holds the filtered and sorted view; the unfiltered lists below are guarded by mediaListLock.
     */
    internal val _footageState = MutableStateFlow(FootageState())
    private val _lastOpenedVideoPath = MutableStateFlow<String?>(null)

    internal var originalPhotos: MutableList<Photo> = mutableListOf()
    internal var originalVideos: MutableList<Video> = mutableListOf()

    internal val mediaListLock = Any()
    /**
     * A conflated channel holds at most one pending signal, so trySend never suspends and a burst
     * of requests collapses into a single pass.
     */
    private val filterAndSortTrigger = Channel<Unit>(Channel.CONFLATED)
    private var loadingInProgress = false

    // Points the selected Strava segment at the segment whose video has the given path.
    private fun syncStravaSegmentToLastOpened(filePath: String) {
        val current = _footageState.value.stravaCalendar
        // With no activity selected there are no segments to point at.
        if (current.selectedActivity == null) {
            return
        }
        // indexOfFirst gives -1 when no segment has this path, and that -1 is stored as the
        // selection.
        val newIndex = current.matchedSegments.indexOfFirst { it.video.filePath == filePath }
        // An unchanged index skips the state write.
        if (newIndex == current.selectedSegmentIndex) {
            return
        }
        _footageState.value = _footageState.value.copy(
            stravaCalendar = current.copy(selectedSegmentIndex = newIndex)
        )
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
            loading = loadingInProgress
        )
    }

    override fun didStartFetchVideos() {
        // Loading is only flagged while videos are shown; a photo fetch leaves this flag alone.
        if (_footageState.value.mediaType == FootageMediaType.VIDEO) {
            loadingInProgress = true
            _footageState.value = _footageState.value.copy(loading = true)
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
        // The month is ensured before loading, so the calendar is reloaded with the newly merged
        // videos.
        if (_footageState.value.viewMode == FootageViewMode.STRAVA_CALENDAR) {
            ensureStravaCalendarMonthSelected()
            loadStravaCalendarMonth(_footageState.value.stravaCalendar.selectedMonth)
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
            _footageState.value = _footageState.value.copy(loading = true)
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
        // Only the displayed list changes; the next filterAndSort rebuilds it from originalVideos.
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
        // The path is stored before the Strava selection is moved to the same video.
        _lastOpenedVideoPath.value = changedVideo.filePath
        syncStravaSegmentToLastOpened(changedVideo.filePath)
    }

    private fun originalVideoMatches(filePath: String, video: Video): Boolean {
        return video.filePath == filePath
    }

    private fun stateVideoMatches(filePath: String, video: Video): Boolean {
        return video.filePath == filePath
    }
}
