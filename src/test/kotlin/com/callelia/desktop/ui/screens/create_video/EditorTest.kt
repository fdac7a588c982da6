/*
 * Exercises CreateVideoViewModel, the video editor, on real clips. It covers bringing clips in and
 * merging them, adding clips from a camera's footage, trimming, exporting at two speeds and
 * matching Strava rides. A new editor is built on the Swing thread before each test under a router
 * holding one empty Editor component, and torn down after. The shared edit request is cleared
 * first and the editor's scope is cancelled last, so no test's requests reach another test's
 * editor. Most steps are asynchronous, so tests poll the editor's state flows and paths with
 * waitFor.
 */
package com.callelia.desktop.ui.screens.create_video

import com.alphicc.brick.Component
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.TestMedia
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.models.settings.ActivityDataSource
import com.callelia.desktop.models.settings.ExportQuality
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.ui.screens.create_video.view_models.CreateVideoViewModel
import com.callelia.desktop.ui.screens.footage.FootageType
import com.callelia.desktop.ui.screens.footage.FootageViewModel
import com.callelia.desktop.waitFor
import com.callelia.desktop.withSignInServer
import com.callelia.standin.SignInAccount
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import javax.swing.SwingUtilities
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

class EditorTest {
    /**
     * Each test's clips and exports go into this temporary folder.
     */
    private val root = Files.createTempDirectory("editor").toFile()
    /**
     * The editor gets a router that holds a single Editor component with no content.
     */
    private val router = TreeRouter().apply { addComponent(Component("Editor", { _, _ -> Unit }, content = {})) }
    /**
     * Set in open before every test and used by close after it.
     */
    private lateinit var editor: CreateVideoViewModel

    @BeforeTest
    fun open() {
        // A request of another test in this JVM would reach the new editor as it starts collecting.
        Screens::class.java.getDeclaredField("_editVideos").apply { isAccessible = true }.let { @Suppress("UNCHECKED_CAST") (it.get(Screens) as MutableStateFlow<Any?>).value = null }
        // As the program does, on the UI thread: the editor's collectors start there after it is built.
        SwingUtilities.invokeAndWait { editor = CreateVideoViewModel(router) }
    }

    @AfterTest
    fun close() {
        editor.onDestroy()
        // The editor is a tab that lives as long as the program; here its player is let go, and its
        // collectors are stopped so that they don't answer the next tests' requests.
        editor.controller.player.dispose()
        (CreateVideoViewModel::class.java.getDeclaredField("viewModelScope").apply { isAccessible = true }.get(editor) as CoroutineScope).cancel()
    }

    private fun clip(name: String, seconds: Int): String =
        TestMedia.clip(File(root, name), "2024-06-01T10:00:00Z", seconds = seconds).path

    /**
     * The names of the timeline clips, in order.
     */
    private fun names() = editor.videos.value.map { it.name }

    @Test
    fun `clips brought in are merged in their order, merged again when reordered, and one left plays alone`() {
        // Two clips of 3 and 2 seconds, in that order.
        editor.onChooseVideoFiles(listOf(clip("a.mp4", 3), clip("b.mp4", 2)))
        // A merged file's path contains concat_, so the wait ends once the merge has replaced the
        // single clip.
        waitFor("the merge") { editor.videoFilePath.contains("concat_") }
        assertEquals(listOf("a.mp4", "b.mp4"), names())
        // The merge lasts about the sum, 3 + 2 = 5 seconds, within 200 ms.
        assertEquals(5_000.0, editor.video!!.metadata.durationInMillis.toDouble(), 200.0)
        val firstMerge = editor.videoFilePath

        editor.onVideosReordered(editor.videos.value.reversed())
        // The second merge must have a new path, or the wait could end on the first merge.
        waitFor("the second merge") { editor.videoFilePath.contains("concat_") && editor.videoFilePath != firstMerge }
        assertEquals(listOf("b.mp4", "a.mp4"), names())
        // The merge it replaced is deleted.
        assertFalse(File(firstMerge).exists())

        // After reordering, b is first; removing it leaves one clip, played from its own file with
        // no merge.
        editor.onVideoDeleteClicked(editor.videos.value.first())
        assertEquals(listOf("a.mp4"), names())
        assertTrue(editor.videoFilePath.endsWith("a.mp4"))
    }

    @Test
    fun `clips added from the footage join the timeline and are merged`() {
        // Two clips, of three and two seconds, in a camera's DCIM/100MEDIA layout.
        val camera = File(root, "camera").apply { clip("camera/DCIM/100MEDIA/a.mp4", 3); clip("camera/DCIM/100MEDIA/b.mp4", 2) }
        // Opened as a device's footage on its own router, listing the folder's clips.
        val footage = FootageViewModel(TreeRouter(), camera.path, FootageType.DEVICE)
        try {
            // The wait covers both clips listed, their metadata loaded and loading finished, so
            // the selection sees them all.
            waitFor("the footage") { footage.footageState.value.let { it.videos.size == 2 && it.videos.all { v -> v.isMetadataLoaded } && !it.isLoading } }
            footage.toggleSelectionMode()
            footage.selectAllVisible()
            // Adding the selection hands both clips to the editor, which merges them.
            footage.onAddSelectedToEditor()
            waitFor("the merge") { editor.videoFilePath.contains("concat_") }
            // Sorted, so only the set of clips is checked, not their order.
            assertEquals(listOf("a.mp4", "b.mp4"), names().sorted())
        } finally {
            footage.onDestroy()
        }
    }

