package com.callelia.desktop.ui.screens.footage

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.TestMedia
import com.callelia.desktop.waitFor
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.router
import com.callelia.desktop.ui.screens.Screen
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.ui.screens.photos.PhotosViewerViewModel
import com.callelia.desktop.ui.screens.saved_videos.SavedVideosScreenViewModel
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FootageTest {
    private val root = Files.createTempDirectory("footage").toFile()
    private val opened = mutableListOf<FootageViewModel>()

    @BeforeTest
    fun showVideos() {
        SettingsManager.updateFootageMediaType(FootageMediaType.VIDEO)
        SettingsManager.updateFootageViewMode(FootageViewMode.THUMBNAIL_DETAILS)
    }

    @AfterTest
    fun close() {
        opened.forEach { it.onDestroy() }
        root.walkBottomUp().forEach { it.setWritable(true) }
        root.deleteRecursively()
    }

    /** A camera-shaped folder: two rides of different days, a locked incident with its mark, a photo. */
    private fun camera(): File {
        val dcim = File(root, "camera/DCIM/100MEDIA")
        TestMedia.clip(File(dcim, "ride_may.mp4"), "2024-05-01T10:00:00Z")
        TestMedia.clip(File(dcim, "ride_june.mp4"), "2024-06-15T08:00:00Z")
        TestMedia.clip(
            File(dcim, "incident.mp4"), "2024-06-16T09:00:00Z",
            tags = mapOf("comment" to "FLY6 PRO", "original_format" to "{IMT=0:01,EIS=1,FW=2.1.0}"),
        ).setWritable(false, false)
        TestMedia.photo(File(dcim, "snap.jpg"))
        return File(root, "camera")
    }

    private fun open(path: File, type: FootageType): FootageViewModel =
        FootageViewModel(TreeRouter(), path.path, type).also { opened += it }

    private fun FootageViewModel.names() = footageState.value.videos.map { it.name }

    private fun FootageViewModel.awaitLoaded(count: Int) = waitFor("$count videos read") {
        footageState.value.videos.size == count && footageState.value.videos.all { it.isMetadataLoaded } && !footageState.value.isLoading
    }

    @Test
    fun `the saved videos tab lists the export folder, newest first, and follows it live`() {
        val exports = File(root, "exports")
        TestMedia.clip(File(exports, "a.mp4"), "2024-05-01T10:00:00Z")
        TestMedia.clip(File(exports, "b.mp4"), "2024-06-01T10:00:00Z")
        TestMedia.photo(File(exports, "p.png"))
        SettingsManager.updateExportFolder(exports.path)
        val saved = SavedVideosScreenViewModel(TreeRouter())
        val footage = saved.footageViewModel.also { opened += it }

        footage.awaitLoaded(2)
        assertEquals(listOf("b.mp4", "a.mp4"), footage.names())
        assertEquals("2 seconds", footage.footageState.value.videos[0].metadata.duration)

        TestMedia.clip(File(root, "c.mp4"), "2024-07-01T10:00:00Z").renameTo(File(exports, "c.mp4"))
        waitFor("the new file") { footage.names().firstOrNull() == "c.mp4" }
        File(exports, "a.mp4").delete()
        waitFor("the deleted file") { footage.names() == listOf("c.mp4", "b.mp4") }

        footage.onMediaTypeSelected(FootageMediaType.PHOTO)
        waitFor("the photos") { footage.footageState.value.mediaType == FootageMediaType.PHOTO && footage.footageState.value.photos.map { it.name } == listOf("p.png") }
    }

    @Test
    fun `sort, filter, view mode and grid size apply and are kept`() {
        val footage = open(camera(), FootageType.DEVICE)
        footage.awaitLoaded(3)
        assertEquals(listOf("incident.mp4", "ride_june.mp4", "ride_may.mp4"), footage.names())

        footage.setSortOption(FootageSortType.DATE, FootageSortOrder.DESCENDING)
        assertEquals(listOf("ride_may.mp4", "ride_june.mp4", "incident.mp4"), footage.names())
        footage.setSortOption(FootageSortType.NAME, FootageSortOrder.ASCENDING)
        assertEquals(listOf("incident.mp4", "ride_june.mp4", "ride_may.mp4"), footage.names())
        footage.setSortOption(order = FootageSortOrder.DESCENDING)
        assertEquals(listOf("ride_may.mp4", "ride_june.mp4", "incident.mp4"), footage.names())

        footage.setFilterOption(FootageFilterOption(showOnlyLockedFiles = true))
        assertEquals(listOf("incident.mp4"), footage.names())
        footage.setFilterOption(FootageFilterOption())

        footage.onViewModeSelected(FootageViewMode.GRID)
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

        footage.onCopyVideoClicked(0)
        waitFor("the copy") { footage.copyFileState.value.state.isFinished }
        assertTrue(footage.copyFileState.value.state.isSuccess)
        assertEquals(File(footage.footageState.value.videos[0].filePath).length(), File(exports, "incident.mp4").length())
        footage.onCloseCopiedVideo()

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

        footage.onDeleteVideoClicked(1)
        assertEquals(target.name, footage.deleteName.value)
        assertTrue(File(target.filePath).exists())
        footage.onConfirmDelete()
        assertNull(footage.deleteName.value)
        assertFalse(File(target.filePath).exists())
        assertEquals(2, footage.footageState.value.videos.size)
    }

    @Test
    fun `bulk selection deletes, saves and hands the videos to the editor`() {
        val exports = File(root, "exports").apply { mkdirs() }
        SettingsManager.updateExportFolder(exports.path)
        SettingsManager.updateAskToDelete(false)
        val footage = open(camera(), FootageType.DEVICE)
        footage.awaitLoaded(3)
        val paths = footage.footageState.value.videos.map { it.filePath }

        footage.toggleSelectionMode()
        footage.toggleItemSelected(paths[2])
        footage.selectRangeTo(paths[1])
        assertEquals(setOf(paths[1], paths[2]), footage.selectedFilePaths.value)
        footage.onBulkSaveClicked()
        waitFor("the bulk save") { footage.bulkSavedCount.value == 2 }
        assertEquals(setOf("ride_june.mp4", "ride_may.mp4"), exports.list()!!.toSet())

        footage.selectAllVisible()
        footage.onAddSelectedToEditor()
        assertEquals(paths.map { File(it).name }, Screens.editVideos.value!!.videos.map { it.name })
        assertEquals(Screen.DEVICES, Screens.editVideos.value!!.sourceScreen)

        footage.toggleSelectionMode()
        footage.toggleItemSelected(paths[1])
        footage.onBulkDeleteClicked()
        waitFor("the bulk delete") { footage.footageState.value.videos.size == 2 && !footage.isSelectionMode.value }
        assertFalse(File(paths[1]).exists())
    }

    @Test
    fun `incidents are reviewed one by one or all at once, and only in the cache`() {
        val camera = camera()
        // Locked with no incident mark: shown among the incidents, with nothing to review.
        TestMedia.clip(File(camera, "DCIM/100MEDIA/locked.mp4"), "2024-05-02T10:00:00Z").setWritable(false, false)
        val footage = open(camera, FootageType.DEVICE)
        footage.awaitLoaded(4)
        footage.toggleIncidentsView()
        assertTrue(footage.reviewingIncidents.value)
        assertEquals(listOf("incident.mp4", "locked.mp4"), footage.names())
        waitFor("one incident to review") { footage.incidentsForReview.value == 1 }
        assertEquals(false, footage.footageState.value.videos[0].metadata.isReviewed)
        val incident = File(footage.footageState.value.videos[0].filePath)
        val before = incident.lastModified()

        footage.markIncidentAsReviewed(0)
        waitFor("the review") { footage.footageState.value.videos[0].metadata.isReviewed == true }
        footage.markIncidentAsReviewed(0)
        waitFor("the review undone") { footage.footageState.value.videos[0].metadata.isReviewed == false }
        footage.markAllIncidentsAsReviewed()
        waitFor("all reviewed") { footage.footageState.value.videos[0].metadata.isReviewed == true }
        waitFor("none left to review") { footage.incidentsForReview.value == 0 }

        footage.reload()
        footage.awaitLoaded(2)
        assertEquals(true, footage.footageState.value.videos[0].metadata.isReviewed)
        assertEquals(before, incident.lastModified())
        footage.toggleIncidentsView()
        assertFalse(footage.reviewingIncidents.value)
    }

    @Test
    fun `the photo viewer opens a photo over everything and steps through`() {
        val exports = File(root, "exports")
        TestMedia.photo(File(exports, "one.png"))
        TestMedia.photo(File(exports, "two.png"))
        SettingsManager.updateExportFolder(exports.path)
        val footage = open(exports, FootageType.SAVED_VIDEOS)
        footage.onMediaTypeSelected(FootageMediaType.PHOTO)
        waitFor("the photos") { footage.footageState.value.photos.size == 2 }

        router.addComponent(Screens.mainScreen)
        footage.onDetailPhotoClicked(0)
        val viewer = router.stack.value.last().viewModel as PhotosViewerViewModel
        assertEquals("Photo", router.stack.value.last().component.key)
        assertEquals(0, viewer.index.value)
        viewer.forwardPhoto()
        assertEquals(footage.footageState.value.photos[1], viewer.currentPhoto.value)
        assertFalse(viewer.canGoForward())
        waitFor("the image") { viewer.image.value != null }
        viewer.onBackClicked()
        assertTrue(router.stack.value.none { it.component.key == "Photo" })
    }
}
