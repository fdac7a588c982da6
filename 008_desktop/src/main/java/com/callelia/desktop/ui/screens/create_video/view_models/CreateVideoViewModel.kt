package com.callelia.desktop.ui.screens.create_video.view_models

import com.alphicc.brick.TreeRouter
import com.callelia.desktop.Constants
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.settings.ActivityDataSource
import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.settings.VideoOverlaySettings
import com.callelia.desktop.models.settings.VideoTramlineSettings
import com.callelia.desktop.models.strava.StravaActivity
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.ui.controls.ConfirmDialog
import com.callelia.desktop.ui.screens.share.ShareVideoViewModelListener
import com.callelia.desktop.ui.screens.video_player.component.ComponentPlayerRenderer
import com.callelia.desktop.ui.screens.video_player.jfx.JfxComponentController
import com.callelia.desktop.ui.screens.video_player.vlcj.VlcComponentPlayerController
import com.callelia.desktop.utils.compose.DialogError
import com.callelia.desktop.utils.compose.FFMpegVideoExporter
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.compose.resources.StringResource

class CreateVideoViewModel(private val router: TreeRouter): ShareVideoViewModelListener {

    /**
     * This is a reference to the video player in this view. it is basically a HAL that provides common API across vlcj and jfx players
     */
    val controller: ComponentPlayerRenderer = if(Constants.USE_VLC) VlcComponentPlayerController().apply{
        // Both player backends get the editor flag, so the view behaves the same whichever backend
        // Constants.USE_VLC selects.
        state.value.videoEditor = true
    } else JfxComponentController().apply {
        state.value.videoEditor = true
    }

    private val _playerImage = MutableStateFlow<File?>(null)
    val playerImage: StateFlow<File?> = _playerImage


    // MENU //

    private val _menuOptions = MutableStateFlow(MenuOption.entries.toList())
    val menuOptions: StateFlow<List<MenuOption>> = _menuOptions

    private val _selectedMenuOption = MutableStateFlow<MenuOption?>(null)
    val selectedMenuOption: StateFlow<MenuOption?> = _selectedMenuOption

    private val _isFileChooseDialogVisible = MutableStateFlow(false)
    val isFileChooseDialogVisible: StateFlow<Boolean> = _isFileChooseDialogVisible

    private val _isFileSaveDialogVisible = MutableStateFlow(false)
    val isFileSaveDialogVisible: StateFlow<Boolean> = _isFileSaveDialogVisible

    private val _isNeedShowFitFileDialog = MutableStateFlow(false)
    val isNeedShowFitFileDialog: StateFlow<Boolean> = _isNeedShowFitFileDialog

    private val _toastError = MutableStateFlow<StringResource?>(null)
    val toastError: StateFlow<StringResource?> = _toastError

    // ERRORS //
    private val _dialogError = MutableStateFlow<DialogError?>(null)
    val dialogError: StateFlow<DialogError?> = _dialogError

    private val _noActivityFoundDialog = MutableStateFlow<StringResource?>(null)
    val noActivityFoundDialog: StateFlow<StringResource?> = _noActivityFoundDialog

    private val _stravaSessionExpiredDialog = MutableStateFlow(false)
    val stravaSessionExpiredDialog: StateFlow<Boolean> = _stravaSessionExpiredDialog

    private val _stravaActivityFoundDialog = MutableStateFlow<ActivityData?>(null)
    val stravaActivityFoundDialog: StateFlow<ActivityData?> = _stravaActivityFoundDialog

    private val _highLightAdvancedSync = MutableStateFlow(false)
    val highLightAdvancedSync: StateFlow<Boolean> = _highLightAdvancedSync

    private val _activityDataSourceState =
        MutableStateFlow(ActivityDataSourceState(ActivityDataSourceStateOption.NONE, null))
    val activityDataSourceState: StateFlow<ActivityDataSourceState> = _activityDataSourceState
    /**
     * Snapshot of the starting state (NONE, null) taken at construction, before any observer can
     * change _activityDataSourceState.
     */
    private var oldActivityDataSourceState: ActivityDataSourceState = _activityDataSourceState.value

