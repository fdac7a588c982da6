package com.callelia.desktop.ui.screens.share

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.utils.extensions.openLink
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ShareVideoViewModel(
  private val router: TreeRouter,
  val video: Video,
  private val listener: ShareVideoViewModelListener
) : UploadListener {

  private val viewModelScope = CoroutineScope(Dispatchers.Main)
  private val uploader = YouTubeUploader()

  val privacyOptions = listOf("Public", "Unlisted", "Private")
  val maxTitleLength = 100
  val maxDescriptionLength = 5000

  var title by mutableStateOf("")
  var description by mutableStateOf("")
  var privacy by mutableStateOf("Public")

  private val _state = MutableStateFlow(ShareVideoState())
  val state: StateFlow<ShareVideoState> = _state

  private val _askCancelUpload = MutableStateFlow(false)
  val askCancelUpload: StateFlow<Boolean> = _askCancelUpload

  private val _sessionExpiredAlert = MutableStateFlow(false)
  val sessionExpiredAlert: StateFlow<Boolean> = _sessionExpiredAlert

  private val _canUploadVideo = MutableStateFlow(true)
  val canUploadVideo: StateFlow<Boolean> = _canUploadVideo

  /**
   * Title defaults to the file name without extension, e.g. "ride.mp4" gives "ride".
   */
  init { title = File(video.filePath).nameWithoutExtension }

  fun onDestroy() = Unit

  fun updateTitle(newTitle: String) {
    title = newTitle
    // An empty title disables uploading; any non-empty text enables it again.
    _canUploadVideo.value = newTitle.isNotEmpty()
  }

  fun onUpload() {
    if (AuthManager.isYoutubeLoggedIn()) {
      when (_state.value.status) {
        ShareVideoStatus.SUCCESS -> openLink(_state.value.videoLink)
        ShareVideoStatus.NONE -> startUploadVideo()
        else -> {
          // A forbidden upload signs out and back in before retrying
          if (_state.value.isForbidden) {
            viewModelScope.launch {
              AuthManager.logoutYoutube()
              // Reset to NONE first so a declined sign-in leaves no forbidden failure behind.
              _state.value = ShareVideoState(status = ShareVideoStatus.NONE)
              val isLoggedIn = AuthManager.launchSignInWithYouTube()
              if (isLoggedIn) startUploadVideo()
            }
          } else {
            // Other statuses, FAILED included, get a fresh PREPARE state; no upload starts here.
            _state.value = ShareVideoState(status = ShareVideoStatus.PREPARE)
          }
        }
      }
    } else {
      viewModelScope.launch {
        val isLoggedIn = AuthManager.launchSignInWithYouTube()
        if (isLoggedIn) {
          _state.value = ShareVideoState(status = ShareVideoStatus.NONE)
          startUploadVideo()
        }
      }
    }
  }

  private fun startUploadVideo() {
    _state.value = ShareVideoState(status = ShareVideoStatus.IN_PROGRESS)
    // Privacy is sent lowercased, e.g. "Unlisted" becomes "unlisted"; callbacks return to this
    // view model.
    viewModelScope.launch { uploader.uploadVideo(video.filePath, title, description, privacy.lowercase(), this@ShareVideoViewModel) }
  }

  fun onBackClicked() {
    // While uploading, leaving needs confirmation; confirmCancelUpload cancels the uploader before
    // navigating back.
    if (_state.value.status == ShareVideoStatus.IN_PROGRESS) _askCancelUpload.value = true
    else { router.backChild(); listener.sharedScreenClosed() }
  }

  fun dismissCancelUpload() { _askCancelUpload.value = false }
  fun confirmCancelUpload() { _askCancelUpload.value = false; uploader.cancel(); router.backChild(); listener.sharedScreenClosed() }
  fun onCancelRestoreSession() { _sessionExpiredAlert.value = false }
  fun onConfirmRestoreSession() {
    _sessionExpiredAlert.value = false
    viewModelScope.launch {
      val isLoggedIn = AuthManager.launchSignInWithYouTube()
      if (isLoggedIn) startUploadVideo()
    }
  }

  override fun onInitiationStarted() { _state.value = ShareVideoState(status = ShareVideoStatus.PREPARE) }
  override fun onInitiationComplete() { _state.value = ShareVideoState(status = ShareVideoStatus.PREPARE) }

  override fun onProgress(progress: Int, uploadedBytes: Long, totalBytes: Long) {
    // Each event builds a new state, so any earlier error or videoId is dropped.
    _state.value = ShareVideoState(progress = progress, uploadedBytes = uploadedBytes, totalBytes = totalBytes, status = ShareVideoStatus.IN_PROGRESS)
  }

  override fun onUploadComplete(videoId: String) {
    _state.value = ShareVideoState(status = ShareVideoStatus.SUCCESS, videoId = videoId)
  }

  override fun onError(exception: Exception) {
    val msg = exception.message
    // A 403 is detected only by this text in the message; a null message is never forbidden.
    _state.value = ShareVideoState(status = ShareVideoStatus.FAILED, error = msg, isForbidden = msg?.contains("403 Forbidden") == true)
  }

  /**
   * State returns to NONE so the restore dialog can start a fresh upload after sign-in.
   */
  override fun onSessionExpired() { _state.value = ShareVideoState(); _sessionExpiredAlert.value = true }
}
