/*
 * Opens files, folders and links through the desktop's own tools, and derives a cheap id for a
 * file's current state. Every launcher failure is logged rather than thrown.
 */
package com.callelia.desktop.utils.extensions

import com.callelia.desktop.AppFileLogger
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.security.MessageDigest

/** An id for the file's content as it is now: the same path, size and change time give the same id. */
fun File.getFileID(): Long {
    // Hashes metadata only, never the file's bytes, so large videos cost nothing extra. A missing
    // file still gets an id, from length 0 and time 0.
    val digest = MessageDigest.getInstance("SHA-256").digest("$absolutePath|${length()}|${lastModified()}".toByteArray())
    // The first 8 bytes of the hash as a Long, with the sign bit cleared so the id is never
    // negative.
    return ByteBuffer.wrap(digest).long and Long.MAX_VALUE
}

/** Shows [path] in the system's file manager: the file selected where the system can, else its folder. */
fun openFolder(path: String) {
    val file = File(path)
    // Uses the file's parent folder, or the path itself when it has no parent.
    val folder = if (file.isDirectory) file else file.parentFile ?: file
    val command = when {
        isMacOs() -> listOf("open", "-R", file.path)
        isWindows() -> listOf("explorer", "/select,", file.path)
        else -> listOf("xdg-open", folder.path)
    }
    startOpener(command, "openFolder")
}

/** Opens [url] in the user's browser: through java.awt.Desktop where it can browse, else the system's opener. */
fun openLink(url: String) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        try {
            Desktop.getDesktop().browse(URI(url))
        } catch (e: Exception) {
            AppFileLogger.logException(e, "openLink: the desktop could not browse $url")
        }
        // Returns even after a failed browse, so the system opener is used only where the desktop
        // can't browse at all.
        return
    }
    val command = when {
        isMacOs() -> listOf("open", url)
        isWindows() -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
        else -> listOf("xdg-open", url)
    }
    startOpener(command, "openLink")
}

/**
 * Starts the process without waiting for it, so the caller is never held up by the file manager or
 * browser.
 */
private fun startOpener(command: List<String>, caller: String) {
    try {
        ProcessBuilder(command).start()
    } catch (e: Exception) {
        AppFileLogger.logException(e, "$caller: could not run ${command.first()}")
    }
}
