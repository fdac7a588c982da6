/*
 * Stand-in server for the outside services that can't be reached here, loopback only. Each route
 * answers from what it was given: the uploads it received are kept in [storeDir], so that a run or
 * a test can see what arrived; the app version it announces is the installer file it was pointed
 * at; the firmware manifest is built from the firmware zips in the folder it was pointed at.
 * Start: `java -cp <classpath> com.callelia.standin.StandInServerKt --port 8765 --store
 * /tmp/standin [--app-update CalleliaPlus-1.2.0.pkg [--app-version 1.2.0]] [--firmware DIR]`
 * (see the README).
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
import com.callelia.desktop.utils.compareVersions
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * [appInstaller] is the installer the app-version routes announce and serve; its version is
 * [appVersion], or else the first dotted number in its file name ("CalleliaPlus-1.2.0.msi").
 * [firmwareDir] holds the firmware zips the manifest announces and the download route serves, each
 * named `<DeviceType name>_<dsp|ble>_<version>[_beta|_<country code>].zip`, for example
 * `FLY6PRO_dsp_2.2.0.zip`, `FLY6PRO_dsp_2.3.0_beta.zip`, `FLY6PRO_dsp_2.2.1_AU.zip`.
 */
class StandInServer(
    private val port: Int,
    val storeDir: File,
    private val appInstaller: File? = null,
    appVersion: String? = null,
    private val firmwareDir: File? = null,
) {
    /** One firmware zip of [firmwareDir]: its [channel] is null for the default firmware, "beta" or a country code. */
    private class FirmwareFile(val type: String, val part: String, val version: String, val channel: String?, val file: File)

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
            }
        }.start(wait = false)
        return this
    }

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
}

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val port = options["--port"]?.toInt() ?: 8765
    val store = File(options["--store"] ?: "standin-store")
    val appInstaller = options["--app-update"]?.let(::File)
    val firmwareDir = options["--firmware"]?.let(::File)
    StandInServer(port, store, appInstaller, options["--app-version"], firmwareDir).start()
    println("Stand-in server on http://127.0.0.1:$port, keeping what it receives in ${store.absolutePath}")
    appInstaller?.let { println("App version: http://127.0.0.1:$port/app/versions announces ${it.absolutePath}") }
    firmwareDir?.let { println("Firmware: http://127.0.0.1:$port/firmware/versions announces the zips in ${it.absolutePath}") }
    Thread.currentThread().join()
}
