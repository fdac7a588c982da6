/*
 * Reads the start of a clip file in 64 KiB chunks and discards the bytes, stopping near 4 MiB or
 * at end of file. Missing paths and non-files are ignored, and any exception is logged rather than
 * thrown.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.AppFileLogger
import java.io.File

private fun preloadClipFile(path: String) {
    try {
        val file = File(path)
        if (!file.exists() || !file.isFile) return
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            var totalRead = 0
            val maxBytes = 4 * 1024 * 1024
            // The limit is checked before each read, so totalRead can pass 4 MiB by up to one
            // chunk; a read returning 0 or -1 ends the loop early.
            while (totalRead < maxBytes) {
                val n = input.read(buffer)
                if (n <= 0) break
                totalRead += n
            }
        }
    } catch (ex: Exception) {
        AppFileLogger.logVerbose("Preload failed: ${ex.message}")
    }
}
