/*
 * Keeps the list of connected cameras in step with the scanner, with one VideosManager per camera
 * path. On each scan, the difference from the previous list sorts cameras into new ones and gone
 * ones. New cameras get a manager, a time sync and footage watching. Gone cameras get an event,
 * their manager destroyed, their counts dropped and their screen closed. Video counts are kept as
 * sets of file paths per device key in videoPaths and published as sizes through updateVideoPaths,
 * so repeated reports of one file count once. The init block starts scanning and firmware checks;
 * onDestroy stops the scanner and destroys every manager.
 */
package com.callelia.desktop.ui.screens.devices.list

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.managers.FirmwareVersionsManager
import com.callelia.desktop.managers.ScannerListener
import com.callelia.desktop.managers.ScannerManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.managers.VideosManager
import com.callelia.desktop.models.device.Device
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.ui.screens.devices.detail.DeviceViewModel
import com.callelia.desktop.ui.screens.video_player.VideoPlayerViewModel
import com.callelia.desktop.utils.DevicePathMatcher
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The Devices tab: the cameras the scanner finds, each with the footage read by its own
 * [VideosManager] (which also counts its incidents left to review), and their firmware checked
 * against the manifest. A camera that goes away is announced on [DeviceDisconnectedEvent.events],
 * and its screen closes unless a firmware update is waiting for it to come back.
 *
 * [channel] is the screen's message flow from the router; nothing is sent on it.
 */
