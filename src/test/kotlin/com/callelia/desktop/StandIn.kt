/*
 * A test helper that runs code against a local StandInServer reached through a system property.
 */
package com.callelia.desktop

import com.callelia.standin.StandInServer
import java.net.ServerSocket

/**
 * Runs [block] with the stand-in [server] made for a free port, and the system property [property]
 * pointing at its [path]; the property is put back and the server stopped afterwards.
 */
fun withStandIn(property: String, path: String, server: (port: Int) -> StandInServer, block: () -> Unit) {
    // Port 0 lets the system pick a free port, which is released right away so the server can bind
    // it.
    val port = ServerSocket(0).use { it.localPort }
    val running = server(port).start()
    val address = System.getProperty(property)
    System.setProperty(property, "http://127.0.0.1:$port$path")
    try {
        block()
    } finally {
        // Puts back the earlier value, or clears a property that was unset, so later tests see the
        // original setting.
        if (address == null) System.clearProperty(property) else System.setProperty(property, address)
        running.stop()
    }
}
