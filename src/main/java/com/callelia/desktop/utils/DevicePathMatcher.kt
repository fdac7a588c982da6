/*
 * Works on path text alone; nothing is read from the disk.
 */
package com.callelia.desktop.utils

import java.io.File

/** Ties paths to the device they are on: the key of a device is its mount root. */
object DevicePathMatcher {
    /** [path] of a mount root written one way only: absolute, without "." or ".." parts or a trailing separator. */
    fun normalizeMount(path: String): String = File(path).absoluteFile.normalize().path

    /** The folder holding "DCIM" for a path inside it (a video on a camera), or null. */
    fun contentRootFromVideoPath(path: String): String? {
        var folder: File? = File(path).absoluteFile
        while (folder != null) {
            // The nearest DCIM folder up the tree wins: /Volumes/CAM/DCIM/100/a.mp4 gives
            // /Volumes/CAM, while a DCIM at the root has no parent and gives null.
            if (folder.name.equals("DCIM", ignoreCase = true)) return folder.parentFile?.path
            folder = folder.parentFile
        }
        return null
    }
}
