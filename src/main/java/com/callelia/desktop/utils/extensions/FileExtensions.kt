package com.callelia.desktop.utils.extensions

import com.callelia.desktop.AppFileLogger
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest

/** An id for the file's content as it is now: the same path, size and change time give the same id. */
fun File.getFileID(): Long {
    val digest = MessageDigest.getInstance("SHA-256").digest("$absolutePath|${length()}|${lastModified()}".toByteArray())
    return ByteBuffer.wrap(digest).long and Long.MAX_VALUE
}

/** Shows [path] in the system's file manager: the file selected where the system can, else its folder. */
fun openFolder(path: String) {
    val file = File(path)
    val folder = if (file.isDirectory) file else file.parentFile ?: file
    val command = when {
        isMacOs() -> listOf("open", "-R", file.path)
        isWindows() -> listOf("explorer", "/select,", file.path)
        else -> listOf("xdg-open", folder.path)
    }
    try {
        ProcessBuilder(command).start()
    } catch (e: Exception) {
        AppFileLogger.logException(e, "openFolder: could not run ${command.first()}")
    }
}
