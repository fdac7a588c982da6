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

    private fun handleVideoChanged(changedVideo: Video) {
        // The path is stored before the Strava selection is moved to the same video.
        _lastOpenedVideoPath.value = changedVideo.filePath
        syncStravaSegmentToLastOpened(changedVideo.filePath)
    }

}
