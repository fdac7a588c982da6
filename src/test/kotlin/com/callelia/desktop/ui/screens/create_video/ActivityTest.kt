/*
 * Checks how ActivityViewModel ties a clip to a ride file and reads the ride at the clip's
 * seconds. Also checks how tramline lengths convert between unit systems. Rides come from
 * TestMedia, start at 10:00:00 and carry known values at every second. Clips are four-second mp4s
 * whose creation time sets where in the ride they fall.
 */
package com.callelia.desktop.ui.screens.create_video

import com.callelia.desktop.TestMedia
import com.callelia.desktop.models.settings.ActivityDataSource
import com.callelia.desktop.models.settings.MetricsDashboard
import com.callelia.desktop.models.settings.UnitsSystem
import com.callelia.desktop.models.settings.VideoTramlineSettings
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.create_video.view_models.ActivityViewModel
import java.io.File
import java.nio.file.Files
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ActivityTest {
    private val root = Files.createTempDirectory("activity").toFile()

    private fun fitFile(start: Instant, seconds: Int): File = TestMedia.fitRide(File(root, "ride.fit"), start, seconds)

    private fun gpxFile(start: Instant, seconds: Int): File = TestMedia.gpxRide(File(root, "ride.gpx"), start, seconds, "Morning ride")

    private fun clip(creationTime: String): Video = runBlocking {
        // Colons are removed from the file name, which holds the creation time.
        Video.getVideoFromFile(TestMedia.clip(File(root, "clip_$creationTime.mp4".replace(":", "")), creationTime, seconds = 4))!!
    }

    @Test
    fun `a FIT file whose time covers the clip gives its route and metrics at the clip's seconds`() = runBlocking {
        val clip = clip("2024-06-01T10:00:10Z")
        val viewModel = ActivityViewModel()
        // The clip starts ten seconds into the 60-second ride, so index 0 is ride second 10 and
        // index 2 is ride second 12, heart rate 132.
        viewModel.findAssociatedActivity(listOf(clip), 0, ActivityDataSource.FIT, fitFile(Instant.parse("2024-06-01T10:00:00Z"), 60).path)

        assertTrue(viewModel.hasActivities())
        assertEquals(viewModel.activity, clip.activityData)
        assertEquals(51.5 + 10 * 0.0001, viewModel.getPosition(0)!!.latitude, 1e-6)
        assertEquals(132.0, viewModel.getMetric(MetricsDashboard.HR, 2))
        assertEquals(5.0, viewModel.getMetric(MetricsDashboard.SPEED, 2)!!, 1e-6)
        // The FIT ride writes no power, so the POWER dashboard has no data.
        assertFalse(viewModel.hasMetricDashboardData(MetricsDashboard.POWER))

        // Shifting by 5 seconds moves index 0 to ride second 15, latitude 51.5015, shown as offset
        // +00:00:05.
        viewModel.findAssociatedIndexes(5, shouldUpdate = true)
        assertEquals(51.5 + 15 * 0.0001, viewModel.getPosition(0)!!.latitude, 1e-6)
        assertEquals("+00:00:05", viewModel.getDateOffset(5))
    }

    @Test
    fun `a GPX file is read the same way, and a file that misses the clip does not attach`() = runBlocking {
        val viewModel = ActivityViewModel()
        val covered = clip("2024-06-01T10:00:20Z")
        // The GPX file goes through the FIT source too and is named by its track.
        viewModel.findAssociatedActivity(listOf(covered), 0, ActivityDataSource.FIT, gpxFile(Instant.parse("2024-06-01T10:00:00Z"), 60).path)
        assertEquals("Morning ride", viewModel.activity!!.summary.name)
        // Twenty seconds in, index 0 is ride second 20, heart rate 140.
        assertEquals(140.0, viewModel.getMetric(MetricsDashboard.HR, 0))
        // The GPX ride has no speed, so it comes from points about 11.1 metres (0.0001 degree)
        // apart each second.
        assertTrue(viewModel.getMetric(MetricsDashboard.SPEED, 1)!! in 10.0..12.0)

        val later = clip("2024-06-01T12:00:00Z")
        // Noon is two hours after the 60-second ride ends, so nothing attaches and the clip keeps
        // no activity.
        viewModel.findAssociatedActivity(listOf(later), 0, ActivityDataSource.FIT, gpxFile(Instant.parse("2024-06-01T10:00:00Z"), 60).path)
        assertFalse(viewModel.hasActivities())
        assertNull(later.activityData)
        // Applied anyway, the file's track is read from its first point, latitude 51.5.
        viewModel.applyFitActivity()
        assertEquals(51.5, viewModel.getPosition(0)!!.latitude, 1e-6)
    }

    @Test
    fun `tramline lengths are entered in inches under imperial units and kept in centimetres`() {
        val settings = VideoTramlineSettings()
        settings.updateHandlebarWidth(24.0, UnitsSystem.IMPERIAL)
        settings.updateCameraHeight(80.0, UnitsSystem.METRIC)
        // 24 inches times 2.54 is 60.96 centimetres. A metric entry is kept as given, and inUnits
        // turns the stored centimetres back into 24 inches.
        assertEquals(60.96, settings.handlebarWidthCm, 1e-9)
        assertEquals(80.0, settings.cameraHeightCm)
        assertEquals(24.0, settings.inUnits(settings.handlebarWidthCm, UnitsSystem.IMPERIAL), 1e-9)
    }
}
