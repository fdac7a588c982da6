package com.callelia.desktop.ui.screens.share

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.models.share.ShareOption
import com.callelia.desktop.models.up_ride.UpRideIncidentType
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.screens.share.map_picker.MapPickerViewModel
import com.callelia.desktop.ui.screens.share.map_picker.MapPickerViewModelListener
import com.callelia.desktop.utils.extensions.openLink
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The share screen's state: the YouTube upload form, or the UpRide incident form with its map
 * picker, as [shareOption] says.
 */
class ShareVideoViewModel(
  private val router: TreeRouter,
  val video: Video,
  val shareOption: ShareOption,
  private val viewModelListener: ShareVideoViewModelListener
) : UploadListener, MapPickerViewModelListener {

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
          } else if (_state.value.status == ShareVideoStatus.FAILED) {
            // Any other failure is sent again.
            startUploadVideo()
          } else {
            // An upload under way gets a fresh PREPARE state; no upload starts here.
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
    // While uploading, or preparing the upload, leaving needs confirmation; confirmCancelUpload
    // cancels the uploader before navigating back.
    val status = _state.value.status
    if (status == ShareVideoStatus.IN_PROGRESS || status == ShareVideoStatus.PREPARE) _askCancelUpload.value = true
    else { router.backChild(); viewModelListener.sharedScreenClosed() }
  }

  fun dismissCancelUpload() { _askCancelUpload.value = false }
  fun confirmCancelUpload() { _askCancelUpload.value = false; uploader.cancel(); upRideUploader.cancel(); router.backChild(); viewModelListener.sharedScreenClosed() }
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

  // UpRide incident: the title and description above, and these fields.
  private val upRideUploader = UpRideUploader()

  var incidentType by mutableStateOf(UpRideIncidentType.CLOSE_CALL)
  var email by mutableStateOf("")
  var incidentDate by mutableStateOf(video.localDateTime.toLocalDate().toString())
  var incidentTime by mutableStateOf(video.localDateTime.format(DateTimeFormatter.ofPattern("HH:mm")))
  var device by mutableStateOf(video.metadata.deviceType?.title.orEmpty())

  /** The place confirmed in the map picker, latitude first, and its address. */
  var location by mutableStateOf<Pair<Double, Double>?>(null)
  var locationAddress by mutableStateOf("")

  /** The UpRide form's map picker; none for YouTube. */
  val mapPicker: MapPickerViewModel? = if (shareOption == ShareOption.UP_RIDE) MapPickerViewModel(this) else null

  override fun didConfirmCoordinates(lat: Double, lng: Double, address: String) {
    location = lat to lng
    locationAddress = address
  }

  /** The date (yyyy-MM-dd) and time (HH:mm) fields as one local time; null while either does not read. */
  fun incidentDateTime(): LocalDateTime? = try {
    LocalDateTime.of(LocalDate.parse(incidentDate.trim()), LocalTime.parse(incidentTime.trim()))
  } catch (e: DateTimeParseException) {
    null
  }

  /** UpRide takes an incident with a title, an e-mail address, and its date and time. */
  fun canUploadToUpRide(): Boolean = title.isNotEmpty() && email.isNotBlank() && incidentDateTime() != null

  /**
   * Posts the trimmed video with the form to UpRide, once: not while it is being sent nor after
   * UpRide took it. The answer sets SUCCESS, or FAILED with UpRide's message; a failed request
   * leaves FAILED, so it can be sent again.
   */
  fun onUploadToUpRide() {
    val status = _state.value.status
    if (status == ShareVideoStatus.IN_PROGRESS || status == ShareVideoStatus.SUCCESS || !canUploadToUpRide()) return
    _state.value = ShareVideoState(status = ShareVideoStatus.IN_PROGRESS)
    viewModelScope.launch {
      val response = upRideUploader.postIncidentToUpRide(
        file = File(video.filePath),
        incidentTitle = title,
        incidentDescription = description.ifEmpty { null },
        incidentType = incidentType.apiName,
        incidentDevice = device.ifEmpty { null },
        incidentLat = location?.first,
        incidentLong = location?.second,
        incidentLocalDateTime = incidentDateTime(),
        email = email.trim()
      ) { bytesRead, totalBytes -> onProgress((bytesRead * 100 / totalBytes).toInt(), bytesRead, totalBytes) }
      _state.value = when {
        response == null -> ShareVideoState(status = ShareVideoStatus.FAILED, error = "The upload to UpRide failed")
        response.success -> ShareVideoState(status = ShareVideoStatus.SUCCESS)
        else -> ShareVideoState(status = ShareVideoStatus.FAILED, error = response.message)
      }
    }
  }

  /** What the share screen is pushed with (see Screens.shareVideoScreen). */
  class ShareVideoScreenParams(
    val router: TreeRouter,
    val video: Video,
    val shareOption: ShareOption,
    val viewModelListener: ShareVideoViewModelListener
  )
}
