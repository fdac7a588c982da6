/*
 * An immutable snapshot, sent afresh through DownloadUtils' callback for every chunk and at the
 * end.
 */
package com.callelia.desktop.utils

/**
 * Where a download stands. [totalBytes] is 0 while the server names no size; a failed download
 * has its [error] set and is not finished.
 */
data class DownloadState(
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val isFinished: Boolean = false,
    val error: String? = null,
) {
    /** The share downloaded, 0 to 1; 0 while the size is unknown. */
    val progress: Float
        get() = if (totalBytes > 0) downloadedBytes.toFloat() / totalBytes else 0f

    /**
     * Same as isFinished, which DownloadUtils sets only when a download succeeded.
     */
    fun isSuccessFinished(): Boolean = isFinished
}