    @Test
    fun `a trim stays inside the clips and keeps ten seconds, and applied it sets the player's range`() {
        // One 24-second clip, so the player's range runs from 0 to 24,000 ms.
        editor.onChooseVideoFiles(listOf(clip("long.mp4", 24)))
        val player = editor.controller.player
        waitFor("the clip to load") { player.state.value.duration > 0 }
        player.startTrimmingVideo()
        // The trim range is ready once its preview end is set.
        waitFor("the trim range") { player.trimmingState.value.previewTrimmingEnd > 0 }

        // Times are in milliseconds: a start at 20,000 would leave 4 of the 24 seconds, and an end
        // at 30,000 lies past the clip.
        assertFailsWith<Exception> { editor.updateStartTrimmingVideo(20_000) }
        assertFailsWith<Exception> { editor.updateEndTrimmingVideo(30_000) }
        editor.updateStartTrimmingVideo(5_000)
        // With the start at 5,000, an end at 12,000 keeps only 7 seconds, under ten; an end at
        // 20,000 keeps 15.
        assertFailsWith<Exception> { editor.updateEndTrimmingVideo(12_000) }
        editor.updateEndTrimmingVideo(20_000)
        editor.applyTrimmingVideo()

        // Applying is asynchronous as well, so the player's range is polled until it matches.
        waitFor("the trim") { player.state.value.trimmingStart == 5_000L && player.state.value.trimmingEnd == 20_000L }
    }

    @Test
    fun `each export follows its own settings`() {
        // With sound, as a camera's clips have: the speed step changes its tempo too.
        editor.onChooseVideoFiles(listOf(TestMedia.clip(File(root, "e.mp4"), "2024-06-01T10:00:00Z", seconds = 4, audio = true).path))
        waitFor("the clip") { editor.videoFilePath.endsWith("e.mp4") }
        // Without the bumper, the export's length follows the clip's alone.
        editor.exportSettings.calleliaBumper = false
        editor.exportSettings.exportQuality = ExportQuality.QUALITY_854X480
        fun export(name: String): Long {
            val path = File(root, name).path
            editor.onSaveVideoFile(path, false)
            // Each export is identified by its path, so the wait does not end on an earlier
            // export's result.
            waitFor("the export of $name") { editor.ffMpegVideoExporter.value.resultVideo?.filePath == path }
            return editor.ffMpegVideoExporter.value.resultVideo!!.metadata.durationInMillis
        }

        val normal = export("normal.mp4")
        editor.exportSettings.playbackSpeed = 2.0
        // Speed 2.0 halves the roughly 4-second clip to about 2 seconds, within 300 ms.
        assertEquals(normal / 2.0, export("fast.mp4").toDouble(), 300.0)
    }

    @Test
    fun `with Strava as the source the ride over the clip is attached, and the picker lists and attaches the rides of the days asked`() {
        // A start that differs from run to run, so that the rides and the app's caches of them are new.
        val start = Instant.parse("2022-01-01T08:00:00Z").plus(Random.nextLong(1000), ChronoUnit.DAYS)
        // The first ride runs 120 seconds from start; the second starts a day later.
        val rides = listOf(
            TestMedia.gpxRide(File(root, "over.gpx"), start, 120, "Over the clip"),
            TestMedia.gpxRide(File(root, "next.gpx"), start.plus(1, ChronoUnit.DAYS), 60, "Next day"),
        )
        withSignInServer(SignInAccount(), stravaActivities = rides) { _, _ ->
            try {
                assertTrue(runBlocking { AuthManager.launchSignInWithStrava() })
                // The clip is dated 30 seconds into the first ride and has the default length of
                // two seconds.
                editor.onChooseVideoFiles(listOf(TestMedia.clip(File(root, "s.mp4"), start.plusSeconds(30).toString()).path))
                waitFor("the clip") { editor.videoFilePath.endsWith("s.mp4") }

                editor.updateDataSource(ActivityDataSource.STRAVA)
                waitFor("the match") { editor.activityDataSourceState.value.info?.name == "Over the clip" }
                // The match also raises the dialog announcing the found ride.
                assertNotNull(editor.stravaActivityFoundDialog.value)

                // The date in the system zone, as the picker takes days; the second ride falls on
                // it.
                val nextDay = LocalDate.ofInstant(start, ZoneId.systemDefault()).plusDays(1)
                editor.didSelectActivitiesDates(nextDay, nextDay)
                waitFor("the list") { editor.activities.value.map { it?.name } == listOf("Next day") }
                // Picking the single listed ride replaces the matched ride as the source.
                editor.selectManuallyStravaActivity(editor.activities.value.single()!!)
                waitFor("the ride picked") { editor.activityDataSourceState.value.info?.name == "Next day" }
            } finally {
                // Signed out in finally, so later tests start without Strava even after a failure.
                runBlocking { AuthManager.logoutStrava(notify = false) }
            }
        }
    }
}
