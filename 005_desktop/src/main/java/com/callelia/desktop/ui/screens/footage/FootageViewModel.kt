/*
 * Backs a footage list screen, either for saved videos or for the DCIM folder of a device, and
 * exposes state flows for the visible list, a pending delete confirmation, errors and file copies.
 * A VideosManager reports fetches and file-system changes through the listener callbacks. These
 * callbacks rewrite originalVideos, the full unfiltered list, and then rebuild footageState.videos
 * through filterAndSort. UI actions pass indices into the visible filtered and sorted list, not
 * into originalVideos. When settings ask for confirmation, a delete takes two steps: onDeleteVideo
 * records the path, and onConfirmDeleteVideo or onCancelDeleteVideo finishes it.
 */
package com.callelia.desktop.ui.screens.footage

import com.alphicc.brick.Component
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.managers.VideosManager
import com.callelia.desktop.managers.VideosManagerListener
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.video_player.VideoPlayerScreen
import com.callelia.desktop.ui.screens.video_player.VideoPlayerViewModel
import com.callelia.desktop.ui.screens.video_player.VideoPlayerViewModel.VideoScreenParams
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.compose.CopyFileState
import com.callelia.desktop.utils.extensions.openFolder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * videosPath is the saved-videos folder or the device mount root; for a device, the DCIM folder
 * under it is what gets fetched and monitored.
 */
