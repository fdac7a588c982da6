/*
 * Exercises FootageViewModel on real files: camera and export folders built with TestMedia, read
 * in the background and awaited with waitFor. The tests cover the saved-videos tab following the
 * export folder and the disk, sorting, filtering and view settings, copying, deleting and bulk
 * actions, incident review, month loading in the activity calendar, and the photo viewer. Settings
 * live in the global SettingsManager, so showVideos resets media type and view mode before each
 * test. Every view model opened goes into opened, so close() can destroy it and stop its watchers
 * before the temporary folder is deleted.
 */
package com.callelia.desktop.ui.screens.footage

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.TestMedia
import com.callelia.desktop.waitFor
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.router
import com.callelia.desktop.ui.screens.Screen
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.ui.screens.photos.PhotosViewerViewModel
import com.callelia.desktop.ui.screens.saved_videos.SavedVideosScreenViewModel
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.withSignInServer
import com.callelia.standin.SignInAccount
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.random.Random
import kotlinx.coroutines.runBlocking

class FootageTest {
    /**
     * One temporary folder per test instance, holding cameras, export folders and clips made
     * outside them.
     */
    private val root = Files.createTempDirectory("footage").toFile()
    /**
     * Filled by open(); close() destroys each one.
     */
    private val opened = mutableListOf<FootageViewModel>()

    @BeforeTest
    fun showVideos() {
        // The media type and view mode persist between tests, so every test starts from videos in
        // thumbnail-details mode.
        SettingsManager.updateFootageMediaType(FootageMediaType.VIDEO)
        SettingsManager.updateFootageViewMode(FootageViewMode.THUMBNAIL_DETAILS)
    }

    @AfterTest
    fun close() {
        opened.forEach { it.onDestroy() }
        // Read-only clips are made writable again, so deleteRecursively can remove them.
        root.walkBottomUp().forEach { it.setWritable(true) }
        root.deleteRecursively()
    }

    /** A camera-shaped folder: two rides of different days, a locked incident with its mark, a photo. */
    private fun camera(): File {
        val dcim = File(root, "camera/DCIM/100MEDIA")
        TestMedia.clip(File(dcim, "ride_may.mp4"), "2024-05-01T10:00:00Z")
        TestMedia.clip(File(dcim, "ride_june.mp4"), "2024-06-15T08:00:00Z")
        // Tagged as an incident and made read-only, so it counts as both locked and marked.
        TestMedia.clip(
            File(dcim, "incident.mp4"), "2024-06-16T09:00:00Z",
            tags = mapOf("comment" to "FLY6 PRO", "original_format" to "{IMT=0:01,EIS=1,FW=2.1.0}"),
        ).setWritable(false, false)
        TestMedia.photo(File(dcim, "snap.jpg"))
        // Returns the folder above DCIM, which is what a FootageType.DEVICE view opens.
        return File(root, "camera")
    }

    /**
     * Each view model gets its own router and is recorded for close().
     */
    private fun open(path: File, type: FootageType): FootageViewModel =
        FootageViewModel(TreeRouter(), path.path, type).also { opened += it }

    private fun FootageViewModel.names() = footageState.value.videos.map { it.name }

    /** The saved videos of [exports], made the export folder, holding a clip per path and creation time in [clips], all read. */
    private fun savedVideos(exports: File, vararg clips: Pair<String, String>): FootageViewModel {
        // The clips are written before the setting changes and the view opens, so the first read
        // finds all of them.
        clips.forEach { (path, created) -> TestMedia.clip(File(exports, path), created) }
        SettingsManager.updateExportFolder(exports.path)
        return open(exports, FootageType.SAVED_VIDEOS).also { it.awaitLoaded(clips.size) }
    }

    private fun FootageViewModel.awaitLoaded(count: Int) = waitFor("$count videos read") {
        // Counts as loaded only when loading is over and every video's metadata is read, so later
        // checks on order and metadata are stable.
        footageState.value.videos.size == count && footageState.value.videos.all { it.isMetadataLoaded } && !footageState.value.isLoading
    }

