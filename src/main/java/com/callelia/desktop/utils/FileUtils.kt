/*
 * Keeps the app's folders under the user's home. The cache folder (LOCALAPPDATA on Windows,
 * Library/Caches on macOS, .cache elsewhere) holds the export temp files, the update installer,
 * map tiles, firmware and the capabilities file. Most folder getters create their folder on every
 * call, so callers can write into it at once. The other functions are independent file helpers.
 * Only copyFileWithProgress and cancelCopyFile share state, through copyJob; copying runs in a
 * background coroutine that writes a .part file first.
 */
package com.callelia.desktop.utils

import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.utils.extensions.isMacOs
import com.callelia.desktop.utils.extensions.isWindows
import java.io.File
import java.util.Locale
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFilePermission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** The app's folders, and file operations shared by the managers. */
object FileUtils {
    private const val APP_FOLDER = "CalleliaPlus"
    /**
     * 1 MiB is read per step of a copy, so progress is reported about once per mebibyte.
     */
    private const val COPY_BUFFER_BYTES = 1 shl 20

    /**
     * The latest copy only; cancelCopyFile cancels this one.
     */
    private var copyJob: Job? = null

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
        // LOCALAPPDATA is used when set; otherwise the usual folder under the home is assumed.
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
        // The setting comes first; a blank one is skipped.
        val candidates = listOf(SettingsManager.settings.exportLocation, getMoviesFolder())
            .filter { it.isNotBlank() }
            .map(::File)
        // A missing folder is created; a folder that exists or was just made must also be writable
        // to be chosen.
        val usable = candidates.firstOrNull { folder -> (folder.isDirectory || folder.mkdirs()) && folder.canWrite() }
        return (usable ?: File(getTempFolder(), "exports").apply { mkdirs() }).path
    }

    /** A size for people: "512 B", "1.5 KB", "12.3 MB" (units of 1024). */
    fun formatFileSize(bytes: Long): String {
        if (bytes < 1024) {
            return "$bytes B"
        }
        val units = listOf("KB", "MB", "GB", "TB")
        // For example, 1536 bytes gives 1.5 KB, and 1048576 gives 1024.0 after this step, which
        // the loop turns into 1.0 MB. Beyond TB the value just grows.
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        // Locale.US keeps the decimal point a dot whatever the user's locale.
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    /** Deletes [target] if it is a file, or everything inside it if it is a folder. */
    fun clearData(target: File) {
        if (target.isDirectory) {
            // The folder itself is kept; only its contents go.
            target.listFiles()?.forEach { it.deleteRecursively() }
        } else {
            target.delete()
        }
    }

    /** Deletes the files directly in [folder] whose names start with one of [prefixes]. */
    fun deleteFilesWithNames(folder: File, prefixes: List<String>) {
        // Prefixes are matched case-sensitively, and subfolders are not entered.
        folder.listFiles()?.filter { file -> file.isFile && prefixes.any { file.name.startsWith(it) } }?.forEach { it.delete() }
    }

    /** Deletes the files directly in [folder] whose extensions are in [extensions]. */
    fun deleteFilesWithExtensions(folder: File, extensions: List<String>) {
        // Extensions are lowercased before the check, so the ones given must be lowercase to
        // match.
        folder.listFiles()?.filter { it.isFile && it.extension.lowercase() in extensions }?.forEach { it.delete() }
    }

    /** A file in the cache folder. */
    fun getTempFile(name: String): File = File(getTempFolder(), name)

    /** Every file under [folder], in its subfolders too; empty when the folder does not exist. */
    fun getFilesInDirectory(folder: File): List<File> =
        folder.walkTopDown().filter { it.isFile }.toList()

    /**
     * A locked file is one the camera protected from being overwritten (an incident): it is read
     * only (the DOS read-only flag on Windows, no owner write permission elsewhere).
     */
    fun isLockedFile(file: File): Boolean = try {
        val path = file.toPath()
        if (isWindows()) Files.getAttribute(path, "dos:readonly") as Boolean
        else PosixFilePermission.OWNER_WRITE !in Files.getPosixFilePermissions(path)
    } catch (e: Exception) {
        // Any failure, such as a missing file or a file system without that attribute view, counts
        // as not locked.
        false
    }

    /** When the file was created, or last changed where the file system keeps no creation time. */
    fun getFileCreationTimeInMillis(file: File): Long = try {
        Files.readAttributes(file.toPath(), BasicFileAttributes::class.java).creationTime().toMillis()
    } catch (e: Exception) {
        // lastModified gives 0 for a missing file.
        file.lastModified()
    }

    /** The type of the file system [path] is on, as the system names it ("msdos", "exfat", "NTFS", "vfat"…). */
    fun getFileSystemType(path: String): String = Files.getFileStore(File(path).toPath()).type()

    /** The bytes taken by the locked (incident) files under [path]. */
    fun calculateLockedFilesSize(path: String): Long =
        getFilesInDirectory(File(path)).filter { isLockedFile(it) }.sumOf { it.length() }

    /** A newer copy of the cameras' capabilities (fly_capabilities.json), read before the bundled one. */
    fun getDeviceCapabilitiesFile(): File = File(getTempFolder(), "fly_capabilities.json")

    /** Where the firmware of a camera type, named by its DeviceType name, is downloaded to. */
    fun getDeviceUpdateFile(typeName: String): File = File(getTempFolder(), "${typeName}_firmware.zip")

    fun readFileAsString(path: String): String = File(path).readText()

    /** Deletes the file; throws an IOException when it can't. */
    fun deleteFile(path: String): Boolean {
        // Throws for a missing file or a non-empty folder rather than returning false, so the
        // result is always true.
        Files.delete(File(path).toPath())
        return true
    }

    /**
     * Copies [sourcePath] to [destinationPath] in the background, reporting the percentage, the
     * bytes copied of the total and the seconds left; [onComplete] says whether it finished. The
     * copy is written next to the destination and moved over it at the end, so a cancelled or
     * failed copy (see [cancelCopyFile]) leaves the destination as it was and never completes.
     */
    fun copyFileWithProgress(
        sourcePath: String,
        destinationPath: String,
        onProgress: (progress: Int, copiedBytes: Long, totalBytes: Long, remainingTime: Long) -> Unit,
        onComplete: (success: Boolean) -> Unit,
    ) {
        val source = File(sourcePath)
        val destination = File(destinationPath)
        // The .part file sits beside the destination, so the final move stays on one volume.
        val partial = File(destination.path + ".part")
        copyJob = CoroutineScope(Dispatchers.IO).launch {
            val success = try {
                val total = source.length()
                // Wall-clock start for the estimate of the time left.
                val start = System.currentTimeMillis()
                var copied = 0L
                destination.parentFile?.mkdirs()
                source.inputStream().use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(COPY_BUFFER_BYTES)
                        while (true) {
                            // Blocking reads don't see cancellation, so it is checked before each
                            // buffer.
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            copied += read
                            val elapsed = System.currentTimeMillis() - start
                            // Scales the time so far by the bytes left: 10 s for 250 MB of 1000 MB
                            // gives 10000 × 750 / 250 / 1000 = 30 s.
                            val remaining = if (copied > 0) elapsed * (total - copied) / copied / 1000 else 0
                            // A total of 0 reports 100 here instead of dividing by zero.
                            onProgress(if (total > 0) (copied * 100 / total).toInt() else 100, copied, total, remaining)
                        }
                    }
                }
                // Only the finished copy replaces an existing destination.
                Files.move(partial.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
                true
            } catch (e: kotlinx.coroutines.CancellationException) {
                partial.delete()
                // Rethrown, so onComplete is not called for a cancelled copy.
                throw e
            } catch (e: Exception) {
                partial.delete()
                // Any failure, such as an unreadable source or a full disk, reports false after
                // the partial file is removed.
                false
            }
            onComplete(success)
        }
    }

    fun cancelCopyFile() {
        copyJob?.cancel()
    }
}
