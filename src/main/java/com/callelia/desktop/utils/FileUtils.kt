package com.callelia.desktop.utils

import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.utils.extensions.isMacOs
import com.callelia.desktop.utils.extensions.isWindows
import java.io.File
import java.util.Locale

/** The app's folders, and file operations shared by the managers. */
object FileUtils {
    private const val APP_FOLDER = "CalleliaPlus"

    private val home: File
        get() = File(System.getProperty("user.home"))

    /** Temporary files of an export; emptied at start and after each export. */
    val tempVideoExportFolder: File
        get() = File(getTempFolder(), "export").apply { mkdirs() }

    /** The downloaded installer of an app update. */
    val appUpdateFile: File
        get() = File(getTempFolder(), if (isWindows()) "CalleliaPlusUpdate.msi" else "CalleliaPlusUpdate.pkg")

    /** The app's cache folder, where the managers keep their JSON files and the log. */
    fun getTempFolder(): File {
        val base = when {
            isWindows() -> System.getenv("LOCALAPPDATA")?.let(::File) ?: File(home, "AppData/Local")
            isMacOs() -> File(home, "Library/Caches")
            else -> File(home, ".cache")
        }
        return File(base, APP_FOLDER).apply { mkdirs() }
    }

    /** Downloaded map tiles. */
    fun getTempMapFolder(): File = File(getTempFolder(), "map").apply { mkdirs() }

    /** The default export folder. */
    fun getMoviesFolder(): String =
        File(home, if (isMacOs()) "Movies" else "Videos").resolve(APP_FOLDER).path

    /**
     * Makes sure there is a writable export folder and returns its path: the one in the settings
     * if it can be used, else the default one, else a folder in the cache.
     */
    fun ensureExportDirectory(): String {
        val candidates = listOf(SettingsManager.settings.exportLocation, getMoviesFolder())
            .filter { it.isNotBlank() }
            .map(::File)
        val usable = candidates.firstOrNull { folder -> (folder.isDirectory || folder.mkdirs()) && folder.canWrite() }
        return (usable ?: File(getTempFolder(), "exports").apply { mkdirs() }).path
    }

    /** A size for people: "512 B", "1.5 KB", "12.3 MB" (units of 1024). */
    fun formatFileSize(bytes: Long): String {
        if (bytes < 1024) {
            return "$bytes B"
        }
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    /** Deletes [target] if it is a file, or everything inside it if it is a folder. */
    fun clearData(target: File) {
        if (target.isDirectory) {
            target.listFiles()?.forEach { it.deleteRecursively() }
        } else {
            target.delete()
        }
    }

    /** Deletes the files directly in [folder] whose names start with one of [prefixes]. */
    fun deleteFilesWithNames(folder: File, prefixes: List<String>) {
        folder.listFiles()?.filter { file -> file.isFile && prefixes.any { file.name.startsWith(it) } }?.forEach { it.delete() }
    }

    /** Deletes the files directly in [folder] whose extensions are in [extensions]. */
    fun deleteFilesWithExtensions(folder: File, extensions: List<String>) {
        folder.listFiles()?.filter { it.isFile && it.extension.lowercase() in extensions }?.forEach { it.delete() }
    }
}
