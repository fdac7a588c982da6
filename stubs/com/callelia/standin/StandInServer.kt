/*
 * Stand-in server for the outside services that can't be reached here, loopback only. Each route
 * answers from what it was given: the uploads it received are kept in [storeDir], so that a run or
 * a test can see what arrived. Start: `java -cp <classpath> com.callelia.standin.StandInServerKt
 * --port 8765 --store /tmp/standin` (see the README).
 */
package com.callelia.standin

import io.ktor.http.HttpStatusCode
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.request.header
import io.ktor.server.request.receiveStream
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream

class StandInServer(private val port: Int, val storeDir: File) {
    private val received = AtomicInteger()
    private var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null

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
    StandInServer(port, store).start()
    println("Stand-in server on http://127.0.0.1:$port, keeping what it receives in ${store.absolutePath}")
    Thread.currentThread().join()
}
