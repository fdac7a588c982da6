/*
 * Keeps the app's user preferences in one serializable Settings record, persisted to a JSON cache
 * file, and mirrors most of its fields into read-only StateFlows that UI code can observe. On
 * first access the init block loads the record from cache. When nothing comes back, it derives the
 * unit system from the operating system and the export folder from the movies folder, then seeds
 * the persisted flows from the record. Most setters write the new value into both the record and
 * its flow, then save the whole record, so the file follows the last change. Date and time
 * formatters, language, askToDelete and auto playback live only in the record and have no flow.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.models.settings.MapStyle
import com.callelia.desktop.models.settings.UnitsSystem
import com.callelia.desktop.models.settings.VideoPreviewQuality
import com.callelia.desktop.ui.screens.footage.FootageMediaType
import com.callelia.desktop.ui.screens.footage.FootageViewMode
import com.callelia.desktop.ui.screens.footage.HelperMetric
import com.callelia.desktop.ui.screens.footage.MAX_GRID_SIZE
import com.callelia.desktop.ui.screens.footage.MIN_GRID_SIZE
import com.callelia.desktop.ui.screens.footage.SegmentColorScheme
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.extensions.isWindows
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

object SettingsManager {

    private val _unitSystem = MutableStateFlow(UnitsSystem.METRIC)
    val unitSystem: StateFlow<UnitsSystem> = _unitSystem

    /**
     * Neither stored in the record nor loaded from it; stays null until didStravaSignIn or
     * didStravaSignOut sets true or false, so observers can tell no event yet from a sign-out.
     */
    private val _stravaSessionUpdate = MutableStateFlow<Boolean?>(null)
    val stravaSessionUpdate: StateFlow<Boolean?> = _stravaSessionUpdate

    // export location
    private val _exportFolder = MutableStateFlow<String>("")
    val exportFolder: StateFlow<String> = _exportFolder

    private val _isDevMode = MutableStateFlow<Boolean>(false)
    val isDevMode: StateFlow<Boolean> = _isDevMode

    private val _footageViewMode = MutableStateFlow(FootageViewMode.THUMBNAIL_DETAILS)
    val footageViewMode: StateFlow<FootageViewMode> = _footageViewMode

    private val _footageMediaType = MutableStateFlow(FootageMediaType.VIDEO)
    val footageMediaType: StateFlow<FootageMediaType> = _footageMediaType

    /**
     * The initial 3 is replaced in init by the stored size, clamped to
     * MIN_GRID_SIZE..MAX_GRID_SIZE.
     */
    private val _footageGridSize = MutableStateFlow(3)
    val footageGridSize: StateFlow<Int> = _footageGridSize

    private val _stravaCalendarMapStyle = MutableStateFlow(MapStyle.OUTDOORS)
    val stravaCalendarMapStyle: StateFlow<MapStyle> = _stravaCalendarMapStyle

    private val _stravaCalendarSegmentScheme = MutableStateFlow(SegmentColorScheme.BLACK_GRAY)
    val stravaCalendarSegmentScheme: StateFlow<SegmentColorScheme> = _stravaCalendarSegmentScheme

    private val _stravaCalendarHelperMetricEnabled = MutableStateFlow(false)
    val stravaCalendarHelperMetricEnabled: StateFlow<Boolean> = _stravaCalendarHelperMetricEnabled

    private val _stravaCalendarHelperMetric = MutableStateFlow<HelperMetric?>(null)
    val stravaCalendarHelperMetric: StateFlow<HelperMetric?> = _stravaCalendarHelperMetric

    // Feature flags the user has already seen / acknowledged.
    private val _seenFeatureFlags = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val seenFeatureFlags: StateFlow<Map<String, Boolean>> = _seenFeatureFlags

    // Library video-preview quality. Global and persisted.
    private val _videoPreviewQuality = MutableStateFlow(VideoPreviewQuality.FULL)
    val videoPreviewQuality: StateFlow<VideoPreviewQuality> = _videoPreviewQuality

    /**
     * Returns false both for a key that is absent and for a key stored as false.
     */
    fun isFeatureSeen(key: String): Boolean = _seenFeatureFlags.value[key] == true

    /**
     * Checks and updates the record's map, then publishes the same new map to the flow. A key
     * already true returns early, so repeated calls do not rewrite the cache file. A copy is built
     * because the record holds a read-only Map, which also leaves the previously emitted map
     * untouched.
     */
    fun markFeatureSeen(key: String) {
        if (settings.seenFeatureFlags[key] == true) return
        val updated = settings.seenFeatureFlags.toMutableMap().apply { this[key] = true }
        settings.seenFeatureFlags = updated
        _seenFeatureFlags.value = updated
        saveSettings()
    }

    /**
     * Keys passed to isFeatureSeen and markFeatureSeen.
     */
    object FeatureFlagKeys {
        const val STRAVA_CALENDAR = "strava_calendar"
        const val VIDEO_QUALITY_OPTOUT = "video_quality_prompt_optout"
    }

    val supportedLanguages = listOf(
        "English"
    )

    /**
     * kotlinx.serialization fills a missing field from its default, so older JSON without the
     * later fields still decodes. The first five fields have no default and must appear in the
     * stored JSON.
     */
    @Serializable
    data class Settings(
        var unitSystem: UnitsSystem,
        var isDevMode: Boolean,
        var exportLocation: String,
        var askToDelete: Boolean,
        var language: String,
        var dateFormatter: String? = null,
        var timeFormatter: String? = null,
        var autoPlayBack: Boolean? = null,
        var footageMediaType: FootageMediaType = FootageMediaType.VIDEO,
        var footageViewMode: FootageViewMode = FootageViewMode.THUMBNAIL_DETAILS,
        var footageGridSize: Int = 3,
        var stravaCalendarMapStyle: MapStyle = MapStyle.OUTDOORS,
        var stravaCalendarSegmentScheme: SegmentColorScheme = SegmentColorScheme.BLACK_GRAY,
        var stravaCalendarHelperMetricEnabled: Boolean = false,
        var stravaCalendarHelperMetric: HelperMetric? = null,
        var seenFeatureFlags: Map<String, Boolean> = emptyMap(),
        var videoPreviewQuality: VideoPreviewQuality = VideoPreviewQuality.FULL,
    )

    /**
     * Default record, used until init replaces it with the cached one or fills in the OS-derived
     * unit system and export folder.
     */
    var settings = Settings (
        unitSystem = UnitsSystem.METRIC,
        isDevMode = false,
        exportLocation = "",
        askToDelete = true,
        language = "English",
    )

    val availableDateFormats = listOf(
        "dd/MM/yyyy", "MM/dd/yyyy", "yyyy-MM-dd", "dd MMM yyyy"
    )

    val availableTimeFormats: Array<String> =
        arrayOf("h:mm a", "h:mm", "HH:mm")

    /**
     * Runs once, on first access to the object. A loaded record wins, and the OS queries run only
     * when the cache returns null. Derived values are not saved here and reach the file with the
     * next save.
     */
    init {
        val settingsLoaded = DataBaseManager.loadFromCache<Settings>("general_settings_v4.json", Settings.serializer())
        if (settingsLoaded != null) {
            settings = settingsLoaded
        } else {
            getMeasurementSystem()
            getExportLocation()
        }
        _unitSystem.value = settings.unitSystem
        _exportFolder.value = settings.exportLocation
        _isDevMode.value = settings.isDevMode
        _footageMediaType.value = settings.footageMediaType
        _footageViewMode.value = settings.footageViewMode
        // Clamped so an out-of-range value in the stored file cannot reach the UI. The record
        // keeps the raw value until updateFootageGridSize saves a clamped one.
        _footageGridSize.value = settings.footageGridSize.coerceIn(MIN_GRID_SIZE, MAX_GRID_SIZE)
        _stravaCalendarMapStyle.value = settings.stravaCalendarMapStyle
        _stravaCalendarSegmentScheme.value = settings.stravaCalendarSegmentScheme
        _stravaCalendarHelperMetricEnabled.value = settings.stravaCalendarHelperMetricEnabled
        _stravaCalendarHelperMetric.value = settings.stravaCalendarHelperMetric
        _seenFeatureFlags.value = settings.seenFeatureFlags
        _videoPreviewQuality.value = settings.videoPreviewQuality
    }

    private fun getExportLocation() {
        settings.exportLocation = FileUtils.getMoviesFolder()
    }

    /**
     * Windows is detected explicitly, and every other platform goes through the macOS query.
     */
    private fun getMeasurementSystem() {
        val unitSystem =
            if (isWindows()) getWindowsMeasurementSystem()
            else getMacMeasurementSystem()

        settings.unitSystem = unitSystem
    }

    /**
     * Null means no format was ever chosen; the fallback equals the first entry of
     * availableDateFormats.
     */
    fun getDateFormatter(): String {
        return settings.dateFormatter ?: "dd/MM/yyyy"
    }

    /**
     * Null falls back to the first entry of availableTimeFormats.
     */
    fun getTimeFormatter(): String {
        return settings.timeFormatter ?: "h:mm a"
    }

    fun updateDateFormatter(value: String){
        settings.dateFormatter = value
        saveSettings()
    }

    fun updateTimeFormatter(value: String){
        settings.timeFormatter = value
        saveSettings()
    }

    /**
     * Stored only in the record, so no flow announces the change.
     */
    fun updateLanguage(value: String){
        settings.language = value
        saveSettings()
    }

    fun updateExportFolder(path: String){
        settings.exportLocation = path
        _exportFolder.value = path
        saveSettings()
    }

    /**
     * Adopts [resolvedPath] as the export location when it is unset or still the
     * default ([FileUtils.getMoviesFolder]). A user-chosen export folder is kept.
     */
    fun adoptResolvedExportDirectory(resolvedPath: String) {
        val current = settings.exportLocation
        val defaultPrimary = FileUtils.getMoviesFolder()
        // Proceeds only when the current location is blank or equals the movies folder. A folder
        // set through updateExportFolder to any other path returns here and is kept.
        if (!current.isBlank() && current != defaultPrimary) return
        // Skips the flow update and the save when the path is already in place.
        if (current == resolvedPath) return
        settings.exportLocation = resolvedPath
        _exportFolder.value = resolvedPath
        saveSettings()
    }

    fun updateAskToDelete(value: Boolean){
        settings.askToDelete = value
        saveSettings()
    }

    /**
     * Reads the resource anew on each call. A missing resource or a load failure prints the stack
     * trace and yields null, and a missing key also yields null, so callers supply their own
     * fallback.
     */
    private fun loadVersionProperty(key: String): String? =
        try {
            val props = Properties()
            props.load(javaClass.getResourceAsStream("/version.properties"))
            props.getProperty(key)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }

    fun getVersion(): String = loadVersionProperty("version") ?: "No version"

    /**
     * Full per-build version. Falls back to the plain [getVersion] if the
     * property is absent.
     */
    fun getVersionFull(): String = loadVersionProperty("versionFull") ?: getVersion()

    fun toggleDevMode(){
        settings.isDevMode = !settings.isDevMode
        _isDevMode.value = settings.isDevMode
        saveSettings()
    }

    fun changeUnitSystem(unit: UnitsSystem) {
        _unitSystem.value = unit
        settings.unitSystem = unit
        saveSettings()
    }

    fun didStravaSignIn() {
        _stravaSessionUpdate.value = true
    }

    fun didStravaSignOut() {
        _stravaSessionUpdate.value = false
    }

    fun toggleAutoPlayBack() {
        // Null counts as off, so the first toggle stores true.
        settings.autoPlayBack = !(settings.autoPlayBack ?: false)
        saveSettings()
    }
    fun updateFootageViewMode(value: FootageViewMode) {
        _footageViewMode.value = value
        settings.footageViewMode = value
        saveSettings()
    }

    fun updateFootageMediaType(value: FootageMediaType) {
        _footageMediaType.value = value
        settings.footageMediaType = value
        saveSettings()
    }

    /**
     * Clamped before both the flow and the record are set; a value below MIN_GRID_SIZE is stored
     * as MIN_GRID_SIZE, and one above MAX_GRID_SIZE as MAX_GRID_SIZE.
     */
    fun updateFootageGridSize(value: Int) {
        val clamped = value.coerceIn(MIN_GRID_SIZE, MAX_GRID_SIZE)
        _footageGridSize.value = clamped
        settings.footageGridSize = clamped
        saveSettings()
    }

    fun updateStravaCalendarMapStyle(value: MapStyle) {
        _stravaCalendarMapStyle.value = value
        settings.stravaCalendarMapStyle = value
        saveSettings()
    }

    fun updateStravaCalendarSegmentScheme(value: SegmentColorScheme) {
        _stravaCalendarSegmentScheme.value = value
        settings.stravaCalendarSegmentScheme = value
        saveSettings()
    }

    fun updateStravaCalendarHelperMetricEnabled(value: Boolean) {
        _stravaCalendarHelperMetricEnabled.value = value
        settings.stravaCalendarHelperMetricEnabled = value
        saveSettings()
    }

    fun updateStravaCalendarHelperMetric(value: HelperMetric?) {
        _stravaCalendarHelperMetric.value = value
        settings.stravaCalendarHelperMetric = value
        saveSettings()
    }

    fun updateVideoPreviewQuality(value: VideoPreviewQuality) {
        // An equal value returns early, so it causes no flow emission, no save and no analytics
        // update.
        if (settings.videoPreviewQuality == value) return
        _videoPreviewQuality.value = value
        settings.videoPreviewQuality = value
        saveSettings()
        // The analytics profile is updated only after the new value is saved.
        AnalyticsProfile.setProfile("previewQuality", value.title);

    }

    /**
     * Writes the full record each time, under the same file name init loads from.
     */
    private fun saveSettings() {
        DataBaseManager.saveToCache("general_settings_v4.json", settings, Settings.serializer())
    }

    /**
     * Reads the global AppleMeasurementUnits default and compares the first output line without
     * regard to case. Centimeters maps to METRIC and Inches to IMPERIAL. Anything else, including
     * error text merged in by redirectErrorStream when the key is unset, falls back to METRIC, as
     * does any exception.
     */
    private fun getMacMeasurementSystem(): UnitsSystem =
        try {
            val process = ProcessBuilder("defaults", "read", "-g", "AppleMeasurementUnits")
                .redirectErrorStream(true)
                .start()

            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                when (reader.readLine()?.lowercase()) {
                    "centimeters" -> UnitsSystem.METRIC
                    "inches" -> UnitsSystem.IMPERIAL
                    else -> UnitsSystem.METRIC
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            UnitsSystem.METRIC
        }

    /**
     * Reads the whole output and searches it for the marker, so extra lines merged from stderr do
     * not hide it. No marker, or any exception, gives METRIC.
     */
    private fun getWindowsMeasurementSystem(): UnitsSystem =
        try {
            // The number format holds no measurement system: the user's regional setting
            // (iMeasure, 0 metric and 1 U.S.) is printed as the marker read below.
            val process = ProcessBuilder(
                "powershell", "-Command",
                "'MeasurementSystem=' + (Get-ItemProperty 'HKCU:\\Control Panel\\International').iMeasure"
            ).redirectErrorStream(true).start()

            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                val result = reader.readText()

                when {
                    result.contains("MeasurementSystem=0") -> UnitsSystem.METRIC
                    result.contains("MeasurementSystem=1") -> UnitsSystem.IMPERIAL
                    else -> UnitsSystem.METRIC
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            UnitsSystem.METRIC
        }
}