class FootageViewModel(
    private val router: TreeRouter,
    private var videosPath: String,
    val footageType: FootageType
) : VideosManagerListener {

    private val _footageState = MutableStateFlow(FootageState())
    val footageState: StateFlow<FootageState> = _footageState

    /**
     * Name shown in the delete confirmation; it is non-null only while a confirmation is pending.
     */
    private val _videoDeleteName = MutableStateFlow<String?>(null)
    val videoDeleteName: StateFlow<String?> = _videoDeleteName

    /**
     * Last delete error; null means none is shown.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    private val _copyFileState = MutableStateFlow(CopyFileState())
    val copyFileState: StateFlow<CopyFileState> = _copyFileState

    /**
     * Saved videos are read from videosPath itself and device footage from its DCIM subfolder;
     * this view model receives the manager's callbacks.
     */
    private val videosManager: VideosManager = VideosManager(
        if (footageType == FootageType.SAVED_VIDEOS) File(videosPath) else File(videosPath).resolve(
            "DCIM"
        ), this
    )
    /** The video to delete, by path: a list change before the confirmation does not move it. */
    private var videoDeletePath: String? = null
    /**
     * Tracks whether a fetch is running, so filterAndSort keeps isLoading true when list changes
     * arrive mid-fetch; it starts true because init fetches at once.
     */
    private var loadingInProgress = true
    /**
     * Main dispatcher scope; the export folder collection in didChangeExportFolder runs here.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main)
    /**
     * Full list before filtering; filterAndSort and setFilterOption derive the visible list from
     * it.
     */
    private var originalVideos = ArrayList<Video>()

    init {
        videosManager.fetchVideos()

        if (footageType == FootageType.SAVED_VIDEOS) {
            videosManager.startMonitoring(videosPath)
            // Only saved videos follow the export folder setting; device footage stays at its
            // mount path until changeDevicePath.
            didChangeExportFolder()
        } else {
            val deviceVideoFolder = File(videosPath).resolve("DCIM")
            videosManager.startMonitoring(deviceVideoFolder.path)
        }
    }

    private fun didChangeExportFolder() {
        viewModelScope.launch {
            // Each emitted export folder replaces videosPath, has its videos fetched, moves
            // monitoring there and rebuilds the visible list.
            SettingsManager.exportFolder.collect { folderPath ->
                videosPath = folderPath
                videosManager.changePath(folderPath)
                videosManager.startMonitoring(folderPath)
                filterAndSort()
            }
        }
    }

    fun reload() {
        videosManager.fetchVideos()
    }

    fun changeDevicePath(path: String) {
        val previousPath = File(videosPath)
        videosPath = path
        // Each file keeps its place under the mount (its DCIM folders) at the new path.
        originalVideos.forEach {
            // Example: previous path /mnt/a, file /mnt/a/DCIM/1.mp4 and new path /mnt/b give
            // /mnt/b/DCIM/1.mp4.
            it.filePath = File(path).resolve(File(it.filePath).relativeTo(previousPath)).path
        }
        filterAndSort()

        // The remapped list is published before the manager and monitoring move to the new path.
        videosManager.changePath(path)

        val deviceVideoFolder = File(videosPath).resolve("DCIM")
        videosManager.startMonitoring(deviceVideoFolder.path)
    }

    fun onDestroy() {
        videosManager.onDestroy()
    }

    fun onShowVideoInFolder(index: Int) {
        // The index points into the visible list; an index past its end throws
        // IndexOutOfBoundsException.
        val video = _footageState.value.videos[index]
        openFolder(video.filePath)
    }

    fun onCopyVideo(index: Int) {
        val exportLocation = SettingsManager.getSettings().exportLocation
        val video = _footageState.value.videos[index]
        val videoPath = video.filePath
        val videoName = video.name

        // Example: export location /out and name a.mp4 give /out/a.mp4, which onOpenCopiedVideo
        // later reads back from copyFileState.
        val destination = "${exportLocation}/${videoName}"
        _copyFileState.value.startCopy(videoPath, destination)
    }

    fun onDetailClicked(index: Int) {
        val video = _footageState.value.videos[index]
        openVideo(video)
    }

    fun onCancelVideoCopy() {
        _copyFileState.value.cancelCopy()
    }

    fun onOpenCopiedVideo() {
        // Opens the folder of the destination recorded for the latest copy.
        val filePath = _copyFileState.value.state.destination
        openFolder(filePath)
    }

    fun onCloseCopiedVideo() {
        _copyFileState.value.reset()
    }

    fun onDeleteVideo(index: Int) {
        // The path is kept, as the displayed list can change before the user confirms.
        videoDeletePath = _footageState.value.videos[index].filePath

        // With askToDelete on, a non-null videoDeleteName is the signal for the UI to ask;
        // otherwise the delete runs at once.
        if (SettingsManager.getSettings().askToDelete) {
            val video = _footageState.value.videos[index]
            val videoName = video.name
            _videoDeleteName.value = videoName
        } else {
            onConfirmDeleteVideo()
        }
    }

    fun onConfirmDeleteVideo() {
        _videoDeleteName.value = null
        // null means no delete is pending, for example after a cancel.
        val videoPath = videoDeletePath
        if (videoPath != null) {
            try {
                FileUtils.deleteFile(videoPath)

                // The video is matched by filePath, because positions in the displayed list do not
                // match positions in originalVideos.
                val index = originalVideos.indexOfFirst { it.filePath == videoPath }
                // A path missing from originalVideos also leaves the visible list untouched.
                if (index != -1) {

                    originalVideos.removeAll { it.filePath == videoPath }
                    // The visible list is edited in place instead of rebuilt, so the current
                    // filter and sort order are kept without running them again.
                    val footageVideos = _footageState.value.videos.toMutableList()
                    footageVideos.removeAll { it.filePath == videoPath }

                    _footageState.value = _footageState.value.copy(
                        videos = footageVideos
                    )
                }

                // Reset only after a successful delete; if deleteFile throws, the path stays set
                // and the message goes to errorMessage.
                videoDeletePath = null
            } catch (ex: Exception) {
                // An exception without a message sets errorMessage to null, the same value
                // onDismissErrorMessage uses for no error.
                _errorMessage.value = ex.message
            }
        }
    }

    fun onCancelDeleteVideo() {
        // Clearing both the name and the stored path makes any later onConfirmDeleteVideo do
        // nothing.
        _videoDeleteName.value = null
        videoDeletePath = null
    }

    fun onDismissErrorMessage() {
        _errorMessage.value = null
    }

    fun setFilterOption(filterOption: FootageFilterOption) {
        val sortOption = _footageState.value.sortOption
        // Filtering starts from originalVideos, so a looser filter brings back videos that an
        // earlier filter hid; the current sort is then applied.
        val videos = filterOption.filter(originalVideos)
        val sortedVideos = sortOption.sort(videos)
        _footageState.value = _footageState.value.copy(videos = sortedVideos, filterOption = filterOption)
    }

    fun setSortOption(type: FootageSortType?, order: FootageSortOrder?) {
        val state = _footageState.value
        val sortOption = state.sortOption
        // A null type or order keeps the current one, so one control can change either part alone.
        val newType = type ?: sortOption.type
        val newOrder = order ?: sortOption.order

        val newSortOption = sortOption.copy(type = newType, order = newOrder)
        // Only the visible list is re-sorted and the filter is not run again, because sorting
        // neither adds nor removes videos.
        val sortedVideos = newSortOption.sort(state.videos)
        _footageState.value = _footageState.value.copy(videos = sortedVideos, sortOption = newSortOption)
    }

    private fun openVideo(video: Video) {
        // The factory builds the player's view model from VideoScreenParams, and the second lambda
        // receives that view model and calls its onDestroy; both throw IllegalArgumentException on
        // a wrong argument type.
        val videoScreen = Component<VideoPlayerViewModel, VideoScreenParams>(
            "Video",
            { _, argument ->
                val params = argument.rawData as? VideoScreenParams
                    ?: throw IllegalArgumentException("Argument type incorrect")
                VideoPlayerViewModel(params.router, params.video)
            },
            {
                val viewModel = it.rawData as? VideoPlayerViewModel
                    ?: throw IllegalArgumentException("Argument type incorrect")
                viewModel.onDestroy()
            },
            content = { composable, _ ->
                VideoPlayerScreen(composable)
            })

        // The player is added as a child in the router tree, and the same router is passed on to
        // the player's view model.
        router.addChild(videoScreen, VideoScreenParams(router, video))
    }

    private fun filterAndSort() {
        val filterOption = _footageState.value.filterOption
        val sortOption = _footageState.value.sortOption
        val videos = filterOption.filter(originalVideos)
        val sortedVideos = sortOption.sort(videos)
        // Unlike setFilterOption, this also copies loadingInProgress into isLoading, since it runs
        // after every listener change.
        _footageState.value = _footageState.value.copy(videos = sortedVideos, isLoading = loadingInProgress)
    }

    // VideosManagerListener
    override fun didStartFetchVideos() {
        loadingInProgress = true
        _footageState.value = _footageState.value.copy(isLoading = true)
    }

    override fun didEndFetchVideos(videos: List<Video>) {
        // The flag is cleared before the rebuild so that the new state reports loading as
        // finished; the fetched list then replaces originalVideos entirely, so videos gone from
        // disk drop out.
        loadingInProgress = false
        originalVideos.clear()
        originalVideos.addAll(videos)
        filterAndSort()
    }

    override fun didDeletedVideo(name: String) {
        // Matches by name, not by path, so every video sharing that name is removed.
        originalVideos.removeAll { it.name == name }
        filterAndSort()
    }

    override fun didAddedVideo(video: Video) {
        // Adds without a duplicate check; didChangedVideo is the callback that updates an entry
        // found by filePath.
        originalVideos.add(video)
        filterAndSort()
    }

    override fun didChangedVideo(video: Video) {
        // An unknown filePath is appended and a known one is replaced in place, keeping its
        // position in originalVideos.
        val index = originalVideos.indexOfFirst { it.filePath == video.filePath }
        if (index == -1) {
            originalVideos.add(video)
        } else {
            originalVideos[index] = video
        }
        filterAndSort()
    }
}
