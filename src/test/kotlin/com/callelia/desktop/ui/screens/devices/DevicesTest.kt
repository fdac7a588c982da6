/*
 * Drives the devices list and device screens through a TreeRouter while camera folders are
 * created, changed, renamed and deleted on disk. Each test adds the list screen with showList,
 * waits with waitFor for the background scan to catch up with the file system, and reads the list
 * state through devices() and listed(). Every folder made by camera() is recorded, so close() can
 * delete it. Before that, close() pops the router back to the list and calls onDestroy on the
 * list's view model, so scanning stops before the next test.
 */
package com.callelia.desktop.ui.screens.devices

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.TestCameras
import com.callelia.desktop.TestMedia
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.managers.IncidentsReviewStore
import com.callelia.desktop.managers.ScannerManager
import com.callelia.desktop.models.device.ConfigKeys
import com.callelia.desktop.models.device.Device
import com.callelia.desktop.models.device.DeviceType
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.ui.screens.devices.detail.DeviceViewModel
import com.callelia.desktop.ui.screens.devices.list.DevicesViewModel
import com.callelia.desktop.ui.screens.video_player.VideoPlayerViewModel
import com.callelia.desktop.utils.DevicePathMatcher
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.waitFor
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

class DevicesTest {
    /**
     * One router per test instance; the devices list is always its first entry.
     */
    private val router = TreeRouter()
    private val cameras = mutableListOf<File>()

    @AfterTest
    fun close() {
        // Pops one screen at a time but leaves the first, so the list's view model is still
        // reachable for onDestroy.
        while (router.stack.value.size > 1) router.backChild()
        router.stack.value.firstOrNull()?.let { (it.viewModel as DevicesViewModel).onDestroy() }
        cameras.forEach { it.deleteRecursively() }
    }

    /**
     * Each call records the folder for cleanup; a fresh name by default keeps cameras from
     * clashing.
     */
    private fun camera(config: String, name: String = TestCameras.newName(), clips: List<String> = listOf("ride.mp4")) =
        TestCameras.camera(config, name, clips = clips).also { cameras += it }

    private fun devices() = router.stack.value.first().viewModel as DevicesViewModel

    /**
     * Matched by full path; returns null until a scan has listed the folder.
     */
    private fun listed(root: File): Device? = devices().state.value.devices.firstOrNull { it.path == root.path }

    private fun showList() = router.addComponent(Screens.devicesScreen, router)

    @Test
    fun `cameras are listed with their details as they are plugged in, and go when unplugged`() {
        val first = camera(TestCameras.config("FLY6 PRO", "F6P-LIST", "2.1.0"))
        // Tagged as an incident and made read-only, like a locked clip, so the camera holds
        // ride.mp4 plus one incident.
        val incident = TestMedia.clip(
            File(first, "DCIM/100MEDIA/incident.mp4"), "2024-06-02T10:00:00Z",
            tags = mapOf("comment" to "FLY6 PRO", "original_format" to "{IMT=0:01,EIS=1,FW=2.1.0}"),
        ).apply { setWritable(false, false) }
        // Thread-safe, because the collector adds events from a Default dispatcher thread while
        // the test thread reads them.
        val gone = CopyOnWriteArrayList<Device>()
        val collector = CoroutineScope(Dispatchers.Default)
        // UNDISPATCHED runs the collector on this thread up to its first suspension, so collection
        // is already under way before the list starts scanning.
        collector.launch(start = CoroutineStart.UNDISPATCHED) { DevicesViewModel.DeviceDisconnectedEvent.events.collect { gone += it } }

        showList()
        waitFor("the camera") { listed(first) != null }
        val device = listed(first)!!
        assertEquals(first.name, device.name)
        assertEquals("F6P-LIST", device.info.serial)
        assertEquals(DeviceType.FLY6PRO, device.type)
        // Expected values come from the JDK for the same folder, so they hold on any machine.
        assertEquals(Files.getFileStore(first.toPath()).type(), device.fileSystem.format)
        assertEquals(first.totalSpace, device.fileSystem.totalSpace)
        assertEquals(incident.length(), device.fileSystem.usedSpace)
        // Video and incident counts are keyed by the normalized mount path, not the raw path.
        val key = DevicePathMatcher.normalizeMount(first.path)
        // Two videos (ride.mp4 and incident.mp4) and one incident awaiting review.
        waitFor("its footage read") { devices().state.value.videoCounts[key] == 2 && IncidentsReviewStore.deviceCounts.value[key] == 1 }
        // The scan also saves the device list to the cache, keyed by serial.
        val cached = DataBaseManager.loadFromCache(DataBaseManager.DEVICES, ListSerializer(Device.serializer()))!!
        assertTrue(cached.any { it.id == "F6P-LIST" })

        // A second model with LF line breaks, to check it is recognised as a different type.
        val second = camera(TestCameras.config("FLY12 SPORT", "F12-LIST", "2.0.6", lineBreak = "\n"))
        waitFor("the second camera") { listed(second)?.type == DeviceType.FLY12SPORT }
        // Deleting the folder is how a camera is unplugged here.
        first.deleteRecursively()
        // The list drops the camera, and a disconnect event for its path reaches the collector.
        waitFor("the first camera to go") { listed(first) == null && gone.any { it.path == first.path } }
        assertTrue(listed(second) != null)
        // Stops the collector so it does not outlive the test.
        collector.cancel()
    }

