/*
 * Stand-in server for the outside services that can't be reached here, loopback only. Each route
 * answers from what it was given: the uploads it received are kept in [storeDir], so that a run or
 * a test can see what arrived; the app version it announces is the installer file it was pointed
 * at; the firmware manifest is built from the firmware zips in the folder it was pointed at. Sign-in (Strava's and Google's OAuth, under their own paths) lets [account] in at once, with
 * no password page: the tokens it issues are remembered, expire after [tokenLifetimeSeconds], and
 * the account routes answer from the token presented. Strava's activity list and streams answer
 * that account from the ride files (FIT or GPX) it was given, read by the app's own
 * [ActivityFileReader]. Its map tiles are drawn from their level, column and row. The sharing
 * routes (YouTube's upload, UpRide's incident upload, geocoding and the IP lookups) are in their
 * own block at the end of the class. Start:
 * `java -cp <classpath> com.callelia.standin.StandInServerKt --port 8765 --store /tmp/standin
 * [--app-update CalleliaPlus-1.2.0.pkg [--app-version 1.2.0]] [--strava-activity ride.fit ...] [--firmware DIR]
 * [--place "Name=lat,lon" ...]` (see the README).
 */
package com.callelia.standin

import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.GraduatedData
import com.callelia.desktop.ui.screens.create_video.view_models.ActivityFileReader
import com.callelia.desktop.utils.compareVersions
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.server.application.ApplicationCall
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.plugins.origin
import io.ktor.server.request.header
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveParameters
import io.ktor.server.request.receiveStream
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.utils.io.jvm.javaio.toInputStream
import io.ktor.server.routing.routing
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import javax.imageio.ImageIO
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** The one account the sign-in stand-in signs in: a Strava athlete and a Google e-mail. */
data class SignInAccount(
    val firstName: String = "Sam",
    val lastName: String = "Rider",
    val email: String = "sam.rider@example.com",
)

/**
 * [appInstaller] is the installer the app-version routes announce and serve; its version is
 * [appVersion], or else the first dotted number in its file name ("CalleliaPlus-1.2.0.msi").
 * [tokenLifetimeSeconds] defaults to Strava's six hours. [stravaActivities] are the athlete's
 * rides, FIT or GPX files; each one's id is computed from its bytes, its name is the file's (a
 * GPX track's own name first), and its local times are in this machine's time zone.
 * [firmwareDir] holds the firmware zips the manifest announces and the download route serves, each
 * named `<DeviceType name>_<dsp|ble>_<version>[_beta|_<country code>].zip`, for example
 * `FLY6PRO_dsp_2.2.0.zip`, `FLY6PRO_dsp_2.3.0_beta.zip`, `FLY6PRO_dsp_2.2.1_AU.zip`.
 * [places] are what the geocoding routes know, by name and point.
 */