    @Test
    fun `the saved videos tab lists the export folder, newest first, and follows it live`() {
        val exports = File(root, "exports")
        TestMedia.clip(File(exports, "a.mp4"), "2024-05-01T10:00:00Z")
        TestMedia.clip(File(exports, "b.mp4"), "2024-06-01T10:00:00Z")
        TestMedia.photo(File(exports, "p.png"))
        SettingsManager.updateExportFolder(exports.path)
        // The saved-videos screen builds its own footage view model from the export-folder
        // setting.
        val saved = SavedVideosScreenViewModel(TreeRouter())
        val footage = saved.footageViewModel.also { opened += it }

        footage.awaitLoaded(2)
        // b.mp4 has the later creation time, so it comes first.
        assertEquals(listOf("b.mp4", "a.mp4"), footage.names())
        // Duration is formatted from the clip's metadata; TestMedia clips default to two seconds
        // here.
        assertEquals("2 seconds", footage.footageState.value.videos[0].metadata.duration)

        // Built outside and moved in, so the watcher sees a complete file; being newest, it goes
        // to the top.
        TestMedia.clip(File(root, "c.mp4"), "2024-07-01T10:00:00Z").renameTo(File(exports, "c.mp4"))
        waitFor("the new file") { footage.names().firstOrNull() == "c.mp4" }
        File(exports, "a.mp4").delete()
        waitFor("the deleted file") { footage.names() == listOf("c.mp4", "b.mp4") }

        // The photo tab lists only p.png, kept apart from the videos.
        footage.onMediaTypeSelected(FootageMediaType.PHOTO)
        waitFor("the photos") { footage.footageState.value.mediaType == FootageMediaType.PHOTO && footage.footageState.value.photos.map { it.name } == listOf("p.png") }
    }

    @Test
    fun `an export folder chosen while the old one is still being listed shows only its own videos`() {
        val old = File(root, "old").apply { mkdirs() }
        // 4000 empty files make listing the old folder slow enough for the folder change to arrive
        // while it still runs.
        repeat(4000) { File(old, "old$it.mp4").createNewFile() }
        val exports = File(root, "exports")
        (1..6).forEach { TestMedia.clip(File(exports, "new$it.mp4"), "2024-06-0${it}T10:00:00Z", seconds = 1) }
        SettingsManager.updateExportFolder(old.path)
        val footage = open(old, FootageType.SAVED_VIDEOS)
        // Switched straight after opening, while the old folder's listing may still be running.
        SettingsManager.updateExportFolder(exports.path)

        footage.awaitLoaded(6)
        // Only the six new videos show, newest first; none of the old files leak in.
        assertEquals((6 downTo 1).map { "new$it.mp4" }, footage.names())
    }

    @Test
    fun `a closed saved videos tab no longer follows the settings`() {
        val exports = File(root, "exports")
        val footage = savedVideos(exports, "a.mp4" to "2024-05-01T10:00:00Z")

        // After destroy, setting changes must no longer reach this view model.
        footage.onDestroy()
        SettingsManager.updateExportFolder(File(root, "other").apply { mkdirs() }.path)
        SettingsManager.updateFootageMediaType(FootageMediaType.PHOTO)
        // The collectors are resumed on the event thread: this waits until their turn has passed.
        SwingUtilities.invokeAndWait {}
        // Both the media type and the listed video are still the ones from before the changes.
        assertEquals(FootageMediaType.VIDEO, footage.footageState.value.mediaType)
        assertEquals(File(exports, "a.mp4").path, footage.footageState.value.videos.single().filePath)
    }

    @Test
    fun `a moved export folder keeps its videos in their subfolders`() {
        val exports = File(root, "exports")
        val footage = savedVideos(exports, "trips/a.mp4" to "2024-05-01T10:00:00Z")

        val moved = File(root, "moved")
        // The folder is moved on disk before the setting points at the new place.
        assertTrue(exports.renameTo(moved))
        SettingsManager.updateExportFolder(moved.path)
        // The list is re-pointed on the event thread, before the new folder's own list comes in.
        SwingUtilities.invokeAndWait {}
        // The path now points into the moved folder and keeps the trips subfolder.
        assertEquals(File(moved, "trips/a.mp4").path, footage.footageState.value.videos.single().filePath)
    }

