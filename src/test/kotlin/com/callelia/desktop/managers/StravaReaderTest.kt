/*
 * Checks the app's Strava path against a StandInServer signed into with a new account. It covers
 * finding the ride that covers a clip, listing rides over a range of days, and the errors for a
 * revoked token and for no network. Each test builds its rides as FIT or GPX files in a temporary
 * folder and hands them to the server through withStrava.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.TestMedia
import com.callelia.desktop.models.settings.ActivityDataSource
import com.callelia.desktop.models.settings.MetricsDashboard
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.network.NetworkManager
import com.callelia.desktop.network.NoInternetConnection
import com.callelia.desktop.network.repository.InvalidStravaToken
import com.callelia.desktop.ui.screens.create_video.view_models.ActivityViewModel
import com.callelia.desktop.withSignInServer
import com.callelia.standin.SignInAccount
import com.callelia.standin.StandInServer
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class StravaReaderTest {
    private val root = Files.createTempDirectory("strava").toFile()

    /** A day that differs from run to run, so that the rides (their ids, and the app's caches of them) are new. */
    private val day: Instant = Instant.parse("2023-01-01T00:00:00Z").plus(Random.nextLong(3650), ChronoUnit.DAYS)
    /**
     * The calendar date of day in UTC, which the listing queries below take as bounds.
     */
    private val date: LocalDate = LocalDate.ofInstant(day, ZoneOffset.UTC)

    /** Runs [block] signed in to Strava on a fresh stand-in that has [rides]; signed out after. */
    private fun withStrava(rides: List<File>, block: (StandInServer) -> Unit) =
        withSignInServer(SignInAccount(), stravaActivities = rides) { server, _ ->
            try {
                // Sign-in must succeed before block runs, or the test stops here.
                assertTrue(runBlocking { AuthManager.launchSignInWithStrava() })
                block(server)
            } finally {
                // Sign-out is in finally, so a failed assertion still leaves the app signed out of
                // Strava for later tests.
                runBlocking { AuthManager.logoutStrava(notify = false) }
            }
        }

    private fun clip(start: Instant): Video = runBlocking {
        // A four-second clip named by its start second, whose creation time is start;
        // getVideoFromFile must return a video, or !! fails.
        Video.getVideoFromFile(TestMedia.clip(File(root, "clip_${start.epochSecond}.mp4"), start.toString(), seconds = 4))!!
    }

    private fun gpxRide(name: String, start: Instant) = TestMedia.gpxRide(File(root, "$name.gpx"), start, 60, name)

    @Test
    fun `a signed-in user's clip gets the Strava ride its time falls in, with the ride's streams`() {
        val morning = day.plus(10, ChronoUnit.HOURS)
        // The FIT ride is named by its file, commute, and the GPX ride starts four hours later,
        // well after the clip.
        val rides = listOf(TestMedia.fitRide(File(root, "commute.fit"), morning, 60), gpxRide("Afternoon ride", morning.plus(4, ChronoUnit.HOURS)))
        withStrava(rides) {
            // Ten seconds into the 60-second commute, so clip second 0 is ride second 10.
            val clip = clip(morning.plusSeconds(10))
            val viewModel = ActivityViewModel()
            runBlocking { viewModel.findAssociatedActivity(listOf(clip), 0, ActivityDataSource.STRAVA, "") }

            val activity = assertNotNull(viewModel.activity)
            assertEquals(ActivityDataSource.STRAVA, activity.source)
            assertEquals("commute", activity.summary.name)
            assertEquals(activity, clip.activityData)
            // Worked: clip second 0 is ride second 10, latitude 51.501. Second 2 is ride second
            // 12, heart rate 120 + 12 = 132. Second 3 gives altitude 10 + 13 = 23. The speed is
            // the FIT file's fixed 5.
            assertEquals(51.5 + 10 * 0.0001, viewModel.getPosition(0)!!.latitude, 1e-6)
            assertEquals(132.0, viewModel.getMetric(MetricsDashboard.HR, 2))
            assertEquals(5.0, viewModel.getMetric(MetricsDashboard.SPEED, 2)!!, 1e-6)
            assertEquals(23.0, viewModel.getMetric(MetricsDashboard.ELEVATION, 3)!!, 1e-3)
        }
    }

    @Test
    fun `the rides of a range of days are listed`() {
        // Monday starts at day 08:00. Tuesday is 42 hours on, the next day at 18:00. Thursday is
        // 80 hours on, day + 3 at 08:00. All times are UTC.
        val rides = listOf(
            gpxRide("Monday ride", day.plus(8, ChronoUnit.HOURS)),
            gpxRide("Tuesday ride", day.plus(42, ChronoUnit.HOURS)),
            gpxRide("Thursday ride", day.plus(80, ChronoUnit.HOURS)),
        )
        withStrava(rides) {
            val listed = runBlocking { StravaReader.getStravaActivities(date, date.plusDays(1)) }
            // The range date to date + 1 takes in both ends, so the first two rides are listed and
            // the third, on day + 3, is not.
            assertEquals(listOf("Monday ride", "Tuesday ride"), listed.map { it.name })
            // With a null end and a start of day + 3, only the Thursday ride is listed.
            assertEquals(listOf("Thursday ride"), runBlocking { StravaReader.getStravaActivities(date.plusDays(3), null) }.map { it.name })
        }
    }

    @Test
    fun `a token Strava revoked raises InvalidStravaToken`() {
        withStrava(listOf(gpxRide("Monday ride", day))) { server ->
            assertTrue(server.revoke(assertNotNull(runBlocking { AuthManager.getStravaAccessToken() })))
            assertFailsWith<InvalidStravaToken> { runBlocking { StravaReader.getStravaActivities(date, date) } }
        }
    }

    @Test
    fun `with no internet the search raises NoInternetConnection`() {
        val start = day.plus(10, ChronoUnit.HOURS)
        withStrava(listOf(gpxRide("Monday ride", start))) {
            // Nothing listens on port 9: the check can't reach its address.
            System.setProperty(NetworkManager.INTERNET_CHECK_URL_PROPERTY, "http://127.0.0.1:9/generate_204")
            assertFailsWith<NoInternetConnection> { runBlocking { StravaReader.getStravaActivities(date, date) } }
            // The view model's search for a clip raises the same exception instead of quietly
            // leaving no activity.
            assertFailsWith<NoInternetConnection> {
                runBlocking { ActivityViewModel().findAssociatedActivity(listOf(clip(start)), 0, ActivityDataSource.STRAVA, "") }
            }
        }
    }
}
