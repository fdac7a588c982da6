package com.callelia.desktop.utils.compose

import java.io.File

/**
 * Deletes every entry under [dir]; when [preserveTramlineOverlay] is
 * set, `overlay_*.png` files are kept. Directories are removed
 * recursively.
 *
 * Returns null when the directory can't be listed, Unit otherwise.
 */
internal class TempExportFileClearer(
    private val dir: File,
    private val preserveTramlineOverlay: Boolean,
) {
    suspend operator fun invoke(): Any? {
        // listFiles gives null for a missing or unlistable directory. Failed deletes are ignored.
        return dir.listFiles()?.forEach { file ->
            val isTramlinePng = preserveTramlineOverlay && file.name.startsWith("overlay_") && file.name.endsWith(".png")
            if (!isTramlinePng) {
                // deleteRecursively is needed because delete fails on non-empty directories.
                if (file.isDirectory) file.deleteRecursively() else file.delete()
            }
        }
    }
}