class DevicesViewModel(
    private val router: TreeRouter,
    @Suppress("UNUSED_PARAMETER") channel: SharedFlow<Any>,
) : ScannerListener {

    /**
     * It is held in a companion object, so the flow outlives any one DevicesViewModel and every
     * collector sees the same events.
     */
    class DeviceDisconnectedEvent {
        companion object {
            /**
             * tryEmit never suspends the scan callback. With no collectors, an event is dropped.
             * If collectors fall more than 16 events behind, further emits fail and those events
             * are lost.
             */
            private val _events = MutableSharedFlow<Device>(extraBufferCapacity = 16)

            /** Each camera that went away, as it was when it was last seen. */
            val events: SharedFlow<Device> = _events

            internal fun emit(device: Device) {
                _events.tryEmit(device)
            }
        }
    }

    private val _state = MutableStateFlow(DevicesState())
    val state: StateFlow<DevicesState> = _state

    /**
     * The firmware-check and stack-watching coroutines run here until onDestroy cancels the scope.
     */
    private val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The footage of each camera, by its path. */
    private val videosManagers = HashMap<String, VideosManager>()

    /** The videos of each camera by device key, as the managers report them. */
    private val videoPaths = HashMap<String, MutableSet<String>>()

    /** The path of the camera whose screen was opened last. */
    @Volatile
    private var openedPath: String? = null

    init {
        // The listener is set first, so the initial scan's results reach didDevicesScanned.
        // Monitoring for later changes starts after that scan.
        ScannerManager.setListener(this)
        ScannerManager.scanConnectedFlashDrives()
        ScannerManager.startMonitoring()
        viewModelScope.launch {
            // This runs before the collector starts, so the first checkFirmware call happens after
            // getVersions returns.
            FirmwareVersionsManager.getVersions()
            // Developer mode decides whether beta firmware counts, so the check runs again when it changes.
            SettingsManager.isDevMode.collect { checkFirmware() }
        }
        viewModelScope.launch {
            // Back on the list: the device screen's footage view is gone and took its manager's
            // listener and folder monitoring with it, so they are taken back and read again.
            router.childComponentsList.collect { children ->
                val path = openedPath
                // It acts only when the child list is empty and a device screen had been opened.
                // openedPath is cleared first, so this happens once per visit.
                if (children.isEmpty() && path != null) {
                    openedPath = null
                    // The manager is looked up again under the lock. If the camera was unplugged
                    // meanwhile, its manager is gone and nothing restarts.
                    synchronized(videosManagers) { videosManagers[path] }?.let { watchFootage(path, it) }
                }
            }
        }
    }

    /**
     * Managers are destroyed under the same lock the scan callback takes. The scope is then
     * cancelled, which also cancels any pending screen closing.
     */
    fun onDestroy() {
        ScannerManager.stopMonitoring()
        ScannerManager.setListener(null)
        synchronized(videosManagers) {
            videosManagers.values.forEach { it.onDestroy() }
            videosManagers.clear()
        }
        viewModelScope.cancel()
    }

    fun openDevice(device: Device) {
        // A device with no manager for its path is not opened.
        val videosManager = synchronized(videosManagers) { videosManagers[device.path] } ?: return
        // This is recorded before the child is added, so the child-list collector knows which
        // manager to take back when the list shows again.
        openedPath = device.path
        router.addChild(Screens.deviceScreen, DeviceViewModel.DeviceScreenParams(router, device, videosManager))
    }

    /**
     * Cameras are compared by path only; a camera whose path stays the same keeps its manager even
     * if its other fields change. For example, a previous list [A, B] and a new scan [B, C] make A
     * gone and C added.
     */
    override fun didDevicesScanned(devices: List<Device>) {
        val previous = _state.value.devices
        val gone = previous.filter { old -> devices.none { it.path == old.path } }
        val added = devices.filter { new -> previous.none { it.path == new.path } }
        gone.forEach { device ->
            DeviceDisconnectedEvent.emit(device)
            synchronized(videosManagers) { videosManagers.remove(device.path)?.onDestroy() }
            // The key is the normalized mount root, the same key the counts and the screen use.
            updateVideoPaths { remove(DevicePathMatcher.normalizeMount(device.path)) }
            closeDeviceScreen(device)
        }
        added.forEach { device ->
            device.syncTimeIfNeed()
            // Each manager reads that camera's DCIM folder and reports to this view model under
            // the camera's device key.
            val manager = VideosManager(dcim(device.path), this, DevicePathMatcher.normalizeMount(device.path))
            synchronized(videosManagers) { videosManagers[device.path] = manager }
            // Its count starts at 0: a fetch that finds no videos reports none.
            updateVideoPaths { this[DevicePathMatcher.normalizeMount(device.path)] = mutableSetOf() }
            watchFootage(device.path, manager)
        }
        // Every scanned device is checked, including ones already listed, before the new list
        // replaces the old one.
        devices.forEach { FirmwareVersionsManager.checkLatestVersions(it) }
        _state.update { it.copy(devices = devices) }
    }

    /** Checks the listed cameras against the manifest again, on copies so that the list changes. */
    private fun checkFirmware() {
        _state.update { state ->
            state.copy(devices = state.devices.map { it.copy().also(FirmwareVersionsManager::checkLatestVersions) })
        }
    }

    private fun watchFootage(path: String, manager: VideosManager) {
        // The order is: attach the listener, do a full fetch, then monitor the DCIM folder for
        // later changes.
        manager.updateListener(this)
        manager.fetchVideos()
        manager.startMonitoring(dcim(path).path)
    }

    /**
     * Goes back to the list when [device]'s screen is open, unless its firmware is being updated; a
     * player open on it first shows its unplugged dialog, which goes back when dismissed.
     */
    private fun closeDeviceScreen(device: Device) {
        // Finds the first DeviceViewModel on the router's stack. If none is open, there is nothing
        // to close.
        val opened = router.stack.value.firstNotNullOfOrNull { it.viewModel as? DeviceViewModel } ?: return
        if (opened.device.path == device.path && !opened.isFirmwareUpdating) viewModelScope.launch {
            // first returns at once if no player is on the stack. Otherwise it suspends until a
            // stack value without one arrives.
            router.stack.first { stack -> stack.none { it.viewModel is VideoPlayerViewModel } }
            // Pops until one entry remains. For example, a stack of three entries takes two
            // backChild calls.
            while (router.stack.value.size > 1) router.backChild()
        }
    }

    private fun dcim(path: String) = File(path).resolve("DCIM")

    /**
     * Returns null when no content root is found in the video's path. Such videos count for no
     * camera.
     */
    private fun deviceKey(video: Video): String? =
        DevicePathMatcher.contentRootFromVideoPath(video.filePath)?.let(DevicePathMatcher::normalizeMount)

    /** Changes the video paths of the devices and publishes their counts. */
    private fun updateVideoPaths(change: HashMap<String, MutableSet<String>>.() -> Unit) {
        // The change and the snapshot of sizes happen under one lock, so the published counts
        // always come from one consistent map.
        val counts = synchronized(videoPaths) {
            videoPaths.change()
            videoPaths.mapValues { it.value.size }
        }
        _state.update { it.copy(videoCounts = counts) }
    }

    override fun didStartFetchVideos() {
        _state.update { it.copy(isReadingFootage = true) }
    }

    override fun didLoadVideoList(videos: List<Video>) {
        updateVideoPaths {
            // The set of each key found in the listing is replaced. A key absent from the listing
            // keeps its previous set.
            videos.groupBy { deviceKey(it) }.forEach { (key, list) ->
                if (key != null) this[key] = list.map { it.filePath }.toMutableSet()
            }
        }
    }

    /**
     * The paths were taken from the listing ([didLoadVideoList]); the end's list is that listing
     * again, without the videos the folder monitor reported since, so it does not replace them.
     */
    override fun didEndFetchVideos(videos: List<Video>, incidentsForReview: Int) {
        _state.update { it.copy(isReadingFootage = false) }
    }

    override fun didDeletedVideo(name: String) {
        // Videos are matched by file name across all cameras, so a name present on two cameras is
        // removed from both.
        updateVideoPaths { values.forEach { paths -> paths.removeAll { File(it).name == name } } }
    }

    override fun didAddedVideo(video: Video) {
        // getOrPut creates a set for an unknown key. A path already in its set is not added again.
        updateVideoPaths { deviceKey(video)?.let { getOrPut(it) { mutableSetOf() }.add(video.filePath) } }
    }

    override fun didChangedVideo(video: Video) {
        // This is treated as an add. The path set ignores a duplicate, so a changed video is still
        // counted once.
        didAddedVideo(video)
    }
}