class StandInServer(
    private val port: Int,
    val storeDir: File,
    private val appInstaller: File? = null,
    appVersion: String? = null,
    val account: SignInAccount = SignInAccount(),
    private val tokenLifetimeSeconds: Long = 21_600,
    stravaActivities: List<File> = emptyList(),
    private val firmwareDir: File? = null,
    private val places: List<Place> = emptyList(),
) {
    private enum class Provider { STRAVA, GOOGLE }

    /** A ride of the athlete, and when it started. */
    private class Ride(val id: Long, val data: ActivityData) {
        val start = data.summary.startTime.toInstant(ZoneOffset.UTC)
    }

    /** An access token's grant: whose provider, the refresh token it came with, and until when it holds. */
    private class Grant(val provider: Provider, val refreshToken: String, val expiresAtMillis: Long)

    /** One firmware zip of [firmwareDir]: its [channel] is null for the default firmware, "beta" or a country code. */
    private class FirmwareFile(val type: String, val part: String, val version: String, val channel: String?, val file: File)

    private val received = AtomicInteger()
    private val codes = ConcurrentHashMap<String, Provider>()
    private val refreshTokens = ConcurrentHashMap<String, Provider>()
    private val accessTokens = ConcurrentHashMap<String, Grant>()
    private var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null
    /**
     * Strava assigns its own athlete ids. Here the id is the name's String.hashCode read as
     * unsigned, which Java fixes, so the same account gets the same id on every run.
     */
    private val athleteId = "${account.firstName} ${account.lastName}".hashCode().toLong() and 0xffffffffL

    private val rides = stravaActivities.map { file ->
        val data = requireNotNull(ActivityFileReader.read(file)) { "No positioned points in $file" }
        // Strava assigns its own activity ids. Here each id is the hash of the file's bytes read
        // as unsigned 32 bits, so a file keeps its id between runs and two files with equal bytes
        // share one.
        Ride(file.readBytes().contentHashCode().toLong() and 0xffffffffL, data)
    }

    private val installerVersion: String? = appVersion
        ?: appInstaller?.let { file ->
            requireNotNull(Regex("\\d+(\\.\\d+)+").find(file.name)?.value) { "No version in ${file.name}: give one with --app-version" }
        }

    /** Sentry's envelopes, as the Sentry client posts them for a DSN pointing here. */
    val sentryDir: File get() = File(storeDir, "sentry")

    fun start(): StandInServer {
        sentryDir.mkdirs()
        server = embeddedServer(Netty, port = port, host = "127.0.0.1") {
            routing {
                // Sentry's ingest checks the public key of the DSN sent with each envelope. This
                // stub reads neither the key nor the project and stores every body, unzipped when
                // it was sent gzipped.
                post("/api/{project}/envelope/") {
                    val body = call.receiveStream().use { input ->
                        val stream = if (call.request.header("Content-Encoding") == "gzip") GZIPInputStream(input) else input
                        stream.readBytes()
                    }
                    File(sentryDir, "envelope_${received.incrementAndGet()}.txt").writeBytes(body)
                    call.respondText("{}", status = HttpStatusCode.OK)
                }
                // The latest app release: the installer it was given, with its size and a link back here.
                get("/app/versions") {
                    val installer = appInstaller
                    if (installer == null) {
                        call.respondText("no installer given", status = HttpStatusCode.NotFound)
                        return@get
                    }
                    val answer = buildJsonObject {
                        put("version", installerVersion)
                        put("link", "http://127.0.0.1:$port/app/download/${installer.name}")
                        put("file_size", installer.length())
                    }
                    call.respondText(answer.toString(), ContentType.Application.Json)
                }
                // The manifest, rebuilt from the firmware folder at each request.
                get("/firmware/versions") {
                    call.respondText(firmwareManifest().toString(), ContentType.Application.Json)
                }
                get("/firmware/download/{name}") {
                    val file = firmwareDir?.let { File(it, call.parameters["name"].orEmpty()) }
                    if (file == null || !file.isFile) {
                        call.respondText("no such firmware", status = HttpStatusCode.NotFound)
                        return@get
                    }
                    call.respondFile(file)
                }
                get("/app/download/{name}") {
                    val installer = appInstaller
                    if (installer == null || call.parameters["name"] != installer.name) {
                        call.respondText("no such installer", status = HttpStatusCode.NotFound)
                        return@get
                    }
                    call.respondFile(installer)
                }
                authorize("/oauth/authorize", Provider.STRAVA)
                token("/oauth/token", Provider.STRAVA)
                get("/api/v3/athlete") {
                    if (call.grant(Provider.STRAVA) == null) return@get call.unauthorized()
                    // Strava's athlete answer holds many more fields, such as city and profile
                    // pictures; this one gives only the id and the two names.
                    val athlete = buildJsonObject {
                        put("id", athleteId)
                        put("firstname", account.firstName)
                        put("lastname", account.lastName)
                    }
                    call.respondText(athlete.toString(), ContentType.Application.Json)
                }
                // The rides that started after `after` and before `before` (epoch seconds), oldest
                // first, one page of `per_page`.
                get("/api/v3/athlete/activities") {
                    if (call.grant(Provider.STRAVA) == null) return@get call.unauthorized()
                    val query = call.request.queryParameters
                    val after = query["after"]?.toLongOrNull() ?: Long.MIN_VALUE
                    val before = query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
                    val perPage = query["per_page"]?.toIntOrNull() ?: 30
                    val page = query["page"]?.toIntOrNull() ?: 1
                    val listed = rides.filter { it.start.epochSecond > after && it.start.epochSecond < before }
                        .sortedBy { it.start }
                        .drop((page - 1) * perPage)
                        .take(perPage)
                    call.respondText(JsonArray(listed.map { summary(it) }).toString(), ContentType.Application.Json)
                }
                // A ride's streams named in `keys`, keyed by type.
                get("/api/v3/activities/{id}/streams") {
                    if (call.grant(Provider.STRAVA) == null) return@get call.unauthorized()
                    val ride = rides.find { it.id == call.parameters["id"]?.toLongOrNull() }
                        ?: return@get call.respondText("""{"message":"Record Not Found"}""", ContentType.Application.Json, HttpStatusCode.NotFound)
                    val streams = streams(ride.data)
                    // Strava's streams keyed by type also give each stream its series_type,
                    // original_size and resolution. This stub gives only data and reads neither
                    // key_by_type nor resolution.
                    val answer = buildJsonObject {
                        call.request.queryParameters["keys"].orEmpty().split(",").forEach { key ->
                            streams[key]?.let { data -> putJsonObject(key) { put("data", data) } }
                        }
                    }
                    call.respondText(answer.toString(), ContentType.Application.Json)
                }
                // Strava's deauthorize revokes the token given and the others of its grant.
                post("/oauth/deauthorize") {
                    val accessToken = call.receiveParameters()["access_token"]
                    if (accessToken == null || !revoke(accessToken)) return@post call.unauthorized()
                    call.respondText(buildJsonObject { put("access_token", accessToken) }.toString(), ContentType.Application.Json)
                }
                authorize("/o/oauth2/v2/auth", Provider.GOOGLE)
                token("/token", Provider.GOOGLE)
                get("/v1/userinfo") {
                    if (call.grant(Provider.GOOGLE) == null) return@get call.unauthorized()
                    val userInfo = buildJsonObject {
                        put("sub", account.email.hashCode().toString())
                        put("email", account.email)
                        put("email_verified", true)
                    }
                    call.respondText(userInfo.toString(), ContentType.Application.Json)
                }
                // The internet check: reaching it is the whole answer.
                get("/generate_204") { call.respond(HttpStatusCode.NoContent) }
                // Map tiles at /tiles/{z}/{x}/{y}.png, as a tile server lays them out: 2^z × 2^z per level.
                get("/tiles/{z}/{x}/{y}") {
                    // A tile server answers with map imagery; these tiles are coloured squares
                    // labelled with their address, drawn afresh for every request.
                    val z = call.parameters["z"]?.toIntOrNull()
                    val x = call.parameters["x"]?.toLongOrNull()
                    val y = call.parameters["y"]?.removeSuffix(".png")?.toLongOrNull()
                    if (z == null || x == null || y == null || z !in 0..MAX_TILE_LEVEL || x !in 0 until (1L shl z) || y !in 0 until (1L shl z)) {
                        call.respondText("no such tile", status = HttpStatusCode.NotFound)
                        return@get
                    }
                    call.respondBytes(drawTile(z, x, y), ContentType.Image.PNG)
                }
                sharing()
            }
        }.start(wait = false)
        return this
    }

    /**
     * Revokes [accessToken] with its refresh token and every access token issued under that (the
     * user withdrawing the app's access); false when the token is not known.
     */
    fun revoke(accessToken: String): Boolean {
        val grant = accessTokens.remove(accessToken) ?: return false
        refreshTokens.remove(grant.refreshToken)
        accessTokens.values.removeIf { it.refreshToken == grant.refreshToken }
        return true
    }

    /** [ride] as Strava's activity list gives it (the fields the app reads, and its start in UTC). */
    private fun summary(ride: Ride): JsonObject {
        val zone = ZoneId.systemDefault()
        val offset = zone.rules.getOffset(ride.start)
        val stravaTime = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
        return buildJsonObject {
            put("id", ride.id)
            put("name", ride.data.summary.name)
            put("type", "Ride")
            putJsonObject("athlete") { put("id", athleteId) }
            put("start_date", LocalDateTime.ofInstant(ride.start, ZoneOffset.UTC).format(stravaTime))
            // Strava writes the local wall-clock time with a Z as well.
            put("start_date_local", LocalDateTime.ofInstant(ride.start, zone).format(stravaTime))
            put("timezone", "(GMT${DateTimeFormatter.ofPattern("xxx").format(offset)}) ${zone.id}")
            put("utc_offset", offset.totalSeconds)
            put("elapsed_time", ride.data.summary.elapsedTime.seconds)
            put("distance", ride.data.distance.lastOrNull()?.value ?: 0.0)
        }
    }

    /** The ride's streams by Strava's names, one sample per point of its file. */
    private fun streams(data: ActivityData): Map<String, JsonArray> {
        fun series(values: List<GraduatedData>) = JsonArray(values.map { JsonPrimitive(it.value) })
        return mapOf(
            "latlng" to JsonArray(data.location.map { JsonArray(listOf(JsonPrimitive(it.latitude), JsonPrimitive(it.longitude))) }),
            "time" to JsonArray(data.duration.map { JsonPrimitive(it) }),
            "distance" to series(data.distance),
            "watts" to series(data.watts),
            "heartrate" to series(data.heartRate),
            "cadence" to series(data.cadence),
            "grade_smooth" to series(data.gradient),
            "altitude" to series(data.altitude),
            "velocity_smooth" to series(data.velocity),
        )
    }

    /** The sign-in page, answered at once: the browser goes back to `redirect_uri` with a fresh code and the same `state`. */
    private fun Route.authorize(path: String, provider: Provider) = get(path) {
        // Strava and Google check client_id and accept only a redirect_uri matching what that
        // client registered. This stub reads neither client_id, scope nor response_type, and
        // redirects to any redirect_uri it is given.
        val redirectUri = call.request.queryParameters["redirect_uri"]
            ?: return@get call.respondText("redirect_uri missing", status = HttpStatusCode.BadRequest)
        val code = UUID.randomUUID().toString()
        codes[code] = provider
        val back = URLBuilder(redirectUri).apply {
            parameters.append("code", code)
            call.request.queryParameters["state"]?.let { parameters.append("state", it) }
        }
        call.respondRedirect(back.buildString())
    }

    /** The token call: a code from [authorize] (once) or a known refresh token gets a new access token. */
    private fun Route.token(path: String, provider: Provider) = post(path) {
        // Both providers' token endpoints check the client id and secret sent with the form; this
        // stub reads neither. Strava's answer to a code also carries the athlete, which this one
        // leaves out.
        val form = call.receiveParameters()
        val grantType = form["grant_type"]
        val refreshToken = when (grantType) {
            "authorization_code" -> form["code"]?.takeIf { codes.remove(it, provider) }
                ?.let { UUID.randomUUID().toString().also { refreshTokens[it] = provider } }
            "refresh_token" -> form["refresh_token"]?.takeIf { refreshTokens[it] == provider }
            else -> null
        } ?: return@post call.respondText("""{"error":"invalid_grant"}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
        val accessToken = UUID.randomUUID().toString()
        val expiresAtMillis = System.currentTimeMillis() + tokenLifetimeSeconds * 1000
        accessTokens[accessToken] = Grant(provider, refreshToken, expiresAtMillis)
        val answer = buildJsonObject {
            put("token_type", "Bearer")
            put("access_token", accessToken)
            put("expires_in", tokenLifetimeSeconds)
            // Strava also gives the expiry as a time, and a refresh token every time; Google gives
            // the refresh token only for a code.
            if (provider == Provider.STRAVA) put("expires_at", expiresAtMillis / 1000)
            if (provider == Provider.STRAVA || grantType == "authorization_code") put("refresh_token", refreshToken)
        }
        call.respondText(answer.toString(), ContentType.Application.Json)
    }

    /** The grant of the call's bearer token, when it was issued by [provider], not revoked and not expired. */
    private fun ApplicationCall.grant(provider: Provider): Grant? {
        val accessToken = request.header("Authorization")?.removePrefix("Bearer ") ?: return null
        return accessTokens[accessToken]?.takeIf { it.provider == provider && it.expiresAtMillis > System.currentTimeMillis() }
    }

    private suspend fun ApplicationCall.unauthorized() =
        respondText("""{"message":"Authorization Error"}""", ContentType.Application.Json, HttpStatusCode.Unauthorized)

    /**
     * Per device type: the default entry, "beta" and "regional" by country code, each with the
     * newest DSP and BLE firmware of its files, their links back here, sizes and SHA-256 hashes.
     */
    private fun firmwareManifest(): JsonObject {
        val files = firmwareDir?.listFiles { file -> file.extension == "zip" }.orEmpty().mapNotNull { file ->
            val parts = file.nameWithoutExtension.split("_")
            if (parts.size in 3..4 && parts[1] in setOf("dsp", "ble")) FirmwareFile(parts[0], parts[1], parts[2], parts.getOrNull(3), file) else null
        }
        return buildJsonObject {
            files.groupBy { it.type }.forEach { (type, typeFiles) ->
                put(type, buildJsonObject {
                    putFirmware(typeFiles.filter { it.channel == null })
                    val beta = typeFiles.filter { it.channel == "beta" }
                    if (beta.isNotEmpty()) put("beta", buildJsonObject { putFirmware(beta) })
                    val regional = typeFiles.filter { it.channel != null && it.channel != "beta" }.groupBy { it.channel!! }
                    if (regional.isNotEmpty()) {
                        put("regional", buildJsonObject { regional.forEach { (country, list) -> put(country, buildJsonObject { putFirmware(list) }) } })
                    }
                })
            }
        }
    }

    private fun JsonObjectBuilder.putFirmware(files: List<FirmwareFile>) {
        listOf("dsp", "ble").forEach { part ->
            val newest = files.filter { it.part == part }.maxWithOrNull { a, b -> compareVersions(a.version, b.version) } ?: return@forEach
            put("${part}_fw_ver", newest.version)
            put("${part}_link", "http://127.0.0.1:$port/firmware/download/${newest.file.name}")
            put("${part}_file_size", newest.file.length().toString())
            put("${part}_hash", MessageDigest.getInstance("SHA-256").digest(newest.file.readBytes()).joinToString("") { "%02x".format(it) })
        }
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    /** A plain 256-pixel PNG tile: a pale colour picked by [z], [x] and [y], a darker edge, and "z/x/y" in the middle. */
    private fun drawTile(z: Int, x: Long, y: Long): ByteArray {
        val image = BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        val hue = ((x * 37 + y * 61 + z * 17) % 360) / 360f
        graphics.color = Color.getHSBColor(hue, 0.25f, 0.95f)
        graphics.fillRect(0, 0, TILE_SIZE, TILE_SIZE)
        graphics.color = Color.getHSBColor(hue, 0.6f, 0.55f)
        graphics.drawRect(0, 0, TILE_SIZE - 1, TILE_SIZE - 1)
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        graphics.font = Font(Font.SANS_SERIF, Font.BOLD, 20)
        val text = "$z/$x/$y"
        val metrics = graphics.fontMetrics
        graphics.drawString(text, (TILE_SIZE - metrics.stringWidth(text)) / 2, (TILE_SIZE + metrics.ascent - metrics.descent) / 2)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private companion object {
        const val TILE_SIZE = 256
        const val MAX_TILE_LEVEL = 30
    }

    // Sharing: YouTube's resumable upload, UpRide's incident upload, geocoding and the IP lookups.

    /** A resumable upload opened and not yet sent: the video's metadata (snippet and status) and the file's announced length. */
    private class UploadSession(val metadata: JsonObject, val length: Long?)

    private val youtubeSessions = ConcurrentHashMap<String, UploadSession>()

    /** The videos uploaded to YouTube: `<video id>.mp4` and `<video id>.json` (its id, snippet and status). */
    val youtubeDir: File get() = File(storeDir, "youtube")

    /** The incidents uploaded to UpRide, one folder each: the file as it was named, and `fields.json` with every form field. */
    val upRideDir: File get() = File(storeDir, "upride")

    private fun Route.sharing() {
        // Opening a resumable upload: the video's metadata comes as JSON, the file later to the address answered.
        post("/upload/youtube/v3/videos") {
            if (call.grant(Provider.GOOGLE) == null) return@post call.unauthorized()
            val metadata = Json.parseToJsonElement(call.receiveText()) as? JsonObject
            val title = (metadata?.get("snippet") as? JsonObject)?.get("title")?.jsonPrimitive?.contentOrNull
            if (metadata == null || title.isNullOrBlank()) {
                return@post call.respondText("""{"error":{"code":400,"message":"invalidTitle"}}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
            }
            val uploadId = UUID.randomUUID().toString()
            youtubeSessions[uploadId] = UploadSession(metadata, call.request.header("X-Upload-Content-Length")?.toLongOrNull())
            call.response.header("Location", "http://127.0.0.1:$port/upload/youtube/v3/videos?uploadType=resumable&upload_id=$uploadId")
            call.respond(HttpStatusCode.OK)
        }
        // The file of an opened upload, whole (a file that stops short, as when the upload is
        // cancelled, is dropped); the video's id is made from its bytes and metadata.
        put("/upload/youtube/v3/videos") {
            if (call.grant(Provider.GOOGLE) == null) return@put call.unauthorized()
            // YouTube's resumable protocol takes the file in pieces marked with Content-Range and
            // answers 308 with the range received, so a broken upload can resume. This stub takes
            // the whole file in one request, reads no Content-Range and ends the session here, so
            // a failed send cannot be resumed.
            val session = youtubeSessions.remove(call.request.queryParameters["upload_id"].orEmpty())
                ?: return@put call.respondText("""{"error":{"code":404,"message":"no such upload"}}""", ContentType.Application.Json, HttpStatusCode.NotFound)
            val metadata = session.metadata
            youtubeDir.mkdirs()
            val upload = File.createTempFile("upload", ".part", youtubeDir)
            val hash = MessageDigest.getInstance("SHA-256")
            runCatching { DigestInputStream(call.receiveStream(), hash).use { input -> upload.outputStream().use { input.copyTo(it) } } }
            if (session.length != null && upload.length() != session.length) {
                upload.delete()
                return@put call.respondText("""{"error":{"code":400,"message":"incomplete upload"}}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
            }
            val digest = hash.apply { update(metadata.toString().toByteArray()) }.digest()
            // YouTube assigns video ids of its own. Here the same bytes with the same metadata
            // always give the same 11-character id, and so the same file names as an earlier
            // upload.
            val videoId = Base64.getUrlEncoder().withoutPadding().encodeToString(digest).take(11)
            upload.renameTo(File(youtubeDir, "$videoId.mp4"))
            val video = buildJsonObject {
                put("id", videoId)
                metadata["snippet"]?.let { put("snippet", it) }
                metadata["status"]?.let { put("status", it) }
            }
            File(youtubeDir, "$videoId.json").writeText(video.toString())
            call.respondText(video.toString(), ContentType.Application.Json)
        }
        // An incident: a multipart form with the file (fileToUpload) and its fields, and an API key.
        post("/api/") {
            if (call.request.queryParameters["action"] != "upload-incident-video") {
                return@post call.respondText("""{"success":false,"message":"unknown action"}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
            }
            if (call.request.header("X-API-KEY").isNullOrBlank()) {
                return@post call.respondText("""{"success":false,"message":"no API key"}""", ContentType.Application.Json, HttpStatusCode.Unauthorized)
            }
            // An incident is kept only once the whole form has come: a form cut short, as when the
            // upload is cancelled, leaves nothing.
            val folder = File(upRideDir, "incident_${received.incrementAndGet()}").apply { mkdirs() }
            val fields = LinkedHashMap<String, String>()
            var file: File? = null
            val whole = runCatching {
                call.receiveMultipart(formFieldLimit = Long.MAX_VALUE).forEachPart { part ->
                    when (part) {
                        is PartData.FormItem -> fields[part.name.orEmpty()] = part.value
                        is PartData.FileItem -> {
                            val target = File(folder, File(part.originalFileName ?: "video.mp4").name)
                            part.provider().toInputStream().use { input -> target.outputStream().use { input.copyTo(it) } }
                            fields[part.name.orEmpty()] = target.name
                            file = target
                        }
                        else -> Unit
                    }
                    part.dispose()
                }
            }
            if (whole.isFailure) {
                folder.deleteRecursively()
                return@post call.respondText("""{"success":false,"message":"incomplete upload"}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
            }
            File(folder, "fields.json").writeText(JsonObject(fields.mapValues { JsonPrimitive(it.value) }).toString())
            val stored = file
            val answer = buildJsonObject {
                if (stored == null || fields["incidentTitle"].isNullOrBlank()) {
                    put("success", false)
                    put("message", "A file and a title are needed")
                } else {
                    put("success", true)
                    put("message", "Incident received")
                    put("incidentId", "${folder.name}_${stored.length()}")
                }
            }
            call.respondText(answer.toString(), ContentType.Application.Json)
        }
        // Forward geocoding: the places whose name holds the query, as GeoJSON features.
        get("/geocoding/search") {
            val query = call.request.queryParameters["q"].orEmpty().trim()
            val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: places.size
            val found = if (query.isEmpty()) emptyList() else places.filter { it.name.contains(query, ignoreCase = true) }.take(limit)
            call.respondText(featureCollection(found).toString(), ContentType.Application.Json)
        }
        // Reverse geocoding: the given place nearest the point.
        get("/geocoding/reverse") {
            val lat = call.request.queryParameters["lat"]?.toDoubleOrNull()
            val lon = call.request.queryParameters["lon"]?.toDoubleOrNull()
            if (lat == null || lon == null) return@get call.respondText("lat and lon needed", status = HttpStatusCode.BadRequest)
            val nearest = places.minByOrNull { it.distanceTo(lat, lon) }
            call.respondText(featureCollection(listOfNotNull(nearest)).toString(), ContentType.Application.Json)
        }
        // The caller's own address, as plain text.
        get("/ip") { call.respondText(call.request.origin.remoteAddress) }
        // Where an address is: the first given place.
        get("/geoip/{ip}/json/") {
            // A geolocation service locates the address it is asked about; this stub only echoes
            // the address back and puts every address at the first place given. Likewise, the /ip
            // route answers the loopback address the call came from, never a public one.
            val place = places.firstOrNull()
                ?: return@get call.respondText("""{"error":true,"reason":"no places given"}""", ContentType.Application.Json, HttpStatusCode.NotFound)
            val answer = buildJsonObject {
                put("ip", call.parameters["ip"])
                put("latitude", place.lat)
                put("longitude", place.lon)
            }
            call.respondText(answer.toString(), ContentType.Application.Json)
        }
    }

    private fun featureCollection(found: List<Place>) = buildJsonObject {
        put("type", "FeatureCollection")
        put("features", JsonArray(found.map { place ->
            buildJsonObject {
                put("type", "Feature")
                putJsonObject("geometry") {
                    put("type", "Point")
                    put("coordinates", JsonArray(listOf(JsonPrimitive(place.lon), JsonPrimitive(place.lat))))
                }
                putJsonObject("properties") { put("name", place.name) }
            }
        }))
    }
}

/** A place the geocoding routes know: "Name=lat,lon" on the command line. */
data class Place(val name: String, val lat: Double, val lon: Double) {
    /** The great-circle distance to a point, in radians. */
    fun distanceTo(lat: Double, lon: Double): Double {
        val la1 = Math.toRadians(this.lat)
        val la2 = Math.toRadians(lat)
        val dLon = Math.toRadians(lon - this.lon)
        return acos((sin(la1) * sin(la2) + cos(la1) * cos(la2) * cos(dLon)).coerceIn(-1.0, 1.0))
    }

    companion object {
        fun parse(text: String): Place {
            val (lat, lon) = text.substringAfterLast("=").split(",").map { it.trim().toDouble() }
            return Place(text.substringBeforeLast("="), lat, lon)
        }
    }
}

fun main(args: Array<String>) {
    val pairs = args.toList().chunked(2)
    val options = pairs.associate { it[0] to it.getOrElse(1) { "" } }
    val port = options["--port"]?.toInt() ?: 8765
    val store = File(options["--store"] ?: "standin-store")
    val appInstaller = options["--app-update"]?.let(::File)
    val stravaActivities = pairs.filter { it[0] == "--strava-activity" }.map { File(it[1]) }
    val firmwareDir = options["--firmware"]?.let(::File)
    val places = pairs.filter { it[0] == "--place" }.map { Place.parse(it[1]) }
    StandInServer(port, store, appInstaller, options["--app-version"], stravaActivities = stravaActivities, firmwareDir = firmwareDir, places = places).start()
    println("Stand-in server on http://127.0.0.1:$port, keeping what it receives in ${store.absolutePath}")
    println("Map tiles: http://127.0.0.1:$port/tiles/{z}/{x}/{y}.png")
    appInstaller?.let { println("App version: http://127.0.0.1:$port/app/versions announces ${it.absolutePath}") }
    stravaActivities.forEach { println("Strava ride: ${it.absolutePath}") }
    println("Sign-in: Strava at http://127.0.0.1:$port/oauth/authorize, Google at http://127.0.0.1:$port/o/oauth2/v2/auth (see the README)")
    firmwareDir?.let { println("Firmware: http://127.0.0.1:$port/firmware/versions announces the zips in ${it.absolutePath}") }
    println("Sharing: YouTube uploads at http://127.0.0.1:$port/upload/youtube/v3/videos, UpRide at http://127.0.0.1:$port/api/?action=upload-incident-video")
    places.forEach { println("Place: ${it.name} at ${it.lat}, ${it.lon}") }
    Thread.currentThread().join()
}
