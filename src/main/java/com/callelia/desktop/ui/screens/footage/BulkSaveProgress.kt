package com.callelia.desktop.ui.screens.footage

/**
 * Per-file progress payload for a bulk save.
 *
 * `currentIndex`/`total`/`progress` describe file-level progress; `copiedBytes`/`totalBytes`/
 * `remainingTime` describe byte-level progress within the file currently being copied.
 */
data class BulkSaveProgress(
    val fileName: String,
    val currentIndex: Int,
    val total: Int,
    val progress: Int,
    val copiedBytes: Long = 0,
    val totalBytes: Long = 0,
    val remainingTime: Long = 0
)
