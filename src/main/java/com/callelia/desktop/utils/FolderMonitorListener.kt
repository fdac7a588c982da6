/*
 * FolderMonitor's callbacks: deleted files by name, added or changed files as Media.
 */
package com.callelia.desktop.utils

interface FolderMonitorListener {
    fun didDeletedFile(name: String)
    fun didAddedMedia(media: Media)
    fun didChangedMedia(media: Media)
}
