/*
 * An immutable snapshot of a share upload: progress, bytes sent, status, resulting video id and
 * error.
 */
package com.callelia.desktop.ui.screens.share

/**
 * Updates build a new instance each time, so any field not passed resets to its default.
 */
data class ShareVideoState(
  val progress: Int = 0,
  val uploadedBytes: Long = 0,
  val totalBytes: Long = 0,
  val status: ShareVideoStatus = ShareVideoStatus.NONE,
  val videoId: String? = null,
  val error: String? = null,
  val isForbidden: Boolean = false
) { val videoLink get() = "https://youtu.be/$videoId" }