    @Test
    fun `sort, filter, view mode and grid size apply and are kept`() {
        val footage = open(camera(), FootageType.DEVICE)
        // Three videos; the photo does not count while videos are shown.
        footage.awaitLoaded(3)
        // The default order is newest first by creation time.
        assertEquals(listOf("incident.mp4", "ride_june.mp4", "ride_may.mp4"), footage.names())

        // DATE with DESCENDING gives oldest first, the reverse of the default.
        footage.setSortOption(FootageSortType.DATE, FootageSortOrder.DESCENDING)
        assertEquals(listOf("ride_may.mp4", "ride_june.mp4", "incident.mp4"), footage.names())
        footage.setSortOption(FootageSortType.NAME, FootageSortOrder.ASCENDING)
        assertEquals(listOf("incident.mp4", "ride_june.mp4", "ride_may.mp4"), footage.names())
        // Only the order is passed; the type stays NAME, so this sorts by name in reverse.
        footage.setSortOption(order = FootageSortOrder.DESCENDING)
        assertEquals(listOf("ride_may.mp4", "ride_june.mp4", "incident.mp4"), footage.names())

        footage.setFilterOption(FootageFilterOption(showOnlyLockedFiles = true))
        // Only the read-only incident counts as locked.
        assertEquals(listOf("incident.mp4"), footage.names())
        footage.setFilterOption(FootageFilterOption())

        footage.onViewModeSelected(FootageViewMode.GRID)
        // A size of 12 is stored as 10, so the grid size is capped when saved.
        footage.onGridSizeChanged(12)
        assertEquals(FootageViewMode.GRID, SettingsManager.settings.footageViewMode)
        assertEquals(10, SettingsManager.settings.footageGridSize)
    }

    @Test
    fun `a camera video is saved to the export folder, and a copy can be cancelled`() {
        val exports = File(root, "exports").apply { mkdirs() }
        SettingsManager.updateExportFolder(exports.path)
        val footage = open(camera(), FootageType.DEVICE)
        footage.awaitLoaded(3)

        // Index 0 is incident.mp4 in the default order.
        footage.onCopyVideoClicked(0)
        waitFor("the copy") { footage.copyFileState.value.state.isFinished }
        assertTrue(footage.copyFileState.value.state.isSuccess)
        // The saved copy has the same length as the camera file.
        assertEquals(File(footage.footageState.value.videos[0].filePath).length(), File(exports, "incident.mp4").length())
        // Clears the finished copy state before the next copy starts.
        footage.onCloseCopiedVideo()

        // Cancelled at once, so the state must no longer show copying.
        footage.onCopyVideoClicked(1)
        footage.onCancelVideoCopy()
        assertFalse(footage.copyFileState.value.state.isCopying)
    }

    @Test
    fun `delete asks first when ask-before-delete is on`() {
        SettingsManager.updateAskToDelete(true)
        val footage = open(camera(), FootageType.DEVICE)
        footage.awaitLoaded(3)
        val target = footage.footageState.value.videos[1]

        // With asking on, this only records the name to confirm, and the file stays.
        footage.onDeleteVideoClicked(1)
        assertEquals(target.name, footage.deleteName.value)
        assertTrue(File(target.filePath).exists())
        // Confirming deletes the file, clears the pending name and removes the video from the
        // list.
        footage.onConfirmDelete()
        assertNull(footage.deleteName.value)
        assertFalse(File(target.filePath).exists())
        assertEquals(2, footage.footageState.value.videos.size)
    }

    @Test
    fun `a video arriving while the delete is asked leaves the confirmation on the video asked about`() {
        SettingsManager.updateAskToDelete(true)
        val exports = File(root, "exports")
        val footage = savedVideos(exports, "a.mp4" to "2024-05-01T10:00:00Z", "b.mp4" to "2024-06-01T10:00:00Z")

        // In [b.mp4, a.mp4], index 1 is a.mp4.
        footage.onDeleteVideoClicked(1)
        assertEquals("a.mp4", footage.deleteName.value)
        // c.mp4 is newest, so it takes index 0 and a.mp4 moves to index 2.
        TestMedia.clip(File(root, "c.mp4"), "2024-07-01T10:00:00Z").renameTo(File(exports, "c.mp4"))
        waitFor("the new file") { footage.names() == listOf("c.mp4", "b.mp4", "a.mp4") }
        // Confirming still deletes a.mp4, not b.mp4, which now sits at index 1.
        footage.onConfirmDelete()
        assertFalse(File(exports, "a.mp4").exists())
        assertTrue(File(exports, "b.mp4").exists())
        // A pass started by the arrival on the monitor's thread may still publish its list; the
        // delete's own event settles it.
        waitFor("the list without the deleted video") { footage.names() == listOf("c.mp4", "b.mp4") }
    }

