/*
 * Callbacks for one YouTube upload, in order: initiation started, initiation complete, progress,
 * then one ending. The uploader calls them from an IO-dispatcher coroutine, not the UI thread.
 */
package com.callelia.desktop.ui.screens.share

/**
 * Told how a [YouTubeUploader] upload goes: the upload session being opened, the bytes sent, and
 * how it ended. [onSessionExpired] means the YouTube sign-in no longer holds and has to be made
 * again.
 */
interface UploadListener {
    fun onInitiationStarted()
    fun onInitiationComplete()
    fun onProgress(progress: Int, uploadedBytes: Long, totalBytes: Long)
    fun onUploadComplete(videoId: String)
    fun onError(exception: Exception)
    fun onSessionExpired()
}
