/*
 * Stand-in server for the outside services that can't be reached here, loopback only. Each route
 * answers from what it was given: the uploads it received are kept in [storeDir], so that a run or
 * a test can see what arrived; the app version it announces is the installer file it was pointed
 * at. Start: `java -cp <classpath> com.callelia.standin.StandInServerKt --port 8765 --store
 * /tmp/standin [--app-update CalleliaPlus-1.2.0.pkg [--app-version 1.2.0]]` (see the README).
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
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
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
            }
        }.start(wait = false)
        return this
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }
}

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val port = options["--port"]?.toInt() ?: 8765
    val store = File(options["--store"] ?: "standin-store")
    val appInstaller = options["--app-update"]?.let(::File)
    StandInServer(port, store, appInstaller, options["--app-version"]).start()
    println("Stand-in server on http://127.0.0.1:$port, keeping what it receives in ${store.absolutePath}")
    appInstaller?.let { println("App version: http://127.0.0.1:$port/app/versions announces ${it.absolutePath}") }
    Thread.currentThread().join()
}