    @Test
    fun `bulk selection deletes, saves and hands the videos to the editor`() {
        val exports = File(root, "exports").apply { mkdirs() }
        SettingsManager.updateExportFolder(exports.path)
        SettingsManager.updateAskToDelete(false)
        val footage = open(camera(), FootageType.DEVICE)
        footage.awaitLoaded(3)
        // In default order: incident.mp4, ride_june.mp4, ride_may.mp4.
        val paths = footage.footageState.value.videos.map { it.filePath }

        footage.toggleSelectionMode()
        footage.toggleItemSelected(paths[2])
        // Selects from the last item toggled (index 2) through index 1.
        footage.selectRangeTo(paths[1])
        assertEquals(setOf(paths[1], paths[2]), footage.selectedFilePaths.value)
        // Saves copies of both videos; bulkSavedCount counts the files saved.
        footage.onBulkSaveClicked()
        waitFor("the bulk save") { footage.bulkSavedCount.value == 2 }
        assertEquals(setOf("ride_june.mp4", "ride_may.mp4"), exports.list()!!.toSet())

        footage.selectAllVisible()
        footage.onAddSelectedToEditor()
        // The editor gets all three in list order, with the devices screen as source for a
        // FootageType.DEVICE view.
        assertEquals(paths.map { File(it).name }, Screens.editVideos.value!!.videos.map { it.name })
        assertEquals(Screen.DEVICES, Screens.editVideos.value!!.sourceScreen)

        // Switching selection mode on again starts from an empty selection, so only ride_june.mp4
        // is picked.
        footage.toggleSelectionMode()
        footage.toggleItemSelected(paths[1])
        footage.onBulkDeleteClicked()
        // Once the delete is done, the list has two videos and selection mode is off.
        waitFor("the bulk delete") { footage.footageState.value.videos.size == 2 && !footage.isSelectionMode.value }
        assertFalse(File(paths[1]).exists())
    }

    @Test
    fun `incidents are reviewed one by one or all at once, and only in the cache`() {
        val camera = camera()
        // Locked with no incident mark: shown among the incidents, with nothing to review.
        TestMedia.clip(File(camera, "DCIM/100MEDIA/locked.mp4"), "2024-05-02T10:00:00Z").setWritable(false, false)
        val footage = open(camera, FootageType.DEVICE)
        // Four videos now, with locked.mp4 added.
        footage.awaitLoaded(4)
        footage.toggleIncidentsView()
        assertTrue(footage.reviewingIncidents.value)
        // The incidents view lists both the marked incident and the merely locked clip.
        assertEquals(listOf("incident.mp4", "locked.mp4"), footage.names())
        // Only incident.mp4 carries the mark, so one incident is awaiting review.
        waitFor("one incident to review") { footage.incidentsForReview.value == 1 }
        assertEquals(false, footage.footageState.value.videos[0].metadata.isReviewed)
        val incident = File(footage.footageState.value.videos[0].filePath)
        // Kept to show later that reviewing never touches the file itself.
        val before = incident.lastModified()

        // Each call toggles the flag, so the second one undoes the first.
        footage.markIncidentAsReviewed(0)
        waitFor("the review") { footage.footageState.value.videos[0].metadata.isReviewed == true }
        footage.markIncidentAsReviewed(0)
        waitFor("the review undone") { footage.footageState.value.videos[0].metadata.isReviewed == false }
        footage.markAllIncidentsAsReviewed()
        waitFor("all reviewed") { footage.footageState.value.videos[0].metadata.isReviewed == true }
        waitFor("none left to review") { footage.incidentsForReview.value == 0 }

        // Reading again from disk inside the incidents view gives two videos, and the reviewed
        // flag comes back from the cache.
        footage.reload()
        footage.awaitLoaded(2)
        assertEquals(true, footage.footageState.value.videos[0].metadata.isReviewed)
        // Unchanged modification time: the review lives only in the cache.
        assertEquals(before, incident.lastModified())
        footage.toggleIncidentsView()
        assertFalse(footage.reviewingIncidents.value)
    }

