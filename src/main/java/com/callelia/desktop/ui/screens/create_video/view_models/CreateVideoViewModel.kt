/*
 * Drives the video editor: it keeps the clips on the timeline, merges two or more into one
 * temporary file for the player, trims the preview, finds the ride activity (Strava or a FIT/GPX
 * file) that matches the clips and its time offsets, and starts the ffmpeg export. Each piece of
 * UI state is a private MutableStateFlow behind a read-only StateFlow that the screens collect.
 * Overlay, tramline and export settings are read from the cache in init and written back through
 * saveSettings after each user change. Every change to the clip list ends in checkNeedMerge, which
 * reloads the player, and usually in findAssociatedActivity, which refreshes the data-source
 * state, the available metrics and the map. Work runs in viewModelScope, on the Main dispatcher.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import androidx.compose.ui.graphics.Color
import com.alphicc.brick.Component
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.Constants
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.confirm_export_message
import com.callelia.desktop.generated.resources.confirm_export_title
import com.callelia.desktop.generated.resources.edit_video_replace_message
import com.callelia.desktop.generated.resources.edit_video_replace_title
import com.callelia.desktop.generated.resources.error
import com.callelia.desktop.generated.resources.export_settings
import com.callelia.desktop.generated.resources.export_video
import com.callelia.desktop.generated.resources.finding_associated_activity
import com.callelia.desktop.generated.resources.ic_export_settings
import com.callelia.desktop.generated.resources.ic_export_video
import com.callelia.desktop.generated.resources.ic_import_video
import com.callelia.desktop.generated.resources.ic_metrics_overlay
import com.callelia.desktop.generated.resources.ic_tramline_overlay
import com.callelia.desktop.generated.resources.import_video
import com.callelia.desktop.generated.resources.metrics_overlay
import com.callelia.desktop.generated.resources.no_fit_activity_alert
import com.callelia.desktop.generated.resources.no_internet_connection
import com.callelia.desktop.generated.resources.no_internet_connection_export
import com.callelia.desktop.generated.resources.no_internet_connection_strava
import com.callelia.desktop.generated.resources.no_strava_activity_alert
import com.callelia.desktop.generated.resources.overwrite_alert_message
import com.callelia.desktop.generated.resources.overwrite_alert_title
import com.callelia.desktop.generated.resources.replace
import com.callelia.desktop.generated.resources.tramline_overlay
import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticScreen
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.managers.StravaReader
import com.callelia.desktop.models.ActivityData
import com.callelia.desktop.models.settings.ActivityDataSource
import com.callelia.desktop.models.settings.ECameraModel
import com.callelia.desktop.models.settings.MapStyle
import com.callelia.desktop.models.settings.MapZoom
import com.callelia.desktop.models.settings.MetricsDashboard
import com.callelia.desktop.models.settings.TramlineWidth
import com.callelia.desktop.models.settings.VideoExportSettings
import com.callelia.desktop.models.settings.VideoOverlaySettings
import com.callelia.desktop.models.settings.VideoTramlineSettings
import com.callelia.desktop.models.share.ShareOption
import com.callelia.desktop.models.strava.StravaActivity
import com.callelia.desktop.models.video.Video
import com.callelia.desktop.network.NetworkManager
import com.callelia.desktop.network.NoInternetConnection
import com.callelia.desktop.network.repository.InvalidStravaToken
import com.callelia.desktop.router
import com.callelia.desktop.router as mainRouter
import com.callelia.desktop.ui.controls.ConfirmDialog
import com.callelia.desktop.ui.screens.Screen
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.ui.screens.create_video.ExportProgressScreen
import com.callelia.desktop.ui.screens.share.ShareVideoViewModel
import com.callelia.desktop.ui.screens.share.ShareVideoViewModelListener
import com.callelia.desktop.ui.screens.footage.FootageType
import com.callelia.desktop.ui.screens.video_player.VideoPlayerScreen
import com.callelia.desktop.ui.screens.video_player.VideoPlayerViewModel
import com.callelia.desktop.ui.screens.video_player.component.ComponentPlayerRenderer
import com.callelia.desktop.ui.screens.video_player.vlcj.VlcComponentPlayerController
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.compose.DialogError
import com.callelia.desktop.utils.compose.FFMpegOperationResult
import com.callelia.desktop.utils.compose.FFMpegVideoExporter
import com.callelia.desktop.utils.extensions.milliSecondsToUIV2
import com.callelia.desktop.utils.extensions.toColorInt
import com.callelia.desktop.utils.win.HEVC
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource

/**
 * Also serves as the share screen's listener, so that screen can hand player input back through
 * sharedScreenClosed when it closes.
 */
class CreateVideoViewModel(private val router: TreeRouter): ShareVideoViewModelListener {

    /**
     * This is a reference to the video player in this view. it is basically a HAL that provides common API across vlcj and jfx players
     */
    val controller: ComponentPlayerRenderer = VlcComponentPlayerController().apply {
        // The player state is flagged for the editor as the controller is built, before init
        // starts collecting that state.
        state.value.isVideoEditor = true
    }

    /**
     * The still frame the VLC controller hands back while it is hidden for advanced sync;
     * closeAdvancedSync sets it back to null when the live player is shown again.
     */
    private val _playerImage = MutableStateFlow<File?>(null)
    val playerImage: StateFlow<File?> = _playerImage


    // MENU //

    private val _menuOptions = MutableStateFlow(MenuOption.entries.toList())
    /**
     * Every MenuOption, in declaration order, so the order of the enum is the order of the menu.
     */
    val menuOptions: StateFlow<List<MenuOption>> = _menuOptions

    private val _selectedMenuOption = MutableStateFlow<MenuOption?>(null)
    /**
     * Only options other than IMPORT and EXPORT_VIDEO are stored here, because those two open a
     * file dialog instead; null means no option is selected.
     */
    val selectedMenuOption: StateFlow<MenuOption?> = _selectedMenuOption

    private val _isFileChooseDialogVisible = MutableStateFlow(false)
    /**
     * Raised by the IMPORT option and by openChooseVideoFile; onChooseVideoFiles lowers it whether
     * or not files were picked.
     */
    val isFileChooseDialogVisible: StateFlow<Boolean> = _isFileChooseDialogVisible

    private val _isFileSaveDialogVisible = MutableStateFlow(false)
    /**
     * Raised by EXPORT_VIDEO when the timeline has clips; onSaveVideoFile lowers it first thing.
     */
    val isFileSaveDialogVisible: StateFlow<Boolean> = _isFileSaveDialogVisible

    private val _isNeedShowFitFileDialog = MutableStateFlow(false)
    /**
     * Raised by handleFitFileDialog when FIT becomes the data source; dismissFitFileDialog lowers
     * it.
     */
    val isNeedShowFitFileDialog: StateFlow<Boolean> = _isNeedShowFitFileDialog

    private val _toastError = MutableStateFlow<StringResource?>(null)
    /**
     * Set by showToast and cleared by closeToast.
     */
    val toastError: StateFlow<StringResource?> = _toastError

    // ERRORS //
    internal val _dialogError = MutableStateFlow<DialogError?>(null)
    /**
     * Set when Strava cannot be reached or the activity list fails; onDismissErrorDialog clears
     * it.
     */
    val dialogError: StateFlow<DialogError?> = _dialogError

    private val _noActivityFoundDialog = MutableStateFlow<StringResource?>(null)
    /**
     * Holds the message to show when the search finds no activity: the Strava text or the FIT
     * text, picked by the current data source.
     */
    val noActivityFoundDialog: StateFlow<StringResource?> = _noActivityFoundDialog

    private val _stravaSessionExpiredDialog = MutableStateFlow(false)
    /**
     * Raised when Strava rejects the token; onConfirmStravaReAuth signs in again and
     * onCancelStravaReAuth signs out and drops Strava as the source.
     */
    val stravaSessionExpiredDialog: StateFlow<Boolean> = _stravaSessionExpiredDialog

    private val _stravaActivityFoundDialog = MutableStateFlow<ActivityData?>(null)
    /**
     * A copy of the activity found on Strava, set only when the timeline holds one clip;
     * onDismissStravaActivityFoundDialog and onConfirmStravaActivityFoundDialog clear it.
     */
    val stravaActivityFoundDialog: StateFlow<ActivityData?> = _stravaActivityFoundDialog

    private val _highLightAdvancedSync = MutableStateFlow(false)
    /**
     * Turned on 200 ms after the user confirms the found Strava activity, and off again by
     * closeHighLightAdvancedSync.
     */
    val highLightAdvancedSync: StateFlow<Boolean> = _highLightAdvancedSync

    private val _activityDataSourceState =
        MutableStateFlow(ActivityDataSourceState(ActivityDataSourceStateOption.NONE, null))
    /**
     * Moves between NONE, LOADING, FOUND and NOT_FOUND as sources are picked and searched; its
     * info carries the activity's name, place, date, offsets or the FIT file's name.
     */
    val activityDataSourceState: StateFlow<ActivityDataSourceState> = _activityDataSourceState
    /**
     * A copy taken by handleFitFileDialog before it shows LOADING; cancelChooseGpxFitFile puts it
     * back when a FIT file was already in use, so cancelling the dialog does not lose the earlier
     * result.
     */
    private var oldActivityDataSourceState: ActivityDataSourceState = _activityDataSourceState.value

