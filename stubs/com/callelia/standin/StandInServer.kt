/*
 * Stand-in server for the outside services that can't be reached here, loopback only. Each route
 * answers from what it was given: the uploads it received are kept in [storeDir], so that a run or
 * a test can see what arrived; the app version it announces is the installer file it was pointed
 * at; its map tiles are drawn from their level, column and row. Start: `java -cp <classpath>
 * com.callelia.standin.StandInServerKt --port 8765 --store /tmp/standin
 * [--app-update CalleliaPlus-1.2.0.pkg [--app-version 1.2.0]]` (see the README).
 */
package com.callelia.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.request.header
import io.ktor.server.request.receiveStream
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * [appInstaller] is the installer the app-version routes announce and serve; its version is
 * [appVersion], or else the first dotted number in its file name ("CalleliaPlus-1.2.0.msi").
 */
class StandInServer(
    private val port: Int,
    val storeDir: File,
    private val appInstaller: File? = null,
    appVersion: String? = null,
) {
    private val received = AtomicInteger()
    private var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null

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
                get("/app/download/{name}") {
                    val installer = appInstaller
                    if (installer == null || call.parameters["name"] != installer.name) {
                        call.respondText("no such installer", status = HttpStatusCode.NotFound)
                        return@get
                    }
                    call.respondFile(installer)
                }
                // Map tiles at /tiles/{z}/{x}/{y}.png, as a tile server lays them out: 2^z × 2^z per level.
                get("/tiles/{z}/{x}/{y}") {
                    val z = call.parameters["z"]?.toIntOrNull()
                    val x = call.parameters["x"]?.toLongOrNull()
                    val y = call.parameters["y"]?.removeSuffix(".png")?.toLongOrNull()
                    if (z == null || x == null || y == null || z !in 0..MAX_TILE_LEVEL || x !in 0 until (1L shl z) || y !in 0 until (1L shl z)) {
                        call.respondText("no such tile", status = HttpStatusCode.NotFound)
                        return@get
                    }
                    call.respondBytes(drawTile(z, x, y), ContentType.Image.PNG)
                }
            }
        }.start(wait = false)
        return this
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
}

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val port = options["--port"]?.toInt() ?: 8765
    val store = File(options["--store"] ?: "standin-store")
    val appInstaller = options["--app-update"]?.let(::File)
    StandInServer(port, store, appInstaller, options["--app-version"]).start()
    println("Stand-in server on http://127.0.0.1:$port, keeping what it receives in ${store.absolutePath}")
    println("Map tiles: http://127.0.0.1:$port/tiles/{z}/{x}/{y}.png")
    appInstaller?.let { println("App version: http://127.0.0.1:$port/app/versions announces ${it.absolutePath}") }
    Thread.currentThread().join()
}
