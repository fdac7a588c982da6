package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.utils.FileUtils

/**
 * [deleteBulkFiles] — deletes each path in [paths],
 * recording the deleted ones in [deletedPaths]. Returns the
 * last-encountered exception message, or `null` if all
 * deletions succeeded.
 */
internal fun deleteBulkFiles(paths: List<String>, deletedPaths: MutableSet<String>): String? {
    var lastExceptionMessage: String? = null
    // One failure does not stop the loop; every path is attempted.
    paths.forEach { path ->
        try {
            FileUtils.deleteFile(path)
            deletedPaths.add(path)
        } catch (e: Exception) {
            // Earlier messages are overwritten, so only the last failure is reported.
            lastExceptionMessage = e.message
        }
    }
    return lastExceptionMessage
}