    private val _toastLoading = MutableStateFlow<StringResource?>(null)
    /**
     * Set to the "finding associated activity" text when a search is asked to show a toast; only
     * the failure paths of findAssociatedActivity clear it.
     */
    val toastLoading: StateFlow<StringResource?> = _toastLoading

    // EXPORT //
    private val _showAskExportAlert = MutableStateFlow<ConfirmDialog?>(null)

    /**
     * The question shown before an export: no internet while the map overlay is on, or a data
     * source set but no activity found; onConfirmExport goes on with the export, onCancelExport
     * drops it.
     */
    val showAskExportAlert: StateFlow<ConfirmDialog?> = _showAskExportAlert
    private val _showAskOverwriteAlert = MutableStateFlow<ConfirmDialog?>(null)
    /**
     * Set by onSaveVideoFile when the chosen file already exists; confirming leads to
     * startExportVideo, which clears it.
     */
    val showAskOverwriteAlert: StateFlow<ConfirmDialog?> = _showAskOverwriteAlert
    private val _showAskAddVideoAlert = MutableStateFlow<ConfirmDialog?>(null)
    /**
     * Shown when a clip is sent to the editor while the timeline already has clips;
     * onAddVideoToVideos appends the waiting clip, onReplaceVideo swaps the timeline for it,
     * onCancelAddVideo drops the question.
     */
    val showAskAddVideoAlert: StateFlow<ConfirmDialog?> = _showAskAddVideoAlert

    /**
     * The clip sent by startEditVideo that waits for the answer to the add-or-replace question.
     */
    private var waitingEditVideo: Video? = null

    /** The screen that sent the clip to the editor, to go back to. */
    internal val _editorSourceScreen = MutableStateFlow<Screen?>(null)
    // all videos
    internal val _videos = MutableStateFlow<List<Video>>(emptyList())
    /**
     * The clips of the timeline in play order; their durations added together give the length the
     * trim handles and the export work on.
     */
    val videos: StateFlow<List<Video>> = _videos

    private val _ffMpegVideoExporter = MutableStateFlow(FFMpegVideoExporter())
    /**
     * Does both merges and exports; exportVideos puts a new exporter here for each export, and
     * checkNeedMerge uses whichever one is current.
     */
    val ffMpegVideoExporter: StateFlow<FFMpegVideoExporter> = _ffMpegVideoExporter

    // when the user opens a non supported video
    internal val _isVideoUnsupported = MutableStateFlow(false)
    /**
     * Raised through the player's unsupported-video state; both codec answers lower it and leave
     * the editor.
     */
    val isVideoUnsupported: StateFlow<Boolean> = _isVideoUnsupported

    // a video file previously imported
    var videoFilePath: String = ""
    // the video
    var video: Video? = null

    // an exported videofilepath
    var exportedVideoFilePath: String = ""
        /**
         * Written only by onSaveVideoFile, from the path the save dialog returned.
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

    /**
     * Tramline overlay settings; each change goes through copy so the flow receives a new value,
     * then saveSettings.
     */
    val tramlineSettings: StateFlow<VideoTramlineSettings> = _tramlineSettings
    // the overlay settings for the final export
    private val _overlaySettings = MutableStateFlow(VideoOverlaySettings())
    /**
     * Overlay settings: data source, FIT/GPX path, offsets, map, dashboard and colours; the export
     * reads the current value when it starts.
     */
    val overlaySettings: StateFlow<VideoOverlaySettings> = _overlaySettings
    /**
     * Seeded from the default export settings. Init overwrites both this flow and
     * exportSettings.calleliaBumper when a cached value exists, so the two stay in step.
     */
    private val _showCalleliaBumper = MutableStateFlow(exportSettings.calleliaBumper)
    /**
     * Mirrors exportSettings.calleliaBumper; init, calleliaBumperToggle and removeCalleliaBumper
     * each write both, so the switch and the export agree.
     */
    val showCalleliaBumper: StateFlow<Boolean> = _showCalleliaBumper

    private val _showStravaActivities = MutableStateFlow(false)
    /**
     * True while the Strava activity list is shown; any failure while loading the list hides it
     * again.
     */
    val showStravaActivities: StateFlow<Boolean> = _showStravaActivities

    internal val _activities = MutableStateFlow<List<StravaActivity?>>(emptyList())
    /**
     * The Strava activities of the chosen date range, as StravaReader returns them.
     */
    val activities: StateFlow<List<StravaActivity?>> = _activities

    private val _isActivitiesLoading = MutableStateFlow(false)
    /**
     * True only while StravaReader.getStravaActivities runs; every exit path of loadActivitiesList
     * lowers it.
     */
    val isActivitiesLoading: StateFlow<Boolean> = _isActivitiesLoading


    internal val _manuallySelectedStravaActivity = MutableStateFlow<ActivityData?>(null)
    /**
     * An activity the user picked from the Strava list; while it is set and Strava is the source,
     * findAssociatedActivity assigns it to every clip. Removing the last clip clears it.
     */
    val manuallySelectedStravaActivity: StateFlow<ActivityData?> = _manuallySelectedStravaActivity


    internal val _loadingStravaListActivityId = MutableStateFlow<Long?>(null)
    /**
     * The id of the list row whose activity is being loaded, set as soon as the user picks it.
     */
    val loadingStravaListActivityId: StateFlow<Long?> = _loadingStravaListActivityId

    // date range for strava activities
    private val _stravaActivitiesDateRange = MutableStateFlow<Pair<LocalDate?, LocalDate?>>(null to null)
    /**
     * The from/to dates of the Strava list; null means unset, and loadActivitiesList fills a
     * missing start before it queries.
     */
    val stravaActivitiesDateRange: StateFlow<Pair<LocalDate?, LocalDate?>> = _stravaActivitiesDateRange

    // job for strava sign in timeout
    private var signInTimeoutJob: Job? = null

    // activity view model
    val activityViewModel = ActivityViewModel()
    /**
     * Set when the user accepts the Strava activity found for a single clip.
     */
    var showDataSource = false

    private val _advancedSync = MutableStateFlow(false)
    /**
     * True while the advanced sync view is open; showAdvancedSync raises it and closeAdvancedSync
     * lowers it.
     */
    val advancedSync: StateFlow<Boolean> = _advancedSync

    /**
     * Exists only while the advanced sync view is open; closeAdvancedSync sets it back to null.
     */
    var advancedSyncViewModel: AdvancedSyncViewModel? = null

    val mapViewModel = MapViewModel()
    /**
     * Runs on the Main dispatcher, so state writes and player calls in its coroutines happen on
     * the UI thread.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main)

    /**
     * Order matters: cached settings are cleaned and applied first, the unit system overrides the
     * cached one, and only then do the observers start, so the first values they act on are the
     * loaded settings.
     */
    init {
        // load tabs settings
        val overlaySettings = DataBaseManager.loadFromCache("overlay_settings_v2.json", VideoOverlaySettings.serializer())
        val tramlineSettings = DataBaseManager.loadFromCache("tramline_settings_v5.json", VideoTramlineSettings.serializer())
        val exportSettings = DataBaseManager.loadFromCache("video_settings_v3.json", VideoExportSettings.serializer())

        if (overlaySettings != null) {
            // don't allow to set fit data source or strava if not logged in
            when(overlaySettings.dataSource) {
                // FIT can never come back from the cache, because the FIT/GPX path is cleared just
                // below and the source would have no file.
                ActivityDataSource.FIT -> {
                    overlaySettings.dataSource = ActivityDataSource.NONE
                }
                // Strava survives only for a signed-in user; otherwise the source falls back to
                // NONE.
                ActivityDataSource.STRAVA -> {
                    // remove strava if strava not logged in
                    if (!AuthManager.isStravaLoggedIn()) overlaySettings.dataSource = ActivityDataSource.NONE
                }
                else -> Unit
            }

            // clear the activity file and the offsets
            overlaySettings.gpxFitFilePath = ""
            // The offsets belonged to the clips of an earlier session, so each opening of the
            // editor starts them at 0.
            overlaySettings.adjustActivityOffset = 0
            overlaySettings.activityOffset = 0
            overlaySettings.videoOffset = 0
            _overlaySettings.value = overlaySettings
        }

        // reset unit based on settings when editor is opened
        if (_overlaySettings.value.unit != SettingsManager.unitSystem.value) {
            // The app-wide unit system wins over the unit stored with the overlay settings.
            _overlaySettings.value = _overlaySettings.value.copy(unit = SettingsManager.unitSystem.value)
        }

        if (tramlineSettings != null) {
            _tramlineSettings.value = tramlineSettings
        }
        if (exportSettings != null) {
            // exportSettings is a val that _showCalleliaBumper was seeded from, so the cached
            // values are copied field by field into the existing instance rather than replacing
            // it.
            this.exportSettings.calleliaBumper = exportSettings.calleliaBumper
            this.exportSettings.gpuProcessing = exportSettings.gpuProcessing
            this.exportSettings.exportQuality = exportSettings.exportQuality
            this.exportSettings.exportFrameRate =  exportSettings.exportFrameRate
            this.exportSettings.muteExportAudio = exportSettings.muteExportAudio
            // Playback speed is not restored from the cache; every opening starts at 1.0.
            this.exportSettings.playbackSpeed = 1.0
            _showCalleliaBumper.value = exportSettings.calleliaBumper
        }
        // The map marker takes the ride colour of the settings just loaded.
        mapViewModel.updateMarkerColor(_overlaySettings.value.rideColor)

        // Observers start after the settings are in place; each one launches its own collecting
        // coroutine in viewModelScope.
        observeVideoControllerState()
        observeUnitSystem()
        observeStravaAuth()
        observeEditVideo()
        observeUnsupportedVideo()
    }