    @Test
    fun `a month picked while the calendar syncs keeps its own rides`() {
        // Hours truncated and offsets random: the recent ride is 2 to 5 days back, the earlier one
        // 40 to 44 days before that, so the two always fall in different months.
        val recentStart = Instant.now().truncatedTo(ChronoUnit.HOURS).minus(Random.nextLong(2, 6), ChronoUnit.DAYS)
        val earlierStart = recentStart.minus(Random.nextLong(40, 45), ChronoUnit.DAYS)
        val recent = TestMedia.gpxRide(File(root, "recent.gpx"), recentStart, 60, "Recent ride")
        val earlier = TestMedia.gpxRide(File(root, "earlier.gpx"), earlierStart, 60, "Earlier ride")
        // The calendar's cache file; its existence and contents show when a sync has finished.
        val cache = FileUtils.getTempFile("strava_calendar_activities.json")
        File(root, "camera/DCIM").mkdirs()
        // The sign-in server serves both rides as the account's activities.
        withSignInServer(SignInAccount(), stravaActivities = listOf(recent, earlier)) { _, _ ->
            assertTrue(runBlocking { AuthManager.launchSignInWithStrava() })
            try {
                val footage = open(File(root, "camera"), FootageType.DEVICE)
                fun shown() = footage.footageState.value.stravaCalendar.monthActivities.map { it.name }
                footage.onViewModeSelected(FootageViewMode.STRAVA_CALENDAR)
                // The first sync has written both rides to the cache.
                waitFor("the first sync") { cache.exists() && cache.readText().let { "Recent ride" in it && "Earlier ride" in it } }
                // Runs on the event thread, where the view model's calendar work is done.
                SwingUtilities.invokeAndWait { footage.loadStravaCalendarMonth(YearMonth.from(recentStart.atZone(ZoneOffset.UTC))) }
                waitFor("the recent month") { shown() == listOf("Recent ride") }

                // A sync starts for the recent month, then the user steps to the earlier month at once;
                // the sync writes the cache again just before it would show its month.
                cache.delete()
                // Starts a sync for the recent month; the cache was deleted just before, so its
                // return can be seen.
                SwingUtilities.invokeAndWait { footage.syncStravaCalendarRecent() }
                SwingUtilities.invokeAndWait { footage.loadStravaCalendarMonth(YearMonth.from(earlierStart.atZone(ZoneOffset.UTC))) }
                // The earlier month shows at once.
                assertEquals(listOf("Earlier ride"), shown())
                waitFor("the second sync") { cache.exists() }
                // For a second after the sync writes the cache (20 × 50 ms), the earlier month
                // must stay on screen.
                repeat(20) {
                    Thread.sleep(50)
                    assertEquals(listOf("Earlier ride"), shown())
                }
            } finally {
                // Signs out without notifying, and the cache is removed so no other test sees
                // these rides.
                runBlocking { AuthManager.logoutStrava(notify = false) }
                cache.delete()
            }
        }
    }

    @Test
    fun `the photo viewer opens a photo over everything and steps through`() {
        val exports = File(root, "exports")
        TestMedia.photo(File(exports, "one.png"))
        TestMedia.photo(File(exports, "two.png"))
        SettingsManager.updateExportFolder(exports.path)
        // Opened on the export folder, which holds only the two photos.
        val footage = open(exports, FootageType.SAVED_VIDEOS)
        footage.onMediaTypeSelected(FootageMediaType.PHOTO)
        waitFor("the photos") { footage.footageState.value.photos.size == 2 }

        // The viewer goes on the shared router, above the main screen.
        router.addComponent(Screens.mainScreen)
        footage.onDetailPhotoClicked(0)
        val viewer = router.stack.value.last().viewModel as PhotosViewerViewModel
        assertEquals("Photo", router.stack.value.last().component.key)
        // The viewer starts at the photo that was clicked.
        assertEquals(0, viewer.index.value)
        viewer.forwardPhoto()
        assertEquals(footage.footageState.value.photos[1], viewer.currentPhoto.value)
        // With two photos, index 1 is the last, so there is no next one.
        assertFalse(viewer.canGoForward())
        // The image is loaded in the background, so it is awaited.
        waitFor("the image") { viewer.image.value != null }
        // Going back removes only the photo screen.
        viewer.onBackClicked()
        assertTrue(router.stack.value.none { it.component.key == "Photo" })
    }
}
