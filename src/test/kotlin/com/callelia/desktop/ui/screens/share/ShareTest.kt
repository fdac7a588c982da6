/*
 * Tests sharing a clip to YouTube and reporting a trimmed incident, using local servers in place
 * of the real services. Clips are written into a temporary folder with fixed tags, and upload,
 * tile and geocoding addresses are pointed at local servers through system properties that
 * withProperties sets and then restores. The YouTube tests cover a full upload, retry after a
 * failed one, cancelling while preparing and a revoked session. The incident test runs the video
 * player's trim into the share screen, the map picker's search and the upload of every report
 * field.
 */
package com.callelia.desktop.ui.screens.share

import com.alphicc.brick.Component
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.TestMedia
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.models.share.ShareOption
import com.callelia.desktop.models.up_ride.UpRideIncidentType
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.router
import com.callelia.desktop.ui.screens.footage.FootageType
import com.callelia.desktop.ui.screens.share.map_picker.GeoCodingService
import com.callelia.desktop.ui.screens.share.map_picker.MapPickerViewModel
import com.callelia.desktop.ui.screens.share.map_picker.MapPickerViewModelListener
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.extensions.hash
import com.callelia.desktop.ui.screens.video_player.VideoPlayerViewModel
import com.callelia.desktop.waitFor
import com.callelia.desktop.withSignInServer
import com.callelia.standin.Place
import com.callelia.standin.SignInAccount
import com.callelia.standin.StandInServer
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.prefs.Preferences
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ShareTest {
    /**
     * Holds the clips and the incident server's store; deleted at the end of the incident test.
     */
    private val root = Files.createTempDirectory("share").toFile()
    /**
     * A listener that ignores the screen closing, for tests that do not check it.
     */
    private val closed = object : ShareVideoViewModelListener {
        override fun sharedScreenClosed() = Unit
    }

    /**
     * Writes a clip of the given length and tags and reads it back as a Video; !! fails the test
     * when it cannot be read.
     */
    private fun clip(name: String, seconds: Int, tags: Map<String, String> = emptyMap()): Video = runBlocking {
        Video.getVideoFromFile(TestMedia.clip(File(root, name), "2024-06-01T10:00:00Z", seconds = seconds, tags = tags))!!
    }

    /** Runs [block] with [properties] set, putting back what they were. */
    private fun withProperties(properties: Map<String, String>, block: () -> Unit) {
        // A property that was unset is remembered as null and cleared afterwards, not set to an
        // empty value.
        val before = properties.keys.associateWith { System.getProperty(it) }
        properties.forEach { (name, value) -> System.setProperty(name, value) }
        try {
            block()
        } finally {
            before.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
        }
    }

    @Test
    fun `a video is uploaded to YouTube with its title, description and privacy, and an empty title is refused`() {
        val video = clip("ride.mp4", 2)
        withSignInServer(SignInAccount(email = "uploader@example.com")) { server, base ->
            withProperties(mapOf(YouTubeUploader.UPLOAD_URL_PROPERTY to "$base/upload/youtube/v3/videos")) {
                assertTrue(runBlocking { AuthManager.launchSignInWithYouTube() })
                val viewModel = ShareVideoViewModel(TreeRouter(), video, ShareOption.YOUTUBE, closed)
                // The default title is the file name without its extension.
                assertEquals("ride", viewModel.title)
                viewModel.updateTitle("")
                // An empty title turns upload off.
                assertFalse(viewModel.canUploadVideo.value)

                viewModel.updateTitle("Morning ride")
                viewModel.description = "Along the river"
                viewModel.privacy = "Unlisted"
                viewModel.onUpload()
                waitFor("the upload") { viewModel.state.value.status == ShareVideoStatus.SUCCESS }

                val videoId = viewModel.state.value.videoId!!
                // The link is built from the id the server returned.
                assertEquals("https://youtu.be/$videoId", viewModel.state.value.videoLink)
                // The bytes stored by the server equal the source file.
                assertTrue(File(video.filePath).readBytes().contentEquals(File(server.youtubeDir, "$videoId.mp4").readBytes()))
                val stored = Json.parseToJsonElement(File(server.youtubeDir, "$videoId.json").readText()).jsonObject
                val snippet = stored["snippet"]!!.jsonObject
                assertEquals("Morning ride", snippet["title"]!!.jsonPrimitive.content)
                assertEquals("Along the river", snippet["description"]!!.jsonPrimitive.content)
                // Privacy chosen as "Unlisted" is sent lowercased.
                assertEquals("unlisted", stored["status"]!!.jsonObject["privacyStatus"]!!.jsonPrimitive.content)
            }
        }
    }

    @Test
    fun `a failed upload is sent again by Upload, and Back while it is being prepared asks first`() {
        val video = clip("retry.mp4", 1)
        withSignInServer(SignInAccount(email = "retry@example.com")) { server, base ->
            assertTrue(runBlocking { AuthManager.launchSignInWithYouTube() })
            // A free port with nothing listening, so the upload is refused and ends FAILED.
            val nothingThere = ServerSocket(0).use { it.localPort }
            val viewModel = ShareVideoViewModel(TreeRouter(), video, ShareOption.YOUTUBE, closed)
            withProperties(mapOf(YouTubeUploader.UPLOAD_URL_PROPERTY to "http://127.0.0.1:$nothingThere/upload/youtube/v3/videos")) {
                viewModel.onUpload()
                waitFor("the failure") { viewModel.state.value.status == ShareVideoStatus.FAILED }
            }
            withProperties(mapOf(YouTubeUploader.UPLOAD_URL_PROPERTY to "$base/upload/youtube/v3/videos")) {
                // The same view model uploads again after its failure.
                viewModel.onUpload()
                waitFor("the upload") { viewModel.state.value.status == ShareVideoStatus.SUCCESS }
                assertTrue(File(server.youtubeDir, "${viewModel.state.value.videoId}.json").isFile)
            }

            // A server that takes the connection and does not answer keeps the upload preparing.
            ServerSocket(0).use { silent ->
                withProperties(mapOf(YouTubeUploader.UPLOAD_URL_PROPERTY to "http://127.0.0.1:${silent.localPort}/upload")) {
                    // Set by this listener so the test can see whether Back closed the screen.
                    var screenClosed = false
                    val preparing = ShareVideoViewModel(TreeRouter(), video, ShareOption.YOUTUBE, object : ShareVideoViewModelListener {
                        override fun sharedScreenClosed() { screenClosed = true }
                    })
                    preparing.onUpload()
                    waitFor("the preparation") { preparing.state.value.status == ShareVideoStatus.PREPARE }
                    // Back while preparing asks first instead of closing at once.
                    preparing.onBackClicked()
                    assertTrue(preparing.askCancelUpload.value)
                    assertFalse(screenClosed)
                    // Confirming the cancel closes the screen.
                    preparing.confirmCancelUpload()
                    assertTrue(screenClosed)
                }
            }
        }
    }

    @Test
    fun `a map picker tile cut short is not kept in the cache`() {
        ServerSocket(0).use { cutting ->
            thread(isDaemon = true) {
                // Takes one connection and reads request headers up to the blank line before
                // answering.
                cutting.accept().use { connection ->
                    connection.getInputStream().bufferedReader().let { request -> while (request.readLine().orEmpty().isNotEmpty()) Unit }
                    // The headers promise 5000 bytes but only 100 follow.
                    connection.getOutputStream().apply { write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n".toByteArray() + ByteArray(100)); flush() }
                    Thread.sleep(200)
                    // The connection drops (a reset) before the rest of the tile is sent.
                    connection.setSoLinger(true, 0)
                }
            }
            withProperties(mapOf(MapPickerViewModel.TILE_URL_PROPERTY to "http://127.0.0.1:${cutting.localPort}/tiles/{z}/{x}/{y}.png")) {
                val picker = MapPickerViewModel(object : MapPickerViewModelListener {
                    override fun didConfirmCoordinates(lat: Double, lng: Double, address: String) = Unit
                })
                // The cache file is named after the hash of the filled tile address;
                // getTileStream(1, 2, 3) gives the path 3/2/1.
                val cacheFile = FileUtils.getTempMapFolder().resolve("${"http://127.0.0.1:${cutting.localPort}/tiles/3/2/1.png".hash}.png")
                // A cut-off body gives no stream and leaves no partial file behind.
                assertNull(runBlocking { picker.state.layers.first().provider.getTileStream(1, 2, 3) })
                assertFalse(cacheFile.exists())
            }
        }
    }

    @Test
    fun `a refused YouTube session asks to sign in again, and the upload goes on after it`() {
        val video = clip("refused.mp4", 1)
        withSignInServer(SignInAccount(email = "refused@example.com")) { server, base ->
            withProperties(mapOf(YouTubeUploader.UPLOAD_URL_PROPERTY to "$base/upload/youtube/v3/videos")) {
                assertTrue(runBlocking { AuthManager.launchSignInWithYouTube() })
                // The token is revoked before the upload starts.
                assertTrue(server.revoke(runBlocking { AuthManager.getYoutubeAccessToken() }!!))
                val viewModel = ShareVideoViewModel(TreeRouter(), video, ShareOption.YOUTUBE, closed)
                viewModel.onUpload()
                // The upload stops at the session question before sending anything: status stays
                // NONE and the server holds no json metadata.
                waitFor("the restore question") { viewModel.sessionExpiredAlert.value }
                assertEquals(ShareVideoStatus.NONE, viewModel.state.value.status)
                assertTrue(server.youtubeDir.listFiles().orEmpty().none { it.extension == "json" })

                // Confirming signs in again, and the same upload then finishes.
                viewModel.onConfirmRestoreSession()
                waitFor("the upload") { viewModel.state.value.status == ShareVideoStatus.SUCCESS }
                assertTrue(File(server.youtubeDir, "${viewModel.state.value.videoId}.json").isFile)
            }
        }
    }

    @Test
    fun `an incident is trimmed, placed by geocoding and reported to UpRide with every field`() {
        // A 12-second clip with metadata tags; the device value sent later equals the comment tag.
        val video = clip("incident.mp4", 12, mapOf("comment" to "FLY6 PRO", "original_format" to "{IMT=0:06,EIS=1,FW=2.1.0}"))
        val port = ServerSocket(0).use { it.localPort }
        val base = "http://127.0.0.1:$port"
        // The first place is where the server's IP lookup puts the computer; the second is what
        // the search finds.
        val places = listOf(Place("Tower Bridge", 51.5055, -0.0754), Place("Greenwich Park", 51.4769, -0.0005))
        val server = StandInServer(port, File(root, "store"), places = places).start()
        val properties = mapOf(
            UpRideUploader.UPLOAD_URL_PROPERTY to "$base/api/?action=upload-incident-video",
            MapPickerViewModel.TILE_URL_PROPERTY to "$base/tiles/{z}/{x}/{y}.png",
            MapPickerViewModel.IP_ADDRESS_URL_PROPERTY to "$base/ip",
            GeoCodingService.SEARCH_URL_PROPERTY to "$base/geocoding/search",
            GeoCodingService.REVERSE_URL_PROPERTY to "$base/geocoding/reverse",
            GeoCodingService.IP_LOCATION_URL_PROPERTY to "$base/geoip/{ip}/json/",
        )
        // A base component sits under the player so the share screen can be pushed; finally adds
        // it again for later tests.
        router.addComponent(Component("Base", { _, _ -> Unit }, content = {}))
        // No place kept from an earlier run, so the picker always starts at the computer's place.
        Preferences.userRoot().node(MapPickerViewModel::class.java.name).clear()
        val player = VideoPlayerViewModel(TreeRouter(), video, listOf(video), FootageType.SAVED_VIDEOS)
        try {
            withProperties(properties) {
                player.load(true)
                // Waits until the player knows the full length, over 11 000 ms, before trimming.
                waitFor("the duration") { player.controller.player.state.value.duration > 11_000 }
                // Trims 2 000 to 9 000 ms, 7 000 ms; the length check allows 6 000 to 9 500 ms,
                // and the trimmed file gets an upride_trim_ name.
                player.uploadTrimmedToUpRide(2_000, 9_000)
                // The share screen is pushed onto the global router, from whose stack its view
                // model is read.
                waitFor("the share screen") { router.stack.value.last().component.key == "ShareVideo" }
                val share = router.stack.value.last().viewModel as ShareVideoViewModel
                val trimmed = File(share.video.filePath)
                assertTrue(trimmed.name.startsWith("upride_trim_"))
                assertTrue(share.video.metadata.durationInMillis in 6_000L..9_500L)

                val picker = share.mapPicker!!
                // The start near the computer's IP address comes first, so it can't replace the place picked below.
                waitFor("the start near the computer") { picker.selectedResult.value?.fullAddress() == "Tower Bridge" }
                // Typing a query makes the picker search, and exactly one result must come back.
                picker.onUserTyping("greenwich")
                waitFor("the place found") { picker.searchResults.value.singleOrNull()?.fullAddress() == "Greenwich Park" }
                picker.selectItem(picker.searchResults.value.single())
                picker.confirmClicked()
                // Confirming hands the place's coordinates to the share view model.
                assertEquals(51.4769 to -0.0005, share.location)

                share.incidentType = UpRideIncidentType.PUNISHMENT_PASS
                share.updateTitle("Close pass")
                share.email = "rider@example.com"
                share.incidentDate = "2024-06-01"
                share.incidentTime = "14:05"
                share.description = "A van passed too close"
                share.device = "FLY6 PRO"
                share.onUploadToUpRide()
                waitFor("the report") { share.state.value.status == ShareVideoStatus.SUCCESS }

                val incident = server.upRideDir.listFiles()!!.single()
                val fields = Json.parseToJsonElement(File(incident, "fields.json").readText()).jsonObject.mapValues { it.value.jsonPrimitive.content }
                // Every field as sent: the 24-hour time 14:05 becomes 02:05 PM, the type its
                // hyphenated lowercase name, and longitude -0.0005 prints as Double.toString gives
                // it, -5.0E-4.
                assertEquals(
                    mapOf(
                        "fileToUpload" to trimmed.name, "incidentTitle" to "Close pass", "incidentEmail" to "rider@example.com",
                        "incidentDate" to "2024-06-01", "incidentTime" to "02:05 PM", "incidentType" to "punishment-pass",
                        "incidentDescription" to "A van passed too close", "incidentDevice" to "FLY6 PRO",
                        "incidentLat" to "51.4769", "incidentLong" to "-5.0E-4",
                    ),
                    fields,
                )
                // The stored file equals the trimmed clip byte for byte.
                assertTrue(trimmed.readBytes().contentEquals(File(incident, trimmed.name).readBytes()))
            }
        } finally {
            // Cleanup runs on failure too: the player is destroyed, the router gets its base
            // again, the server stops and the folder is deleted.
            player.onDestroy()
            router.addComponent(Component("Base", { _, _ -> Unit }, content = {}))
            server.stop()
            root.deleteRecursively()
        }
    }
}