    @Test
    fun `a damaged devices cache is listed for the dialog and the scan goes on, writing it anew`() {
        // Under the scanner's lock, so that a scan already running cannot save over it.
        synchronized(ScannerManager) { File(FileUtils.getTempFolder(), DataBaseManager.DEVICES).writeText("not json") }
        // Created after the cache was damaged, so the scan below is the one that reads the bad
        // file.
        val root = camera(TestCameras.config("FLY6 PRO", "F6P-DAMAGED", "2.1.0"))
        showList()
        waitFor("the camera") { listed(root) != null }
        // The unreadable cache is reported through getCorruptedFiles so a dialog can show it.
        assertTrue(DataBaseManager.DEVICES in DataBaseManager.getCorruptedFiles().value)
        // The scan still goes on and writes a fresh, readable cache that includes the new camera.
        val cached = DataBaseManager.loadFromCache(DataBaseManager.DEVICES, ListSerializer(Device.serializer()))!!
        assertTrue(cached.any { it.id == "F6P-DAMAGED" })
    }

    @Test
    fun `the device screen shows the footage, writes a changed setting keeping the line endings, and renames the camera, not onto a name in use`() {
        val root = camera(TestCameras.config("FLY6 PRO", "F6P-SCREEN", "2.1.0"))
        showList()
        waitFor("the camera") { listed(root) != null }
        // Opening pushes the device screen above the list.
        devices().openDevice(listed(root)!!)
        val screen = router.stack.value.last().viewModel as DeviceViewModel

        waitFor("its footage") { screen.footageViewModel.footageState.value.videos.map { it.name } == listOf("ride.mp4") }
        assertEquals("FLY6 PRO", screen.device.type.title)
        // The settings shown for this model and config, in this order.
        assertEquals(listOf(ConfigKeys.TIMEFLAG, ConfigKeys.LIGHT, ConfigKeys.VOLUME, ConfigKeys.LOOP), screen.state.value.settings.map { it.key })

        // Each change goes straight to config.txt, as the file read below shows without any save
        // call.
        screen.changeSetting(ConfigKeys.VOLUME, "2")
        // Index 1 flips the second digit of LIGHT, so 1010 becomes 1110.
        screen.toggleLight(1)
        // The original text with only those two values changed, so line endings and key order must
        // come through untouched.
        val expected = TestCameras.config("FLY6 PRO", "F6P-SCREEN", "2.1.0").replace("VOLUME=1", "VOLUME=2").replace("LIGHT=1010", "LIGHT=1110")
        assertEquals(expected, File(root, "config.txt").readText())
        assertEquals("2", screen.state.value.config["VOLUME"])

        // Writes the defaults; the lines kept by the filter come back sorted: LIGHT=1111, LOOP=0,
        // TIMEFLAG=1, VOLUME=1.
        screen.resetSettings()
        val reset = File(root, "config.txt").readLines().filter { it.startsWith("L") || it.startsWith("V") || it.startsWith("TIMEFLAG") }
        assertEquals(listOf("LIGHT=1111", "LOOP=0", "TIMEFLAG=1", "VOLUME=1"), reset)

        // A second camera whose folder name will be taken as the target.
        val other = camera(TestCameras.config("FLY6 PRO", "F6P-OTHER", "2.1.0"), clips = emptyList())
        // A rename onto a name in use fails: an error shows, the footage stays where it was, the
        // name is unchanged and the device screen stays open.
        screen.renameDevice(other.name)
        waitFor("the failed rename's message") { screen.footageViewModel.errorMessage.value != null }
        assertTrue(File(root, "DCIM/100MEDIA/ride.mp4").exists())
        assertEquals(root.name, screen.state.value.name)
        assertEquals(2, router.stack.value.size)

        // Recorded for cleanup, because a successful rename moves the camera folder here.
        val renamed = File(root.parentFile, TestCameras.newName()).also { cameras += it }
        screen.renameDevice(renamed.name)
        // After a successful rename the device screen closes, the camera is listed only under the
        // new path, and its count moves to the new key.
        waitFor("the renamed camera") {
            router.stack.value.size == 1 && listed(renamed)?.name == renamed.name && listed(root) == null &&
                devices().state.value.videoCounts[DevicePathMatcher.normalizeMount(renamed.path)] == 1
        }
    }