    /**
     * The current playback position in whole seconds; -1 until updateCurrentSecond receives a
     * position.
     */
    private val _currentVideoTimeStamp = MutableStateFlow(-1)
    val currentVideoTimeStamp: StateFlow<Int>
        get() = _currentVideoTimeStamp

    /**
     * Hands each value of the player's unsupported-video state to
     * ObserveUnsupportedVideoCollector, along with this view model.
     */
    private fun observeUnsupportedVideo() {
        viewModelScope.launch {
            controller.player.unsupportedVideoState.collect(ObserveUnsupportedVideoCollector(this@CreateVideoViewModel))
        }
    }

    /** A Strava sign-in while Strava is the data source looks for the clips' activity again. */
    private fun observeStravaAuth() {
        // A null or false session value does nothing; the search runs only for true, with Strava
        // as the source and clips on the timeline.
        viewModelScope.launch {
            SettingsManager.stravaSessionUpdate.collect { signedIn ->
                if (signedIn == true && _overlaySettings.value.dataSource == ActivityDataSource.STRAVA && videos.value.isNotEmpty()) {
                    findActivity(ActivityDataSource.STRAVA)
                }
            }
        }
    }

    /**
     * Each unit-system change is copied into the overlay settings; it is not written to the cache
     * here.
     */
    private fun observeUnitSystem() {
        viewModelScope.launch {
            SettingsManager.unitSystem.collect { unit ->
                _overlaySettings.value = _overlaySettings.value.copy(unit = unit)
            }
        }
    }

    /**
     * Hands each player state to VideoControllerStateCollector, along with this view model.
     */
    private fun observeVideoControllerState() {
        viewModelScope.launch {
            controller.player.state.collect(VideoControllerStateCollector(this@CreateVideoViewModel))
        }
    }

    /**
     * Each flow has its own coroutine, because a collect keeps its coroutine busy for as long as
     * it runs.
     */
    private fun observeEditVideo() {
        viewModelScope.launch {
            Screens.editVideo.collect(EditVideoCollector(this@CreateVideoViewModel))
        }
        viewModelScope.launch {
            Screens.editVideos.collect(EditVideosCollector(this@CreateVideoViewModel))
        }
    }

    /**
     * Adds up the clips' durations in milliseconds, for example 60_000 + 45_000 = 105_000; an
     * empty timeline gives 0.
     */
    fun totalVideosDuration(): Long {
        return videos.value.fold(0L) { total, next ->
            total + next.metadata.durationInMillis
        }
    }

    /**
     * Accepts a start inside [0, total) that lies before the current end and at least 10 s away
     * from it. With a 120 000 ms timeline and the end at 60 000, 55 000 is rejected (only 5 000
     * apart) and 50 000 is taken. On rejection the preview is put back to the current handles
     * before the exception reaches the caller, which shows its message.
     */
    fun updateStartTrimmingVideo(value: Long) {
        val videosTotalDuration = this.videos.value.fold(0L) { result, video ->
            result + video.metadata.durationInMillis
        }

        val currentStart = (controller.player.trimmingState.value).previewTrimmingStart
        val currentEnd = (controller.player.trimmingState.value).previewTrimmingEnd
        if (value >= 0 && value < videosTotalDuration) {
            if (value >= currentEnd) {
                controller.player.updatePreviewTrimming(currentStart, currentEnd)
                throw Exception("Start value must be less than end value (${milliSecondsToUIV2(currentEnd)})")
            } else if(currentEnd - value < 10000) {
                controller.player.updatePreviewTrimming(currentStart, currentEnd)
                throw Exception("The minimum duration between start and end must be at least 10 seconds")
            }
        } else {
            controller.player.updatePreviewTrimming(currentStart, currentEnd)
            throw Exception("Start value must be within 0 and video duration (${milliSecondsToUIV2(videosTotalDuration)})")
        }

        // The player seeks to the new start before the preview range moves, so the frame under the
        // handle is shown.
        controller.player.seekTo(value, true)
        controller.player.updatePreviewTrimming(value, currentEnd)
    }

    /**
     * Accepts an end inside (0, total] that lies after the current start and at least 10 s away
     * from it; for example, with the start at 20 000, 25 000 is rejected and 30 000 is taken. A
     * rejected value puts the preview back before throwing, as for the start.
     */
    fun updateEndTrimmingVideo(value: Long) {
        val videosTotalDuration = this.videos.value.fold(0L) { result, video ->
            result + video.metadata.durationInMillis
        }
        val currentStart = (controller.player.trimmingState.value).previewTrimmingStart
        val currentEnd = (controller.player.trimmingState.value).previewTrimmingEnd
        if (value > 0 && value <= videosTotalDuration) {
            if (value <= currentStart) {
                controller.player.updatePreviewTrimming(currentStart, currentEnd)
                throw Exception("End value must be greater than start value (${milliSecondsToUIV2(currentStart)})")
            } else if(value - currentStart < 10000)  {
                controller.player.updatePreviewTrimming(currentStart, currentEnd)
                throw Exception("The minimum duration between start and end must be at least 10 seconds")
            }
        } else {
            controller.player.updatePreviewTrimming(currentStart, currentEnd)
            throw Exception("End value must be within 0 and video duration (${milliSecondsToUIV2(videosTotalDuration)})")
        }
        controller.player.seekTo(value, true)
        controller.player.updatePreviewTrimming(currentStart, value)
    }

    /**
     * Sets the preview range with none of the checks of the two methods above.
     */
    fun updateVideoTrimmingValues(start: Long, end: Long) {
        controller.player.updatePreviewTrimming(start, end)
    }

    fun cancelTrimmingVideo() {
        // Restores the preview to the last applied trim held in the player state.
        val currentEnd = controller.player.state.value.trimmingEnd
        val currentStart = controller.player.state.value.trimmingStart

        controller.player.updatePreviewTrimming(currentStart, currentEnd)

        // Trimming mode ends only after the preview has been put back.
        controller.player.stopTrimmingVideo()
    }

    /**
     * Hands the preview handles to the player's trimming; exportVideos later reads the trim from
     * the player state, not from the preview.
     */
    fun applyTrimmingVideo() {
        val currentStart = (controller.player.trimmingState.value).previewTrimmingStart
        val currentEnd = (controller.player.trimmingState.value).previewTrimmingEnd
        controller.player.trimming(currentStart, currentEnd)
    }

    /**
     * Clears the question first, then exports with the current settings.
     */
    fun onConfirmExport() {
        _showAskExportAlert.value = null
        exportVideos()
    }

    /**
     * Dismisses both export questions, the one about export conditions and the one about
     * overwriting a file.
     */
    fun onCancelExport() {
        _showAskExportAlert.value = null
        _showAskOverwriteAlert.value = null
    }

    /**
     * Flips the bumper in the export settings, mirrors it to its flow and writes the settings.
     */
    fun calleliaBumperToggle() {
        exportSettings.calleliaBumper = !exportSettings.calleliaBumper
        _showCalleliaBumper.value = exportSettings.calleliaBumper
        saveSettings()
    }

    /**
     * Clip ids joined with ";" decide whether the order really changed; the same ids in the same
     * order, for example "a;b" both times, change nothing. A changed order cancels any trimming in
     * progress, since the handles sit on the old timeline, and rebuilds the merged video.
     */
    fun onVideosReordered(list: List<Video>) {
        val videoIDs = list.map { it.id }.joinToString(";")
        val videosIds = _videos.value.map { it.id }.joinToString(";")
        if (videoIDs != videosIds) {
            if (controller.player.trimmingState.value.isTrimmingVideo) {
                cancelTrimmingVideo()
            }
            _videos.value = list
            checkNeedMerge()
        }
    }

    /**
     * Turns the bumper off for good, unlike the toggle, and writes the settings.
     */
    fun removeCalleliaBumper() {
        exportSettings.calleliaBumper = false
        _showCalleliaBumper.value = false
        saveSettings()
    }

    fun onDestroy() {
    }

    /**
     * EXPORT_VIDEO does nothing on an empty timeline; IMPORT and EXPORT_VIDEO pause playback and
     * open a file dialog; any other option, null included, becomes the selected option.
     */
    fun onMenuOptionClicked(option: MenuOption?) {
        when (option) {
            MenuOption.EXPORT_VIDEO -> if (videos.value.isNotEmpty()) {
                controller.player.pause()
                _isFileSaveDialogVisible.value = true
            }
            MenuOption.IMPORT -> {
                controller.player.pause()
                _isFileChooseDialogVisible.value = true
            }
            else -> _selectedMenuOption.value = option
        }
    }

    /**
     * Leaves the editor through the screen's own router.
     */
    fun onBackClicked() {
        router.backChild()
    }

    /**
     * Pauses playback so it does not run behind the file dialog.
     */
    fun openChooseVideoFile() {
        controller.player.pause()
        _isFileChooseDialogVisible.value = true
    }

