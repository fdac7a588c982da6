package com.callelia.desktop.network.auth

import com.callelia.desktop.network.response.AuthCode
import io.ktor.http.ContentType
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class AuthServer(port: Int, val state: String, successPage: String) {

    private var code: String? = null
    private var error: String? = null
    private var resState: String? = null

    // Local callback server: accepts the redirect only when its "state" matches ours
    private val server = embeddedServer(Netty, port = port) {
        routing {
            get("/") {
                resState = call.request.queryParameters["state"]
                if (state == resState) {
                    error = call.request.queryParameters["error"]
                    code = call.request.queryParameters["code"]
                    call.respondText(successPage, ContentType.Text.Html)
                }
            }
        }
    }

    suspend fun waitForScopeData(): AuthCode {
        code = null
        error = null
        resState = null
        startServer()
        // If no callback arrives within 60,000 ms, the result is AuthCode("cancel", null), the
        // same error value that cancelAuth sets.
        return withTimeoutOrNull(60_000) {
            waitForAuthCode()
        } ?: AuthCode("cancel", null)
    }

    private suspend fun waitForAuthCode(): AuthCode {
        // Polls every 100 ms. It exits once a callback with our state arrives, even one with
        // neither code nor error, or once cancelAuth sets error. The server stops also when the
        // wait is cancelled, as by the timeout.
        try {
            while (code == null && error == null && state != resState) {
                delay(100)
            }
        } finally {
            stopServer()
        }
        return AuthCode(error, code)
    }

    private fun startServer() {
        // Passing false returns at once instead of blocking, so the polling loop can run.
        server.start(false)
    }

    private fun stopServer() {
        server.stop()
    }

    fun cancelAuth() {
        // The polling loop ends on its next check and returns this error.
        error = "cancel"
    }
}