    private val _toastLoading = MutableStateFlow<StringResource?>(null)
    val toastLoading: StateFlow<StringResource?> = _toastLoading

    // EXPORT //
    private val _showAskExportAlert = MutableStateFlow<ConfirmDialog?>(null)

    val showAskExportAlert: StateFlow<ConfirmDialog?> = _showAskExportAlert
    private val _showAskOverwriteAlert = MutableStateFlow<ConfirmDialog?>(null)
    val showAskOverwriteAlert: StateFlow<ConfirmDialog?> = _showAskOverwriteAlert
    private val _showAskAddVideoAlert = MutableStateFlow<ConfirmDialog?>(null)
    val showAskAddVideoAlert: StateFlow<ConfirmDialog?> = _showAskAddVideoAlert

    private var waitingEditVideo: Video? = null
    // all videos
    private val _videos = MutableStateFlow<List<Video>>(emptyList())
    val videos: StateFlow<List<Video>> = _videos

    private val _ffMpegVideoExporter = MutableStateFlow(FFMpegVideoExporter())
    val ffMpegVideoExporter: StateFlow<FFMpegVideoExporter> = _ffMpegVideoExporter

    // when the user opens a non supported video
    private val _isVideUnsupported = MutableStateFlow(false)
    val isVideUnsupported: StateFlow<Boolean> = _isVideUnsupported

    // a video file previously imported
    var videoFilePath: String = ""
    // the video
    var video: Video? = null

    // an exported videofilepath
    var exportedVideoFilePath: String = ""
        /**
         * Readable from outside but assigned only inside this class.
         */
        private set

    // settings used generating the above exported video
    val exportSettings = VideoExportSettings(
    )

    companion object {
        private const val NEED_CLEAR_AFTER_EXPORT = false
    }

    // when the user adjusts the trimline
    private val _tramlineSettings = MutableStateFlow(VideoTramlineSettings())

    val tramlineSettings: StateFlow<VideoTramlineSettings> = _tramlineSettings
    // the overlay settings for the final export
    private val _overlaySettings = MutableStateFlow(VideoOverlaySettings())
    val overlaySettings: StateFlow<VideoOverlaySettings> = _overlaySettings
    /**
     * Seeded from the default export settings. Init overwrites both this flow and
     * exportSettings.calleliaBumper when a cached value exists, so the two stay in step.
     */
    private val _showCalleliaBumper = MutableStateFlow(exportSettings.calleliaBumper)
    val showCalleliaBumper: StateFlow<Boolean> = _showCalleliaBumper

    private val _showStravaActivities = MutableStateFlow(false)
    val showStravaActivities: StateFlow<Boolean> = _showStravaActivities

    private val _activities = MutableStateFlow<List<StravaActivity?>>(emptyList())
    val activities: StateFlow<List<StravaActivity?>> = _activities

    private val _isActivitiesLoading = MutableStateFlow(false)
    val isActivitiesLoading: StateFlow<Boolean> = _isActivitiesLoading


    private val _manuallySelectedStravaActivity = MutableStateFlow<ActivityData?>(null)
    val manuallySelectedStravaActivity: StateFlow<ActivityData?> = _manuallySelectedStravaActivity


    private val _loadingStravaListActivityId = MutableStateFlow<Long?>(null)
    val loadingStravaListActivityId: StateFlow<Long?> = _loadingStravaListActivityId

    // date range for strava activities
    private val _stravaActivitiesDateRange = MutableStateFlow<Pair<LocalDate?, LocalDate?>>(null to null)
    val stravaActivitiesDateRange: StateFlow<Pair<LocalDate?, LocalDate?>> = _stravaActivitiesDateRange

    // job for strava sign in timeout
    private var signInTimeoutJob: Job? = null

