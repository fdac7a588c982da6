/*
 * Suspends while the scope is active, calling ScannerManager.scanConnectedFlashDrives whenever the
 * mounted drives appear to change. Outside Windows a WatchService on /Volumes wakes it; on Windows
 * the file system's root directories are compared once a second.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.utils.extensions.isWindows
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.monitorConnectedDrives() {
    // Outside Windows, watch /Volumes for changes; on Windows, poll the root directories instead
    if (!isWindows()) {
        val path: Path = Paths.get("/Volumes")
        val watchService = FileSystems.getDefault().newWatchService()
        path.register(
            watchService,
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_DELETE,
            StandardWatchEventKinds.ENTRY_MODIFY
        )

        try {
            while (isActive) {
                // take blocks the thread until an event arrives, so cancellation is noticed only
                // after the next event.
                val key: WatchKey = watchService.take()
                for (event in key.pollEvents()) {
                    val kind = event.kind()
                    val fileName = event.context() as Path
                    AppFileLogger.log("Event kind: $kind, File affected: $fileName")
                }
                // One scan per key, however many events it carried.
                ScannerManager.scanConnectedFlashDrives()
                // Without reset the key is not queued again, so no further /Volumes events reach
                // take.
                key.reset()
            }
        } catch (e: InterruptedException) {
            println("Monitoring interrupted")
        } finally {
            // Runs on cancellation, interruption or any other exit, releasing the watch.
            watchService.close()
        }
    } else {
        var rootDirs = FileSystems.getDefault().rootDirectories

        while (isActive) {
            val newRootDirs = FileSystems.getDefault().rootDirectories
            // A scan runs only when the root list differs from the last one seen, which then
            // becomes the new reference.
            if (newRootDirs != rootDirs) {
                ScannerManager.scanConnectedFlashDrives()
                rootDirs = newRootDirs
            }
            // delay is also where cancellation ends the Windows loop.
            delay(1000)
        }
    }
}