     /**
      * Dropped files first cancel any trimming in progress, then go through the same
      * ChooseVideoFilesAction as chosen files; an empty list is not filtered out here.
      */
     fun didDragAndDropVideos(files: List<String>) {
         if (controller.player.trimmingState.value.isTrimmingVideo) {
             cancelTrimmingVideo()
         }
        viewModelScope.launch {
            ChooseVideoFilesAction(files, this@CreateVideoViewModel).run()
        }
    }

     /**
      * An empty list means the dialog was cancelled: nothing is imported, but the dialog is closed
      * either way.
      */
     fun onChooseVideoFiles(files: List<String>) {
        if (files.isNotEmpty()) {
            viewModelScope.launch {
                ChooseVideoFilesAction(files, this@CreateVideoViewModel).run()
            }
        }
        _isFileChooseDialogVisible.value = false
    }

    /**
     * Closes the dialog, then ignores paths of five characters or fewer. An existing file gets the
     * overwrite question first; any other path starts the export directly.
     */
    fun onSaveVideoFile(filePath: String, overwrite: Boolean) {
        _isFileSaveDialogVisible.value = false
        if (filePath.length > 5) {
            exportedVideoFilePath = filePath
            if (overwrite) {
                _showAskOverwriteAlert.value = ConfirmDialog(
                    Res.string.overwrite_alert_title,
                    Res.string.overwrite_alert_message,
                    Res.string.replace,
                )
            } else {
                startExportVideo()
            }
        }
    }

    // region Public methods
    fun startExportVideo() {
        // Three paths: with an activity found, the export waits only for an internet check, and
        // only when the map overlay is on; with a data source set but no activity, the user is
        // asked first; with no source, the export starts at once.
        _showAskOverwriteAlert.value = null
        if (activityViewModel.hasActivities()) {
            viewModelScope.launch {
                // Suspends in viewModelScope while the connection is checked; the answer matters
                // only when the map overlay is on.
                val hasInternet = NetworkManager.checkInternetConnection()
                // The map overlay needs an internet connection
                if (!hasInternet && _overlaySettings.value.showMap) {
                    _showAskExportAlert.value = ConfirmDialog(
                        Res.string.no_internet_connection,
                        Res.string.no_internet_connection_export
                    )
                } else {
                    exportVideos()
                }
            }
        } else if (_overlaySettings.value.dataSource != ActivityDataSource.NONE) {
            _showAskExportAlert.value = ConfirmDialog(
                Res.string.confirm_export_title,
                Res.string.confirm_export_message
            )
        } else {
            exportVideos()
        }
    }

    /**
     * Removes the clip by uuid, so only that entry goes even when another clip shares its file.
     */
    fun onVideoDeleteClicked(video: Video) {
        // Update _videos
        _videos.value = _videos.value.filter { it.uuid != video.uuid }
        // reset activities if no videos
        if (_videos.value.isEmpty()) {
            _manuallySelectedStravaActivity.value = null
            // When the timeline empties, the manual Strava choice and the data-source state are
            // cleared; this copy keeps the first constructor property of the overlay settings and
            // sets the next three, by position, to 0.
            _overlaySettings.value = _overlaySettings.value.copy(_overlaySettings.value.component1(), 0, 0, 0)
            _activityDataSourceState.value =
                _activityDataSourceState.value.copy(ActivityDataSourceStateOption.NONE, null)
        }
        // Reloads the player with what is left: a new merge, the single remaining clip, or
        // nothing.
        checkNeedMerge()
    }

    /**
     * The cancel event is tracked only while the export job still runs. The progress screen is
     * closed before the exporter is cancelled, and passing false keeps the clips on the timeline.
     */
    fun cancelExport() {
        if (!_ffMpegVideoExporter.value.isJobFinished()) {
            AnalyticsManager.trackEvent(AnalyticEvent.VIDEO_EXPORT_CANCEL)
        }
        AnalyticsManager.trackScreenView(AnalyticScreen.CREATE_VIDEO.type)
        router.backChild()
        onCancelVideoOperation(false)
    }

    // endregion

    // region Private methods
    private fun exportVideos() {
        // Analytics parameters join the three settings maps, and a later map wins on a shared key.
        // toMutableMap gives a LinkedHashMap, a HashMap subclass, so the cast holds.
        AnalyticsManager.trackScreenView(AnalyticScreen.EXPORT_PROGRESS.type)
        val params =
            (exportSettings.toHashMap() + _overlaySettings.value.toHashMap() + _tramlineSettings.value.toHashMap())
                .toMutableMap() as HashMap<String, String>
        AnalyticsManager.trackEvent(AnalyticEvent.VIDEO_EXPORT_START, params)
        // Each export runs on an exporter of its own, which makes its steps from this export's settings.
        _ffMpegVideoExporter.value = FFMpegVideoExporter()
        // The progress screen is pushed before the export coroutine starts and reads its progress
        // from this view model.
        val exportProgressScreen = Component<Unit>(
            "ExportProgressScreen",
            { _, _ -> },
            { }
        ) {
            ExportProgressScreen(this@CreateVideoViewModel)
        }
        router.addChild(exportProgressScreen, router)
        // The trim comes from the applied player state, not the preview. An end of 0 means no trim
        // was applied, and the whole timeline is exported: clips of 30 000 and 45 000 ms give 0 to
        // 75 000.
        viewModelScope.launch {
            val trimmingVideoStart = controller.player.state.value.trimmingStart
            // No trimming end means the whole length of all clips
            val trimmingVideoEnd = if (controller.player.state.value.trimmingEnd == 0L) {
                _videos.value.sumOf { it.metadata.durationInMillis }
            } else {
                controller.player.state.value.trimmingEnd
            }
            // A rotated preview is exported flipped.
            val needFlip = controller.player.state.value.isRotate
            _ffMpegVideoExporter.value.exportVideo(
                _videos.value,
                trimmingVideoStart,
                trimmingVideoEnd,
                needFlip,
                exportSettings,
                overlaySettings.value,
                tramlineSettings.value,
                activityViewModel,
                exportedVideoFilePath,
                videoFilePath
            )
        }
    }

    /**
     * Clears the preview trim, then picks by clip count. Two or more clips are merged into a
     * timestamped file in the temporary export folder and loaded on success; a failed merge leaves
     * the player as it was. One clip is played from its own file. No clips empties and resets the
     * player.
     */
    private fun checkNeedMerge() {
        controller.player.updatePreviewTrimming(0L, 0L)
        if (_videos.value.size > 1) {
            AnalyticsManager.trackEvent(AnalyticEvent.VIDEO_IMPORT)
            val timeStamp = System.currentTimeMillis()
            val outFile = FileUtils.tempVideoExportFolder.resolve("concat_${timeStamp}_video.mp4")
            // The list is read now, so the merge works on the clips as they were when it was asked
            // for.
            val videos = _videos.value
            viewModelScope.launch {
                val result = ffMpegVideoExporter.value.startMergeVideos(videos, outFile.path)
                if (result == FFMpegOperationResult.SUCCESS) {
                    val resultPath = ffMpegVideoExporter.value.mergeOperationState.outputFile
                    video = Video.getVideoFromFile(File(resultPath))
                    // The old merge file must be removed while videoFilePath still points at it;
                    // after the next line, the new file would be the one deleted.
                    removeOldConcatVideo()
                    videoFilePath = resultPath
                    loadVideo(true)
                }
            }
        } else if (_videos.value.isNotEmpty()) {
            // Leaving merge mode deletes the earlier merged file before the single clip's own path
            // takes its place.
            removeOldConcatVideo()
            AnalyticsManager.trackEvent(AnalyticEvent.VIDEO_IMPORT)
            video = _videos.value.first()
            videoFilePath = _videos.value.first().filePath
            loadVideo(true)
        } else {
            removeOldConcatVideo()
            videoFilePath = ""
            video = null
            loadVideo(true)
        }
    }

