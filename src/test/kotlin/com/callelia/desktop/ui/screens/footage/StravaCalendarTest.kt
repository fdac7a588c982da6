/*
 * Drives the footage view model through its Strava calendar mode against a local sign-in server
 * that serves one generated ride. The test writes a GPX ride and three clips into a temporary
 * camera folder, signs in, waits for clip metadata, then switches the view mode. It then checks
 * the month list, the clips matched to the ride, segment selection, the helper metric and the
 * sign-out that a revoked token causes. The view mode and helper-metric settings live in
 * SettingsManager beyond this instance, so the after-test hook resets them as well as deleting the
 * folder.
 */
package com.callelia.desktop.ui.screens.footage

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.TestMedia
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.settings.UnitsSystem
import com.callelia.desktop.waitFor
import com.callelia.desktop.withSignInServer
import com.callelia.standin.SignInAccount
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class StravaCalendarTest {
    /**
     * A new temporary folder for each test instance; it holds the GPX file and the camera tree and
     * is deleted in close.
     */
    private val root = Files.createTempDirectory("calendar").toFile()

    @AfterTest
    fun close() {
        // Both settings the test changes are global, so they are put back here; otherwise a later
        // test would start in calendar mode with the helper metric on.
        SettingsManager.updateFootageViewMode(FootageViewMode.THUMBNAIL_DETAILS)
        SettingsManager.updateStravaCalendarHelperMetricEnabled(false)
        root.deleteRecursively()
    }

    @Test
    fun `the calendar lists the month's rides, draws the ride of the device's clips with their segments, and a revoked token signs out`() {
        // A ride of the last weeks (new ids each run), two clips recorded during it and one on another day.
        val start = Instant.now().truncatedTo(ChronoUnit.HOURS).minus(Random.nextLong(2, 20), ChronoUnit.DAYS)
        // The start, built just above, is truncated to the hour and moved back 2 to 19 days
        // (nextLong excludes its upper bound), so it stays in recent weeks but differs between
        // runs.
        val ride = TestMedia.gpxRide(File(root, "ride.gpx"), start, 600, "Calendar ride")
        val dcim = File(root, "camera/DCIM/100MEDIA")
        // Clips a and b are stamped 60 and 300 seconds after the ride's start; clip c is three
        // days before it and must match no ride.
        TestMedia.clip(File(dcim, "a.mp4"), start.plusSeconds(60).toString())
        TestMedia.clip(File(dcim, "b.mp4"), start.plusSeconds(300).toString())
        TestMedia.clip(File(dcim, "c.mp4"), start.minus(3, ChronoUnit.DAYS).toString())

        // The ride list handed to the server is what the calendar loads; server is kept for the
        // revoke near the end.
        withSignInServer(SignInAccount(), stravaActivities = listOf(ride)) { server, _ ->
            assertTrue(runBlocking { AuthManager.launchSignInWithStrava() })
            val footage = FootageViewModel(TreeRouter(), File(root, "camera").path, FootageType.DEVICE)
            try {
                // Switching mode before every clip has its metadata would match against missing
                // recording times, so the wait needs both the count and the loaded flag.
                waitFor("the clips") { footage.footageState.value.videos.size == 3 && footage.footageState.value.videos.all { it.isMetadataLoaded } }
                footage.onViewModeSelected(FootageViewMode.STRAVA_CALENDAR)
                // Two segments, not three: only a and b match the ride.
                waitFor("the ride and its segments") { footage.footageState.value.stravaCalendar.matchedSegments.size == 2 }
                val calendar = footage.footageState.value.stravaCalendar
                val activity = assertNotNull(calendar.selectedActivity)
                assertEquals("Calendar ride", activity.name)
                assertTrue(activity in calendar.monthActivities)
                // One entry, keyed by the ride's id with count 2, so clip c added nothing to any
                // activity.
                assertEquals(mapOf(activity.id to 2), calendar.matchedVideoCountByActivity)
                assertEquals(listOf("a.mp4", "b.mp4"), calendar.matchedSegments.map { it.video.name })
                assertTrue(calendar.matchedSegments.all { it.hasRoute() })
                // Selection starts at 0; two next calls with two segments end at 1, so stepping
                // past the last segment neither wraps nor runs out of range.
                assertEquals(0, calendar.selectedSegmentIndex)
                footage.selectNextStravaCalendarSegment()
                footage.selectNextStravaCalendarSegment()
                assertEquals(1, footage.footageState.value.stravaCalendar.selectedSegmentIndex)

                // The helper metric: the first the ride has (its heart rate), speed shown in mph under imperial units.
                footage.setStravaCalendarHelperMetricEnabled(true)
                assertEquals(HelperMetric.HEART_RATE, footage.footageState.value.stravaCalendar.selectedHelperMetric)
                assertTrue(SettingsManager.stravaCalendarHelperMetricEnabled.value)
                val data = assertNotNull(footage.footageState.value.stravaCalendar.selectedActivityData)
                val kmh = data.helperMetricSeries(HelperMetric.SPEED, UnitsSystem.METRIC)
                assertTrue(kmh.any { it > 0 })
                // Imperial speed is the metric series times 0.62137, element by element: 20 km/h
                // gives 12.4274 mph. The positive check just above keeps this from passing on
                // zeros alone.
                assertEquals(kmh.map { it * 0.62137 }, data.helperMetricSeries(HelperMetric.SPEED, UnitsSystem.IMPERIAL))

                // Strava withdraws the token: the next month's load signs out and empties the calendar.
                assertTrue(server.revoke(assertNotNull(runBlocking { AuthManager.getStravaAccessToken() })))
                // A month five before the selected one makes the view model ask the server again,
                // now with the revoked token.
                footage.loadStravaCalendarMonth(YearMonth.from(calendar.selectedDate).minusMonths(5))
                waitFor("the sign-out") { !footage.isStravaLoggedIn.value && !AuthManager.isStravaLoggedIn() }
                assertTrue(footage.footageState.value.stravaCalendar.monthActivities.isEmpty())
                // The cached activity list is removed on sign-out, so a later sign-in cannot show
                // this account's rides.
                assertFalse(File(com.callelia.desktop.utils.FileUtils.getTempFolder(), "strava_calendar_activities.json").exists())
            } finally {
                footage.onDestroy()
                // Runs even when an assertion fails, so AuthManager is signed out for the next
                // test; notify = false is passed.
                runBlocking { AuthManager.logoutStrava(notify = false) }
            }
        }
    }
}