    // activity view model
    val activityViewModel = ActivityViewModel()
    var showDataSource = false

    private val _advancedSync = MutableStateFlow(false)
    val advancedSync: StateFlow<Boolean> = _advancedSync

    var advancedSyncViewModel: AdvancedSyncViewModel? = null

    private val mapViewModel = MapViewModel()
    /**
     * Work launched here runs on the Main dispatcher, so it can update the UI-facing state flows
     * directly.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main)

    /**
     * Every property declared above, including mapViewModel and viewModelScope, is already
     * initialized when this block runs. A new field that init needs must be declared before it.
     */
    init {
        // load tabs settings
        val overlaySettings = DataBaseManager.loadFromCache("overlay_settings_v2.json", VideoOverlaySettings.serializer())
        // loadFromCache returns null when there is nothing usable. Each null check below then
        // keeps the defaults declared above.
        val tramlineSettings = DataBaseManager.loadFromCache("tramline_settings_v5.json", VideoTramlineSettings.serializer())
        val exportSettings = DataBaseManager.loadFromCache("video_settings_v3.json", VideoExportSettings.serializer())

        if (overlaySettings != null) {
            // don't allow to set fit data source or strava if not logged in
            when(overlaySettings.dataSource) {
                // FIT is always dropped because gpxFitFilePath is cleared below, which would leave
                // a FIT source with no file to read.
                ActivityDataSource.FIT -> {
                    overlaySettings.dataSource = ActivityDataSource.NONE
                }
                ActivityDataSource.STRAVA -> {
                    // remove strava if strava not logged in
                    if (!AuthManager.isStravaLoggedIn()) overlaySettings.dataSource = ActivityDataSource.NONE
                }
                else -> Unit
            }

            // clear the activity file and the offsets
            overlaySettings.gpxFitFilePath = ""
            // The offsets are zeroed together with the activity file, so a reopened editor starts
            // with no activity alignment.
            overlaySettings.adjustActivityOffset = 0
            overlaySettings.activityOffset = 0
            overlaySettings.videoOffset = 0
            // Assigning the mutated cached object is fine here because nothing has observed
            // _overlaySettings yet.
            _overlaySettings.value = overlaySettings
        }

        // reset unit based on settings when editor is opened
        if (_overlaySettings.value.unit != SettingsManager.unitSystem.value) {
            // Replaced with a copy rather than mutated in place. StateFlow only emits when the new
            // value is not equal to the old one, so an in-place change would reach no collector.
            _overlaySettings.value = _overlaySettings.value.copy(unit = SettingsManager.unitSystem.value)
        }

        if (tramlineSettings != null) {
            _tramlineSettings.value = tramlineSettings
        }
        if (exportSettings != null) {
            // exportSettings is a val, so cached values are copied into the existing instance
            // field by field. Any new persisted field needs its own line here.
            this.exportSettings.calleliaBumper = exportSettings.calleliaBumper
            this.exportSettings.gpuProcessing = exportSettings.gpuProcessing
            this.exportSettings.exportQuality = exportSettings.exportQuality
            this.exportSettings.exportFrameRate =  exportSettings.exportFrameRate
            this.exportSettings.muteExportAudio = exportSettings.muteExportAudio
            // Playback speed is never restored from the cache. Every session starts at 1.0.
            this.exportSettings.playbackSpeed = 1.0
            _showCalleliaBumper.value = exportSettings.calleliaBumper
        }
        mapViewModel.updateMarkerColor(_overlaySettings.value.rideColor)

        // Observers start only after the cached settings, unit and marker colour are applied, so
        // their first reads see the final values.
        observeVideoControllerState()
        observeUnitSystem()
        observeStravaAuth()
        observeEditVideo()
        observeUnsupportedVideo()
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this field is
     * only assigned after the init block above has finished. Nothing called from init may read it.
     */
    private val _currentVideoTimeStamp = MutableStateFlow(-1)

}