    /**
     * Deletes only paths containing "concat_", the name checkNeedMerge gives its merged files, so
     * a clip played from its own file is left alone.
     */
    private fun removeOldConcatVideo() {
        if (videoFilePath.contains("concat_")) {
            try {
               File(videoFilePath).delete()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * The reset is optional so a reload can keep the player's state. Only the VLC controller gets
     * a load; with no video, the call only resets.
     */
    fun loadVideo(needReset: Boolean = false) {
        if (needReset) {
            controller.player.reset()
        }
        video?.let {
            when (controller) {
                is VlcComponentPlayerController -> {
                    controller.load(it, false) { }
                }
            }
        }
    }

    /**
     * Stops the exporter's work. For a merge it also drops the merged file and every clip, leaving
     * an empty, reset player.
     */
    fun onCancelVideoOperation(isMerge: Boolean) {
        _ffMpegVideoExporter.value.cancel()
        if (isMerge) {
            removeOldConcatVideo()
            videoFilePath = ""
            video = null
            _videos.value = emptyList()
            loadVideo(true)
        }
    }

   /**
    * Clears the error toast set by showToast.
    */
   fun closeToast() {
       _toastError.value = null
   }
    // endregion

    /**
     * Updates the Strava activity date range and reloads the list.
     */
    fun didSelectActivitiesDates(from: LocalDate?, to: LocalDate?) {
        // Stores the range and reloads the list in the background.
        _stravaActivitiesDateRange.value = Pair(from, to)
        viewModelScope.launch {
            loadActivitiesList()
        }
    }

    /**
     * The row shows its loading mark at once, before SelectManuallyStravaActivityAction runs.
     */
    fun selectManuallyStravaActivity(activity: StravaActivity) {
        _loadingStravaListActivityId.value = activity.id
        viewModelScope.launch {
            SelectManuallyStravaActivityAction(activity, this@CreateVideoViewModel).run()
        }
    }

    /**
     * Returns the Strava activity ID currently associated with the videos.
     */
    fun selectedStravaActivity(): Long? {
        // A manual choice wins; otherwise the id comes from the first clip whose activity came
        // from Strava, and it is null when neither exists.
        return if (_manuallySelectedStravaActivity.value == null) {
            val stravaVideo =
                _videos.value.find { it.activityData?.source == ActivityDataSource.STRAVA }
            stravaVideo?.activityData?.stravaActivityId
        } else {
            _manuallySelectedStravaActivity.value?.stravaActivityId
        }
    }

    /**
     * Toggles the Strava activity list as the active data source.
     */
    fun showStravaActivities(show: Boolean) {
        // Only changes whether the list is shown; it does not load the list.
        _showStravaActivities.value = show
    }

    /**
     * Fetches the list of cycling activities from Strava within a specific date range.
     *
     * The range is taken from the current `_stravaActivitiesDateRange`. When no
     * start date is set, or the start date is today while videos are present,
     * the start date falls back to the first video's creation date (or today
     * when there are no videos).
     */
    suspend fun loadActivitiesList() {
        // The end date is read before any change and passed to the query as it was. With no start,
        // the range starts on the first clip's likely creation day, or today with no clips. A
        // start of today with clips on the timeline is also moved to that clip's day.
        val from = _stravaActivitiesDateRange.value.first
        val to = _stravaActivitiesDateRange.value.second
        if (from == null) {
            if (_videos.value.isEmpty()) {
                _stravaActivitiesDateRange.value = Pair(LocalDate.now(), null)
            } else {
                _stravaActivitiesDateRange.value =
                    Pair(_videos.value.first().localDateTimeLikelyCreation.toLocalDate(), null)
            }
        } else if (_videos.value.isNotEmpty() && from == LocalDate.now()) {
            _stravaActivitiesDateRange.value =
                Pair(_videos.value.first().localDateTimeLikelyCreation.toLocalDate(), null)
        }

        // Each failure lowers the loading flag and hides the list. A missing connection and a
        // rejected token get their own dialogs; any other failure shows its message in the error
        // dialog.
        try {
            _isActivitiesLoading.value = true
            _activities.value =
                StravaReader.getStravaActivities(_stravaActivitiesDateRange.value.first, to)
            _isActivitiesLoading.value = false
        } catch (_: NoInternetConnection) {
            _isActivitiesLoading.value = false
            showStravaActivities(false)
            _dialogError.value =
                DialogError(text = Res.string.no_internet_connection, subTitle = Res.string.no_internet_connection_strava)
        } catch (_: InvalidStravaToken) {
            _isActivitiesLoading.value = false
            showStravaActivities(false)
            _stravaSessionExpiredDialog.value = true
        } catch (e: Exception) {
            _isActivitiesLoading.value = false
            showStravaActivities(false)
            _dialogError.value = DialogError(text = Res.string.error, message = e.message)
        }
    }

    /**
     * Shows or hides the focus graph and writes the settings.
     */
    fun showGraphToggle() {
        _overlaySettings.value = _overlaySettings.value.copy(
            showFocusGraph = !_overlaySettings.value.showFocusGraph
        )
        saveSettings()
    }

    /**
     * Turning the map on moves it to the route position of the current second; turning it off only
     * changes the flag. Both write the settings.
     */
    fun showMapToggle() {
        _overlaySettings.value = _overlaySettings.value.copy(showMap = !_overlaySettings.value.showMap)

        viewModelScope.launch {
            if (_overlaySettings.value.showMap) {
                val position = activityViewModel.getPosition(_currentVideoTimeStamp.value)
                mapViewModel.updateCoordinatesAsync(position)
            }
        }

        saveSettings()
    }

    /**
     * The tramline shows a GPS position only when an activity is found and the GPS labels have
     * just been turned on.
     */
    fun showGpsPositionToggle() {
        _overlaySettings.value = _overlaySettings.value.copy(
            showGPSLabels = !_overlaySettings.value.showGPSLabels
        )
        val hasActivities = activityViewModel.hasActivities()
        _tramlineSettings.value = _tramlineSettings.value.copy(
            showGPSPosition = hasActivities && _overlaySettings.value.showGPSLabels
        )
        saveSettings()
    }

    /**
     * Shows or hides the metrics dashboard and writes the settings.
     */
    fun showDashboardToggle() {
        _overlaySettings.value =
            _overlaySettings.value.copy(showDashboard = !_overlaySettings.value.showDashboard)
        saveSettings()
    }

    /**
     * Replaces the dashboard list as given and writes the settings.
     */
    fun updateMetricsDashboard(newDashboards: List<MetricsDashboard>) {
        _overlaySettings.value =
            _overlaySettings.value.copy(metricsDashboard = newDashboards)
        saveSettings()
    }

    /**
     * The title must match the title of a MetricsDashboard entry; first throws
     * NoSuchElementException when none does.
     */
    fun updateFocusGraph(focusGraph: String) {
        _overlaySettings.value = _overlaySettings.value.copy(focusGraph = MetricsDashboard.entries.first { it.title == focusGraph })
        saveSettings()
    }

    /**
     * Looks the style up by title, with the same rule as the focus graph.
     */
    fun updateMapStyle(style: String) {
        _overlaySettings.value =
            _overlaySettings.value.copy(mapStyle = MapStyle.entries.first { it.title == style })
        saveSettings()
    }

    /**
     * The zoom is looked up by title and passed straight to the map before the settings are
     * written.
     */
    fun updateMapZoom(zoom: String) {
        _overlaySettings.value =
            _overlaySettings.value.copy(mapZoom = MapZoom.entries.first { it.title == zoom })
        mapViewModel.updateZoomLevel(_overlaySettings.value.mapZoom)
        saveSettings()
    }

    /**
     * Only hides the dialog; the data-source state is left to cancelChooseGpxFitFile and
     * chooseGpxFitFile.
     */
    fun dismissFitFileDialog() {
        _isNeedShowFitFileDialog.value = false
    }

    /**
     * Closes the error dialog.
     */
    fun onDismissErrorDialog() {
        _dialogError.value = null
    }

    /**
     * Closes the dialog and does nothing more.
     */
    fun onDismissNoActivityFoundDialog() {
        _noActivityFoundDialog.value = null
    }

    /** Called when the user confirms the no-activity-found dialog. */
    fun onConfirmNoActivityFoundDialog() {
        // Opens the metrics panel. With Strava, the list is shown so the user can pick an activity
        // by hand; with FIT, the last FIT activity chosen is marked as found, applied and opened
        // in advanced sync.
        _noActivityFoundDialog.value = null
        onMenuOptionClicked(MenuOption.METRICS_OVERLAY)
        if (_overlaySettings.value.dataSource == ActivityDataSource.STRAVA) {
            showStravaActivities(true)
        } else if (activityViewModel.getLastSelectedFitActivityData() != null) {
            _activityDataSourceState.value = _activityDataSourceState.value.copy(
                state = ActivityDataSourceStateOption.FOUND,
                info = ActivityDataSourceStateInfo(
                    null,
                    null,
                    null,
                    null,
                    gpxFitFileName = _overlaySettings.value.gpxFitFileName(),
                )
            )
            activityViewModel.applyFitActivity()
            showAdvancedSync()
        }
    }

    /**
     * Closes the dialog and keeps the found activity.
     */
    fun onDismissStravaActivityFoundDialog() {
        _stravaActivityFoundDialog.value = null
    }

    /**
     * The advanced sync view opens at once; its highlight comes 200 ms later, from a separate
     * coroutine.
     */
    fun onConfirmStravaActivityFoundDialog() {
        _stravaActivityFoundDialog.value = null
        showDataSource = true
        showStravaActivities(false)
        onMenuOptionClicked(MenuOption.METRICS_OVERLAY)
        viewModelScope.launch {
            delay(200)
            _highLightAdvancedSync.value = true

        }
        showAdvancedSync()
    }

    /**
     * Turns off the highlight raised 200 ms after the found activity was confirmed.
     */
    fun closeHighLightAdvancedSync() {
        _highLightAdvancedSync.value = false
    }

    /**
     * The source is stored and saved first, which also cancels any pending sign-in timer. Then
     * Strava may ask for a sign-in, FIT opens the file dialog, and any other source searches at
     * once.
     */
    fun updateDataSource(source: ActivityDataSource) {
        updateOverlaySettings(source)
        viewModelScope.launch {
            when (source) {
                ActivityDataSource.STRAVA -> handleStravaSignIn()
                ActivityDataSource.FIT -> handleFitFileDialog()
                else -> findActivity(source)
            }
        }
        saveSettings()
    }

    /**
     * Cancelling the timer here keeps a sign-in timer from an earlier attempt from later resetting
     * the source to NONE.
     */
    private fun updateOverlaySettings(value: ActivityDataSource) {
        _overlaySettings.value = _overlaySettings.value.copy(dataSource = value)
        signInTimeoutJob?.cancel()
        signInTimeoutJob = null
        saveSettings()
    }

    /**
     * A signed-in user gets the search at once. Otherwise the state shows LOADING and a 60-second
     * timer is started; if the sign-in has not ended by then, the timer sets the source to NONE.
     * When the sign-in ends, updateOverlaySettings cancels the timer, and the result either keeps
     * Strava and searches or falls back to NONE.
     */
    private suspend fun handleStravaSignIn() {
        val authed = AuthManager.isStravaLoggedIn()
        if (authed) {
            findActivity(dataSource = ActivityDataSource.STRAVA)
        } else {
            _activityDataSourceState.value =
                _activityDataSourceState.value.copy(ActivityDataSourceStateOption.LOADING, null)
            try {
                signInTimeoutJob = viewModelScope.launch {
                    delay(60_000) // 60 seconds
                    updateOverlaySettings(value = ActivityDataSource.NONE)
                    _activityDataSourceState.value =
                        _activityDataSourceState.value.copy(ActivityDataSourceStateOption.NONE, null)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            val result = AuthManager.launchSignInWithStrava()
            if (result) {
                updateOverlaySettings(value = ActivityDataSource.STRAVA)
                findActivity(dataSource = ActivityDataSource.STRAVA)
            } else {
                _activityDataSourceState.value =
                    _activityDataSourceState.value.copy(ActivityDataSourceStateOption.NONE, null)
                updateOverlaySettings(value = ActivityDataSource.NONE)
            }
        }
    }

    /**
     * Pauses playback, saves the current state so a cancel can restore it, shows LOADING and asks
     * for the file dialog.
     */
    private fun handleFitFileDialog() {
        controller.player.pause()
        oldActivityDataSourceState = _activityDataSourceState.value.copy()
        _activityDataSourceState.value =
            _activityDataSourceState.value.copy(ActivityDataSourceStateOption.LOADING, null)
        _isNeedShowFitFileDialog.value = true
    }


    /**
     * Decides whether the search shows its toast and not-found dialog: yes for Strava and for FIT
     * with a file chosen, no for FIT without a file and for NONE.
     */
    private suspend fun findActivity(dataSource: ActivityDataSource) {
        val force = (dataSource == ActivityDataSource.FIT && _overlaySettings.value.gpxFitFilePath.length > 0) ||
                dataSource == ActivityDataSource.STRAVA
        findAssociatedActivity(force)
    }


    /**
     * Keeps the map and video offsets and replaces only the fine adjustment.
     */
    fun updateAdjustActivityOffset(value: Int) {
        updateActivityOffset(
            mapOffset = _overlaySettings.value.activityOffset,
            videoOffset = _overlaySettings.value.videoOffset,
            adjustOffset = value
        )
    }

    /**
     * New offsets from advanced sync reset the fine adjustment to 0.
     */
    private fun updateAdvancedSync(mapOffset: Int, videoOffset: Int) {
        updateActivityOffset(mapOffset, videoOffset, 0)
    }

    /**
     * Stores the offsets, marks each clip's activity as synced by hand, and looks up the
     * activity's sample indexes again with the new total offset. Then it stamps the sync time,
     * updates the offsets shown in the data-source info, and moves the map and route.
     */
    private fun updateActivityOffset(mapOffset: Int, videoOffset: Int, adjustOffset: Int) {
        _overlaySettings.value = _overlaySettings.value.copy(
            activityOffset = mapOffset,
            videoOffset = videoOffset,
            adjustActivityOffset = adjustOffset,
        )

        _videos.value.forEach { it.activityData?.isAdvancedSync = true }


        activityViewModel.findAssociatedIndexes(_overlaySettings.value.totalOffset, shouldUpdate = true)

        _overlaySettings.value =
            _overlaySettings.value.copy(
                syncTimestamp = LocalDateTime.now().toEpochSecond(ZoneOffset.UTC)
            )

        // The info is copied only when it exists, so a state with no info stays without one.
        _activityDataSourceState.value = _activityDataSourceState.value.copy(
            info = _activityDataSourceState.value.info?.copy(
                totalOffset = overlaySettings.value.totalOffset,
                dateOffset = activityViewModel.getDateOffset(_overlaySettings.value.totalOffset),
            )
        )

        viewModelScope.launch {
            val coordinates = activityViewModel.getPosition(_currentVideoTimeStamp.value)
            mapViewModel.updateCoordinatesAsync(coordinates)
            updateMap()
        }


    }

    /**
     * Updates the marker colour together with the setting.
     */
    fun changeRideColor(value: String) {
        _overlaySettings.value = _overlaySettings.value.copy(rideColor = value)
        mapViewModel.updateMarkerColor(newColorHex = value)
        saveSettings()
    }

    /**
     * The route is redrawn in the new colour from the first clip's activity, or left alone when
     * there are no clips.
     */
    fun changePathColor(value: String) {
        _overlaySettings.value = _overlaySettings.value.copy(pathColor = value)
        if (_videos.value.isNotEmpty()) {
            val coordinates = _videos.value.first().activityData?.location ?: emptyList()
            mapViewModel.setRoute(coordinates, Color(value.toColorInt()))
        }
        saveSettings()
    }

    /**
     * Without a file or without a found activity, the source falls back to NONE; with a FIT file
     * already in use, the state saved before the dialog comes back.
     */
    fun cancelChooseGpxFitFile() {

        val isEmpty = _overlaySettings.value.gpxFitFilePath.isEmpty() || !activityViewModel.hasActivities()
        if (isEmpty) {
            updateOverlaySettings(value = ActivityDataSource.NONE)
        } else if (_overlaySettings.value.gpxFitFilePath.length > 0 && _overlaySettings.value.dataSource == ActivityDataSource.FIT) {
            _activityDataSourceState.value = oldActivityDataSourceState
        }
    }

    /**
     * An empty path changes nothing. Otherwise FIT becomes the source and the file's folder is
     * stored in the cache before the search runs with its toast.
     */
    fun chooseGpxFitFile(filePath: String) {
        if (filePath.isEmpty()) return

        _overlaySettings.value = _overlaySettings.value.copy(gpxFitFilePath = filePath)
        if (_overlaySettings.value.dataSource != ActivityDataSource.FIT) {
            _overlaySettings.value = _overlaySettings.value.copy(dataSource = ActivityDataSource.FIT)
        }


        val dir = File(filePath)
        val parent = dir.parent
        DataBaseManager.saveToCache(
            DataBaseManager.FIT_DIRECTORY,
            parent,
            String.serializer()
        )

        viewModelScope.launch {
            findAssociatedActivity(true)
        }
    }

    /**
     * Shows or hides the tramline and writes the settings.
     */
    fun showTramlineToggle() {
        _tramlineSettings.value = _tramlineSettings.value.copy(
            showTramline = !_tramlineSettings.value.showTramline
        )
        saveSettings()
    }

    /**
     * Shows or hides the tramline labels and writes the settings.
     */
    fun showTramlineLabelsToggle() {
        _tramlineSettings.value = _tramlineSettings.value.copy(
            showTramlineLabels = !_tramlineSettings.value.showTramlineLabels
        )
        saveSettings()
    }

    /**
     * Stores the camera model for the tramline and writes the settings.
     */
    fun updateCameraModel(model: ECameraModel) {
        _tramlineSettings.value = _tramlineSettings.value.copy(
            cameraModel = model
        )

        saveSettings()
    }

    /**
     * Stores the tramline width and writes the settings.
     */
    fun updateTramlineWidth(width: TramlineWidth) {
        _tramlineSettings.value = _tramlineSettings.value.copy(
            tramlineWidth = width
        )

        saveSettings()
    }

    /**
     * The change is made on a copy so the instance the flow already holds is left as it was; a
     * StateFlow does not emit a value equal to its current one. The width is taken in the current
     * unit system.
     */
    fun updateHandlebarWidth(width: Double) {
        val unitSystem = SettingsManager.unitSystem.value
        val newSettings = _tramlineSettings.value.copy()
        newSettings.updateHandlebarWidth(width, unitSystem)
        _tramlineSettings.value = newSettings

        saveSettings()
    }

    /**
     * Works as updateHandlebarWidth does, for the camera height.
     */
    fun updateCameraHeight(height: Double) {
        val unitSystem = SettingsManager.unitSystem.value
        val newSettings = _tramlineSettings.value.copy()
        newSettings.updateCameraHeight(height, unitSystem)
        _tramlineSettings.value = newSettings

        saveSettings()
    }

    /**
     * Works as updateHandlebarWidth does, for the centre offset.
     */
    fun updateCenterOffset(offset: Double) {
        val unitSystem = SettingsManager.unitSystem.value
        val newSettings = _tramlineSettings.value.copy()
        newSettings.updateCenterOffset(offset, unitSystem)
        _tramlineSettings.value = newSettings

        saveSettings()
    }

    /**
     * Shows the error toast with the given text until closeToast clears it.
     */
    fun showToast(res: StringResource) {
        _toastError.value = res
    }

    /**
     * The VLC view is hidden and its last frame shown in its place, then playback is paused and
     * the player's clicks and keys are turned off while the sync view is open. An activity with no
     * Strava id is passed as 0, and the view starts at the map offset plus the fine adjustment,
     * for example 12 + 3 = 15.
     */
    fun showAdvancedSync() {
        val controller = controller
        if (controller is VlcComponentPlayerController) controller.hide { image -> _playerImage.value = image }

        // Without a video, nothing more happens and advancedSync stays false.
        val video = video ?: return
        controller.player.pause()

        controller.enableDoubleClick = false
        controller.enableKeyboardClick = false
        controller.removeKeyListener()

        advancedSyncViewModel = AdvancedSyncViewModel(
            videos = videos.value,
            video = video,
            activityId = activityViewModel.activity?.stravaActivityId ?: 0L,
            startRideColor = _overlaySettings.value.rideColor,
            endRideColor = _overlaySettings.value.pathColor,
            isRotated = controller.player.state.value.isRotate,
        )
        advancedSyncViewModel?.load(
            activityOffset = _overlaySettings.value.activityOffset + _overlaySettings.value.adjustActivityOffset,
            videoOffset = _overlaySettings.value.videoOffset,
        )

        _advancedSync.value = true
    }

    /**
     * Null offsets mean the view was closed without applying; offsets equal to the stored ones
     * cause no new sync either.
     */
    fun closeAdvancedSync(mapOffset: Int?, videoOffset: Int?) {
        val controller = controller
        if (controller is VlcComponentPlayerController) {
            _playerImage.value = null
            controller.show()
        }

        _advancedSync.value = false
        advancedSyncViewModel = null

        if (mapOffset != null && videoOffset != null) {
            val mapOffsetOld = _overlaySettings.value.activityOffset
            val videoOffsetOld = _overlaySettings.value.videoOffset
            if (mapOffsetOld != mapOffset || videoOffsetOld != videoOffset) {
                updateAdvancedSync(mapOffset, videoOffset)
            }
        }

        //Re-check if user edit in advanced sync
        if (!_tramlineSettings.value.isGPSAvailable) {
            _tramlineSettings.value = _tramlineSettings.value.copy(
                hasActivities = activityViewModel.hasActivities()
            )
        }
        // Dashboards and the focus graph are checked again for the possibly changed activity.
        checkAvailableMetrics()

        // Re-enable player input after a short delay
        viewModelScope.launch {
            // Player input stays disabled for at least 100 ms after the sync view closes. The
            // flags are set from viewModelScope, on the Main dispatcher.
            delay(100)
            this@CreateVideoViewModel.controller.enableDoubleClick = true
            this@CreateVideoViewModel.controller.enableKeyboardClick = true
            this@CreateVideoViewModel.controller.resumeKeyListener()
        }
    }

    /**
     * With an activity found, a dashboard with no data in it is dropped, except SPEED, which
     * always stays, and a focus graph with no data falls back to SPEED. Without an activity the
     * list is kept as it is. The epoch second is refreshed in both cases.
     */
    private fun checkAvailableMetrics() {
        val newMetricsDashboard = _overlaySettings.value.metricsDashboard.toMutableList()
        var focusGraph = _overlaySettings.value.focusGraph

        if (activityViewModel.hasActivities()) {
            val iterator = newMetricsDashboard.iterator()
            while (iterator.hasNext()) {
                val type = iterator.next()
                if (!activityViewModel.hasMetricDashboardData(type) && type != MetricsDashboard.SPEED) {
                    iterator.remove()
                }
            }

            if (!activityViewModel.hasMetricDashboardData(focusGraph)) {
                focusGraph = MetricsDashboard.SPEED
            }
        }

        _overlaySettings.value = _overlaySettings.value.copy(
            metricsDashboard = newMetricsDashboard,
            focusGraph = focusGraph,
            epochSecond = LocalDateTime.now().toEpochSecond(ZoneOffset.UTC),
        )
    }

    /**
     * One clip is loaded into the player before the activity search; two or more are searched
     * first and merged afterwards.
     */
    suspend fun findActivesAndMergeVideos() {
        val merge = _videos.value.size == 1
        if (merge) checkNeedMerge()
        findAssociatedActivity(true)
        if (!merge) checkNeedMerge()
    }

    /**
     * An empty timeline only sets NONE. Otherwise the manual Strava choice is applied, the toast
     * and LOADING (or NONE) are shown, and the activity view model searches. A found offset
     * replaces the local offset and resets the advanced-sync one. A missing connection ends in
     * NOT_FOUND; a rejected token shows its dialog and goes on. The state, metrics and map then
     * follow what was found.
     */
    internal suspend fun findAssociatedActivity(needShowToast: Boolean) {
        if (videos.value.isEmpty()) {
            _activityDataSourceState.value = _activityDataSourceState.value.copy(ActivityDataSourceStateOption.NONE, null)
            return
        }
        if (_manuallySelectedStravaActivity.value != null && _overlaySettings.value.dataSource == ActivityDataSource.STRAVA) {
            _videos.value.forEach { it.activityData = _manuallySelectedStravaActivity.value }
        }
        if (needShowToast) {
            _toastLoading.value  = Res.string.finding_associated_activity
        }
        if (_overlaySettings.value.dataSource == ActivityDataSource.NONE) {
            _activityDataSourceState.value = _activityDataSourceState.value.copy(ActivityDataSourceStateOption.NONE, null)
        } else {
            _activityDataSourceState.value = _activityDataSourceState.value.copy(ActivityDataSourceStateOption.LOADING, null)
        }

        // find active
        try {
            val resultOffset = activityViewModel.findAssociatedActivity(_videos.value, _overlaySettings.value.totalOffset, _overlaySettings.value.dataSource, _overlaySettings.value.gpxFitFilePath)
            val savedOffsets = DataBaseManager.loadFromCache("advanced_sync.json", MapSerializer(Long.serializer(), AdvancedSyncViewModel.AdvancedCachedOffset.serializer())) ?: hashMapOf<Long, AdvancedSyncViewModel.AdvancedCachedOffset>()
            val stravaActivityId = activityViewModel.activity?.stravaActivityId ?: 0L
            val savedOffset = savedOffsets[stravaActivityId]
            // An offset of 0 leaves the stored offsets untouched.
            if (resultOffset != 0) {
                // the found offset replaces the two other offsets, which are reset to 0
                _overlaySettings.value = _overlaySettings.value.copy(localOffset = resultOffset, advanceSyncOffset = 0)
            }
        } catch (e: NoInternetConnection) {
            if (needShowToast) {
                _toastLoading.value = null
            }
            _dialogError.value = DialogError(text = Res.string.no_internet_connection, subTitle = Res.string.no_internet_connection_strava)
            _activityDataSourceState.value = _activityDataSourceState.value.copy(ActivityDataSourceStateOption.NOT_FOUND, ActivityDataSourceStateInfo(null, null, null, null, gpxFitFileName = _overlaySettings.value.gpxFitFileName()))
            // Without a connection, the rest of the method, with its metrics and map update, is
            // skipped.
            return
        } catch (e: InvalidStravaToken) {
            if (needShowToast) {
                _toastLoading.value = null
            }
            _stravaSessionExpiredDialog.value = true
        } catch (e: Exception ) {
            e.printStackTrace()
        }

        // save has activities
        val hasActivities = activityViewModel.hasActivities()
        _tramlineSettings.value = _tramlineSettings.value.copy(hasActivities = hasActivities)
        // The not-found dialog and the NOT_FOUND state come only from searches that show a toast;
        // a quiet search that finds nothing leaves the state as LOADING.
        if (!hasActivities && _overlaySettings.value.dataSource != ActivityDataSource.NONE && needShowToast) {
            _noActivityFoundDialog.value = if (_overlaySettings.value.dataSource == ActivityDataSource.STRAVA) Res.string.no_strava_activity_alert else Res.string.no_fit_activity_alert
            _activityDataSourceState.value = _activityDataSourceState.value.copy(ActivityDataSourceStateOption.NOT_FOUND, ActivityDataSourceStateInfo(null, null, null, null, gpxFitFileName =  _overlaySettings.value.gpxFitFileName()))
        }
        else if (hasActivities && _overlaySettings.value.dataSource == ActivityDataSource.STRAVA) {
            val activity = activityViewModel.activity
            _activityDataSourceState.value = _activityDataSourceState.value.copy(
                ActivityDataSourceStateOption.FOUND,
                ActivityDataSourceStateInfo(
                    activity?.summary?.name,
                    activity?.summary?.city,
                    activity?.summary?.dateFormatted,
                    activity?.isManualSelected,
                    _overlaySettings.value.totalOffset,
                    activityViewModel.getDateOffset(_overlaySettings.value.totalOffset),
                    null
                )
            )

            // show strava activity
            if (_videos.value.size == 1) {
                // A copy is shown so the dialog keeps its own values.
                _stravaActivityFoundDialog.value = activity?.copy()
            }
        } else if (hasActivities && _overlaySettings.value.dataSource == ActivityDataSource.FIT) {
            _activityDataSourceState.value = _activityDataSourceState.value.copy(
                ActivityDataSourceStateOption.FOUND,
                ActivityDataSourceStateInfo(null, null, null, null, gpxFitFileName =  _overlaySettings.value.gpxFitFileName())
            )
        }

        checkAvailableMetrics()
        // The map is moved to the current second only while the map overlay is on; the route is
        // set either way.
        if (_overlaySettings.value.showMap) {
            val location = activityViewModel.getPosition(_currentVideoTimeStamp.value)
            mapViewModel.updateCoordinatesAsync(location)
        }

        updateMap()
        preDownloadMap()
    }

    /**
     * The activity view model and the map both take the route of the first clip's activity, or an
     * empty one.
     */
    private fun updateMap() {
        mapViewModel.updateZoomLevel(_overlaySettings.value.mapZoom)
        activityViewModel.setRoute(_videos.value.firstOrNull()?.activityData?.location ?: listOf())
        mapViewModel.setRoute(_videos.value.firstOrNull()?.activityData?.location ?: listOf(), Color(_overlaySettings.value.pathColor.toColorInt()))
    }

    /**
     * Writes all three settings each time, whichever one changed.
     */
    fun saveSettings() {
        DataBaseManager.saveToCache(DataBaseManager.VIDEO_SETTINGS, exportSettings, VideoExportSettings.serializer())
        DataBaseManager.saveToCache(DataBaseManager.TRAMLINE_SETTINGS, _tramlineSettings.value, VideoTramlineSettings.serializer())
        DataBaseManager.saveToCache(DataBaseManager.OVERLAY_SETTINGS, _overlaySettings.value, VideoOverlaySettings.serializer())
    }

    /**
     * Only a finished export has a result video; the progress screen is closed before the player
     * opens on a copy of it.
     */
    fun watchResultVideo() {
        ffMpegVideoExporter.value.resultVideo?.copy()?.let {
            router.backChild()
            openVideo(it)
        }
    }

    /**
     * The waiting clip is appended after the existing ones; the search and the merge then run as
     * for any new clip.
     */
    fun onAddVideoToVideos() {
        _showAskAddVideoAlert.value = null
        viewModelScope.launch {
            waitingEditVideo?.let {
                _videos.value = _videos.value + it
                findActivesAndMergeVideos()
            }
        }
    }

    /**
     * Milliseconds become whole seconds, so 12 999 gives 12. The map moves only when the second
     * changes, not on every position update.
     */
    internal fun updateCurrentSecond(timestamp: Long) {
        val currentSecond = (timestamp / 1000).toInt()
        if (currentVideoTimeStamp.value != currentSecond) {
            _currentVideoTimeStamp.value = currentSecond
            println("currentVideoTimeStamp: $currentSecond")
            mapViewModel.updateCoordinates(
                activityViewModel.getPosition(currentSecond)
            )
        }
    }

    /**
     * The timeline becomes just the waiting clip; the search with its toast runs before the player
     * is reloaded.
     */
    fun onReplaceVideo() {
        _showAskAddVideoAlert.value = null
        viewModelScope.launch {
            waitingEditVideo?.also { video -> // video waiting for the replace confirmation
                _videos.value = listOf(video)

                findAssociatedActivity(needShowToast = true)
                checkNeedMerge()
            }
        }
    }

    fun onCancelAddVideo() {
        _showAskAddVideoAlert.value = null
    }

    /**
     * Any trimming in progress is cancelled. A clip already on the timeline (same file path) is
     * ignored. With other clips present, the add-or-replace question comes after 500 ms; on an
     * empty timeline the clip is added, with a 500 ms pause when VLC is used, then searched and
     * loaded.
     */
    fun startEditVideo(video: Video, startInTrimming: Boolean = false) {
        if (controller.player.trimmingState.value.isTrimmingVideo) {
            cancelTrimmingVideo()
        }
        val isVideoAlreadyAdded = _videos.value.any { it.filePath == video.filePath }
        if (!isVideoAlreadyAdded) {
            viewModelScope.launch {
                if (_videos.value.isNotEmpty()) {
                    // Short pause before asking to replace the current video
                    delay(500)
                    waitingEditVideo = video
                    _showAskAddVideoAlert.value = ConfirmDialog(
                        titleKey = Res.string.edit_video_replace_title,
                        messageKey = Res.string.edit_video_replace_message
                    )
                } else {

                    _videos.value = listOf(video)

                    if (Constants.USE_VLC) {
                        // Short pause before merging when VLC is used
                        delay(500)
                    }
                    findActivesAndMergeVideos()
                }
            }
        }
    }

    /** Clips handed over from the footage join the timeline, as chosen files do, and are merged. */
    suspend fun addVideosToTimeline(videos: List<Video>) {
        // The clips are appended to the end of the timeline.
        _videos.value += videos
        findActivesAndMergeVideos()
    }

    /**
     * The VLC view is hidden while the player screen is open. The screen's view model is built
     * only from VideoScreenParams, and on close the VLC view comes back and the player view model
     * is destroyed. Any other data type throws.
     */
    private fun openVideo(video: Video) {
        (controller as? VlcComponentPlayerController)?.hide()
        val videoScreen = Component(
            "Video",
            { _, data ->
                when (val args = data.rawData) {
                    is VideoPlayerViewModel.VideoScreenParams -> {
                        VideoPlayerViewModel(
                            router = args.router,
                            video = args.video,
                            videos = args.videos,
                            footageType = FootageType.SAVED_VIDEOS,
                        )
                    }

                    else -> {
                        throw IllegalArgumentException("Argument type incorrect")
                    }
                }
            }, { data ->
                (controller as? VlcComponentPlayerController)?.show()
                when (val rawData = data.rawData) {
                    is VideoPlayerViewModel -> {
                        rawData.onDestroy()
                    }

                    else -> {
                        throw IllegalArgumentException("Argument type incorrect")
                    }
                }
            },
        ) { viewModel ->
            VideoPlayerScreen(viewModel.get())
        }
        router.addChild(
            videoScreen,
            VideoPlayerViewModel.VideoScreenParams(
                router = router,
                video = video,
                videos = listOf(video),
            )
        )
    }

    private fun preDownloadMap() {
    }

    /**
     * Leaves the editor before the codec installer runs.
     */
    fun onConfirmDownloadCodec() {
        _isVideoUnsupported.value = false
        onBackClicked()
        HEVC.runInstallHEVCScript(300)
    }

    /**
     * Leaves the editor without the codec.
     */
    fun onCancelDownloadCodec() {
        _isVideoUnsupported.value = false
        onBackClicked()
    }

    /**
     * Signs out first so the new sign-in starts from an empty session.
     */
    fun onConfirmStravaReAuth() {
        _stravaSessionExpiredDialog.value = false
        viewModelScope.launch {
            AuthManager.logoutStrava()
            handleStravaSignIn()
        }
    }

    /**
     * Signs out and drops Strava as the data source.
     */
    fun onCancelStravaReAuth() {
        _stravaSessionExpiredDialog.value = false
        viewModelScope.launch {
            AuthManager.logoutStrava(false)
            updateOverlaySettings(ActivityDataSource.NONE)
        }
    }

    /**
     * YouTube needs a signed-in account and, when there is none, signs in on an IO coroutine
     * before going on; a failed sign-in stops there. UP_RIDE goes straight on; other options do
     * nothing.
     */
    fun shareResultVideo(option: ShareOption) {
        if (option == ShareOption.YOUTUBE) {
            if (AuthManager.isYoutubeLoggedIn()) {
                continueShareVideo(option)
            } else {
                CoroutineScope(Dispatchers.IO).launch {
                    val isSuccessfulSignIn = AuthManager.launchSignInWithYouTube()
                    if (isSuccessfulSignIn) {
                        continueShareVideo(option)
                    }
                }
            }
        } else if (option == ShareOption.UP_RIDE) {
            continueShareVideo(option)
        }
    }

    /**
     * Only a finished export can be shared; the app router's top screen is closed before the share
     * screen opens with a copy of the result.
     */
    private fun continueShareVideo(option: ShareOption) {
        ffMpegVideoExporter.value.resultVideo?.copy()?.let {
            mainRouter.backChild()
            shareVideo(it, option)
        }
    }

    /**
     * Player clicks and keys stay off until sharedScreenClosed turns them back on.
     */
    private fun shareVideo(video: Video, option: ShareOption) {
        controller.enableDoubleClick = false
        controller.enableKeyboardClick = false
        mainRouter.addChild(
            Screens.shareVideoScreen,
            ShareVideoViewModel.ShareVideoScreenParams(mainRouter, video, option, this)
        )
    }

    /**
     * The share screen has closed, so the player takes clicks and keys again.
     */
    override fun sharedScreenClosed() {
        controller.enableDoubleClick = true
        controller.enableKeyboardClick = true
    }

    /**
     * The editor's menu; the order of these entries is the order the menu shows.
     */
    enum class MenuOption {
        IMPORT,
        METRICS_OVERLAY,
        TRAMLINE_OVERLAY,
        EXPORT_SETTINGS,
        EXPORT_VIDEO;

        /**
         * The label and icon of each option.
         */
        val resource: Pair<StringResource, DrawableResource>
            get() = when (this) {
                IMPORT -> Pair(Res.string.import_video, Res.drawable.ic_import_video)
                METRICS_OVERLAY -> Pair(Res.string.metrics_overlay, Res.drawable.ic_metrics_overlay)
                TRAMLINE_OVERLAY -> Pair(Res.string.tramline_overlay, Res.drawable.ic_tramline_overlay)
                EXPORT_SETTINGS -> Pair(Res.string.export_settings, Res.drawable.ic_export_settings)
                EXPORT_VIDEO -> Pair(Res.string.export_video, Res.drawable.ic_export_video)
            }
    }
}