    @Test
    fun `a card's count follows its camera after its screen is closed, and goes with it when unplugged`() {
        val root = camera(TestCameras.config("FLY6 PRO", "F6P-COUNT", "2.1.0"))
        val key = DevicePathMatcher.normalizeMount(root.path)
        showList()
        // One video, from ride.mp4.
        waitFor("the camera's count") { devices().state.value.videoCounts[key] == 1 }
        (2..4).forEach { count ->
            devices().openDevice(listed(root)!!)
            (router.stack.value.last().viewModel as DeviceViewModel).onBackClicked()
            // Each pass opens and closes the device screen, then adds a clip; the count must still
            // follow the card, going 2, 3, 4. The clip is built outside the camera and moved in,
            // so it appears whole.
            val clip = TestMedia.clip(File(TestCameras.offline, "$count-${root.name}.mp4"), "2024-06-01T10:00:00Z")
            assertTrue(clip.renameTo(File(root, "DCIM/100MEDIA/ride$count.mp4")))
            waitFor("the count of $count") { devices().state.value.videoCounts[key] == count }
        }

        // Moving the folder out unplugs the camera; it is recorded so it is deleted even if the
        // test fails here.
        val away = File(TestCameras.offline, root.name).also { cameras += it }
        assertTrue(root.renameTo(away))
        waitFor("the camera gone") { listed(root) == null }
        // DCIM is removed before the folder comes back, so the camera returns with no videos.
        assertTrue(File(away, "DCIM").deleteRecursively() && away.renameTo(root))
        waitFor("the camera back without videos") { listed(root) != null }
        // The count for the key is 0, not the earlier 4, so the old count was dropped when the
        // camera went.
        assertEquals(0, devices().state.value.videoCounts[key])
    }

    @Test
    fun `unplugging the camera of a playing video leaves the player to its dialog, which goes back to the list`() {
        val root = camera(TestCameras.config("FLY6 PRO", "F6P-PLAYER", "2.1.0"))
        showList()
        waitFor("the camera") { listed(root) != null }
        devices().openDevice(listed(root)!!)
        val footage = (router.stack.value.last().viewModel as DeviceViewModel).footageViewModel
        waitFor("its footage") { footage.footageState.value.videos.isNotEmpty() }
        // Opens the first video, which pushes the player as a third screen.
        footage.onDetailVideoClicked(0)
        val player = router.stack.value.last().viewModel as VideoPlayerViewModel

        // Unplugs the camera while its video is open in the player.
        assertTrue(root.renameTo(File(TestCameras.offline, root.name).also { cameras += it }))
        waitFor("the unplugged dialog") { player.showDeviceUnpluggedDialog.value && listed(root) == null }
        // The player is also left blank.
        assertTrue(player.isPlayerBlank.value)
        // All three screens stay until the dialog is dismissed.
        assertEquals(listOf("Devices", "Device", "Video"), router.stack.value.map { it.component.key })
        // Dismissing pops both the player and the device screen, back to the list.
        player.onDismissDeviceUnpluggedDialog()
        waitFor("the list") { router.stack.value.size == 1 }
    }
}
