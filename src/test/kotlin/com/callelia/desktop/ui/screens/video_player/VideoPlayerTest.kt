/*
 * Drives the video player screen end to end through the footage list. Each test gets a temp folder
 * with two generated clips, a FootageViewModel over that folder and a router whose only screen is
 * an empty "List". openPlayer clicks a list entry, takes the VideoPlayerViewModel the router
 * pushed and loads it. Playback, seeks and reloads finish off the test thread, so the tests poll
 * the VLC controller's state with waitFor. close pops every pushed screen before destroying the
 * list and deleting the folder, so each test starts from a one-entry stack.
 */
package com.callelia.desktop.ui.screens.video_player

import com.alphicc.brick.Component
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.TestCameras
import com.callelia.desktop.TestMedia
import com.callelia.desktop.WindowManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.settings.VideoPreviewQuality
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.devices.list.DevicesViewModel
import com.callelia.desktop.ui.screens.footage.FootageMediaType
import com.callelia.desktop.ui.screens.footage.FootageType
import com.callelia.desktop.ui.screens.footage.FootageViewMode
import com.callelia.desktop.ui.screens.footage.FootageViewModel
import com.callelia.desktop.ui.screens.video_player.vlcj.VlcComponentPlayerController
import com.callelia.desktop.ui.screens.video_player.vlcj.VlcVideoPlayerController
import com.callelia.desktop.waitFor
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class VideoPlayerTest {
    /**
     * A new folder is made for each test instance and deleted by close; the export folder is
     * pointed here too, so snapshots land in it.
     */
    private val root = Files.createTempDirectory("player").toFile()
    /**
     * The root screen that the player returns to; its content is empty because the tests only look
     * at the stack.
     */
    private val router = TreeRouter().apply { addComponent(Component("List", { _, _ -> Unit }, content = {})) }
    private lateinit var footage: FootageViewModel

    @BeforeTest
    fun openList() {
        // SettingsManager is global and the preview-quality test switches to SD_480, so these
        // values are set again before every list loads.
        SettingsManager.updateFootageMediaType(FootageMediaType.VIDEO)
        SettingsManager.updateFootageViewMode(FootageViewMode.THUMBNAIL_DETAILS)
        SettingsManager.updateVideoPreviewQuality(VideoPreviewQuality.FULL)
        // first.mp4 has the later timestamp and runs 6 s, second.mp4 the earlier one and runs 4 s;
        // the tests rely on first.mp4 being index 0 and tell the clips apart by duration.
        TestMedia.clip(File(root, "first.mp4"), "2024-06-02T10:00:00Z", seconds = 6)
        TestMedia.clip(File(root, "second.mp4"), "2024-06-01T10:00:00Z", seconds = 4)
        SettingsManager.updateExportFolder(root.path)
        footage = FootageViewModel(router, root.path, FootageType.SAVED_VIDEOS)
        // Metadata loads asynchronously, and the durations checked later depend on it.
        waitFor("the list") { footage.footageState.value.videos.size == 2 && footage.footageState.value.videos.all { it.isMetadataLoaded } }
    }

    @AfterTest
    fun close() {
        // Pops every screen a test pushed, down to the List root, even when the test failed
        // partway.
        while (router.stack.value.size > 1) router.backChild()
        footage.onDestroy()
        root.deleteRecursively()
    }

    /**
     * The click pushes the player onto the router's stack; the cast fails if any other screen ends
     * up on top.
     */
    private fun openPlayer(index: Int): VideoPlayerViewModel {
        footage.onDetailVideoClicked(index)
        val player = router.stack.value.last().viewModel as VideoPlayerViewModel
        player.load(true)
        return player
    }

    @Test
    fun `a video opened from the list plays, and its controls and keys act on it`() {
        val viewModel = openPlayer(0)
        val player = viewModel.controller.player as VlcVideoPlayerController
        assertEquals("Video", router.stack.value.last().component.key)
        // The duration window is ±500 ms around the 6 s clip, and the player must start out
        // paused.
        waitFor("the paused start") { player.state.value.duration in 5_500L..6_500L && !player.state.value.isPlaying }

        // Space toggles play and pause through the window's key listener; the !! fails if no
        // listener is registered.
        WindowManager.keyListener!!.onSpacePressed()
        waitFor("playing") { player.state.value.isPlaying && player.state.value.timestamp > 300 }
        // A non-null bitmap shows that decoded frames reach the adapter.
        waitFor("a frame") { player.adapter.imageBitmap != null }
        WindowManager.keyListener!!.onSpacePressed()
        waitFor("paused") { !player.state.value.isPlaying }

        // The check after this seek allows 200 ms either side, because the player lands near the
        // asked time rather than exactly on it.
        player.seekTo(3_000, force = true)
        waitFor("the seek") { player.state.value.timestamp in 2_800L..3_200L }
        player.setPlaybackSpeed(2.0)
        player.toggleSound()
        player.rotateVideo()
        assertEquals(2.0, player.state.value.playbackSpeed)
        assertTrue(player.state.value.isMuted)
        assertTrue(player.state.value.isRotate)

        // The info toggle lives both in the state and in a saved flag, and both must flip
        // together.
        val infoBefore = player.savedToggleVideoInfoState
        player.toggleVideoInfo()
        assertEquals(!infoBefore, player.state.value.isVideoInfoShow)
        assertEquals(!infoBefore, player.savedToggleVideoInfoState)

        player.takeSnapshot()
        // The snapshot is written asynchronously under the video's base name followed by an
        // underscore.
        waitFor("the snapshot") { root.listFiles()!!.any { it.name.startsWith("first_") && it.extension == "jpg" } }

        // The first of two videos has no previous one.
        assertFalse(viewModel.canGoBack())
        // Going forward swaps the video inside the same view model and controller; the 4 s
        // duration confirms that the new clip loaded.
        viewModel.forwardVideo()
        assertEquals("second.mp4", viewModel.video.name)
        waitFor("the next video") { player.state.value.duration in 3_500L..4_500L }
        assertFalse(viewModel.canGoForward())

        viewModel.onBackClicked()
        assertEquals(1, router.stack.value.size)
        // Leaving the player pops it and records the path of the last video shown, the second one,
        // for the list.
        assertEquals(footage.footageState.value.videos[1].filePath, footage.lastOpenedVideoPath.value)
    }

    @Test
    fun `another preview quality reloads the video at the same place`() {
        val player = openPlayer(0).controller.player as VlcVideoPlayerController
        waitFor("the duration") { player.state.value.duration > 0 }
        player.seekTo(4_000, force = true)
        waitFor("the seek") { player.state.value.timestamp in 3_800L..4_200L }
        // The seek shows its frame by stepping the paused player; the reload reads the play state, so it waits for that.
        Thread.sleep(500)

        // Changing the setting is what triggers the reload; the sleep lets the reload begin, so
        // the old frame at 4 s isn't mistaken for the reloaded one.
        SettingsManager.updateVideoPreviewQuality(VideoPreviewQuality.SD_480)
        Thread.sleep(1_500)
        // The window widens to 300 ms because the reload lands near the saved position.
        waitFor("the reloaded place") { player.state.value.timestamp in 3_700L..4_300L && player.adapter.imageBitmap != null }
        waitFor("the smaller frames") { player.adapter.imageBitmap!!.height <= 480 }
    }

    @Test
    fun `media VLC can't open is offered the codec, and a vanished file blanks the player`() {
        // This is a copy of a listed video pointing at a missing file, so VLC cannot open it.
        val unreadable = footage.footageState.value.videos[0].copy(filePath = File(root, "not-there.mp4").path)
        // Built directly rather than from the list, so no screen is pushed and onDestroy has to be
        // called by hand.
        val viewModel = VideoPlayerViewModel(router, unreadable, listOf(unreadable), FootageType.SAVED_VIDEOS)
        (viewModel.controller as VlcComponentPlayerController).load(unreadable, true) {}
        waitFor("the unsupported state") { viewModel.isVideoUnsupported.value }
        // Cancelling the codec offer must clear the unsupported flag.
        viewModel.onCancelDownloadCodec()
        assertFalse(viewModel.isVideoUnsupported.value)
        viewModel.onDestroy()

        val gone = footage.footageState.value.videos[1]
        val player = openPlayer(1)
        // The open video's file is removed; the forwardVideo that follows must blank the player
        // and raise the dialog at once, with no waiting.
        File(gone.filePath).delete()
        player.forwardVideo()
        assertTrue(player.isPlayerBlank.value)
        assertTrue(player.showDeviceUnpluggedDialog.value)
    }

    @Test
    fun `unplugging the camera of the video blanks the player, another camera's does not`() {
        // Both camera folders come from the same config, so only the device identity separates
        // them.
        val config = TestCameras.config("FLY6 PRO", "F6P0001", "2.1.0")
        val camera = TestCameras.camera(config, parent = root)
        val other = TestCameras.camera(config, parent = root)
        // The video sits in the first camera's DCIM folder, which ties it to that camera.
        val video = runBlocking { Video.getVideoFromFile(File(camera, "DCIM/100MEDIA/ride.mp4"))!! }
        val player = VideoPlayerViewModel(router, video, listOf(video), FootageType.DEVICE)
        try {
            // The event for the other camera comes first and must be ignored.
            DevicesViewModel.DeviceDisconnectedEvent.emit(TestCameras.device(other))
            // The player hears the event on the UI thread: once that has run, the other camera has been passed over.
            SwingUtilities.invokeAndWait {}
            assertFalse(player.showDeviceUnpluggedDialog.value)
            DevicesViewModel.DeviceDisconnectedEvent.emit(TestCameras.device(camera))
            waitFor("the unplugged dialog") { player.showDeviceUnpluggedDialog.value }
            assertTrue(player.isPlayerBlank.value)
        } finally {
            // Destroying in finally stops the player's event handling even when an assertion
            // fails.
            player.onDestroy()
        }
    }
}
