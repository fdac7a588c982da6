/*
 * Holds the desktop app's user settings in one process-wide object. On first access it loads a
 * serializable Settings record from the "general_settings_v4.json" cache; when none is stored, it
 * fills the record with the OS unit system and the movies folder. Each update method changes the
 * record and then writes the whole record back through saveSettings. Unit system, export folder
 * and dev mode are also mirrored into StateFlows for observers, so updates to those three must set
 * both the record and the flow. Strava sign-in state lives only in a flow and is never saved.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.models.settings.UnitsSystem
import com.callelia.desktop.utils.FileUtils
import com.callelia.desktop.utils.extensions.isWindows
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

object SettingsManager {

    const val SAVE_ADVANCED_SYNC_CACHE = false

    /**
     * Stored form of the saved preferences. The formatter fields default to null, so a stored file
     * without them still decodes, and null means the fallback in dateFormatter or timeFormatter
     * applies.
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
    )

    private val _unitSystem = MutableStateFlow(UnitsSystem.METRIC)
    val unitSystem: StateFlow<UnitsSystem> = _unitSystem

    /**
     * Stays null until a Strava sign-in or sign-out happens in this run, so collectors can tell
     * "no change yet" apart from signed out.
     */
    private val _stravaSessionUpdate = MutableStateFlow<Boolean?>(null)
    val stravaSessionUpdate: StateFlow<Boolean?> = _stravaSessionUpdate

    private val _exportFolder = MutableStateFlow("")
    val exportFolder: StateFlow<String> = _exportFolder

    private val _isDevMode = MutableStateFlow(false)
    val isDevMode: StateFlow<Boolean> = _isDevMode

    val supportedLanguages = listOf("English")

    /**
     * These defaults last only until init runs; OS detection writes into this same instance.
     */
    var settings = Settings(
        unitSystem = UnitsSystem.METRIC,
        isDevMode = false,
        exportLocation = "",
        askToDelete = true,
        language = "English"
    )

    val availableDateFormats = listOf("dd/MM/yyyy", "MM/dd/yyyy", "yyyy-MM-dd", "dd MMM yyyy")
    val availableTimeFormats = arrayOf("h:mm a", "h:mm", "HH:mm")

    /**
     * The fallbacks equal the first entries of availableDateFormats and availableTimeFormats.
     */
    val dateFormatter get() = settings.dateFormatter ?: "dd/MM/yyyy"
    val timeFormatter get() = settings.timeFormatter ?: "h:mm a"

    init {
        // Without saved settings, detect the unit system and export folder from the OS
        DataBaseManager.loadFromCache(
            "general_settings_v4.json",
            Settings.serializer()
        )?.let { savedSettings ->
            settings = savedSettings
        } ?: run {
            getMeasurementSystem()
            getExportLocation()
        }

        // The flows are seeded after both branches, so they match either the loaded or the
        // detected values. Detected values are not saved here, so detection runs again at the next
        // start until some update saves the record.
        _unitSystem.value = settings.unitSystem
        _exportFolder.value = settings.exportLocation
        _isDevMode.value = settings.isDevMode
    }

    private fun getExportLocation() {
        settings.exportLocation = FileUtils.moviesFolder
    }

    private fun getMeasurementSystem() {
        val system: UnitsSystem =
            if (isWindows()) getWindowsMeasurementSystem() else getMacMeasurementSystem()
        settings.unitSystem = system
    }

    fun updateDateFormatter(value: String) {
        settings.dateFormatter = value
        saveSettings()
    }

    fun updateTimeFormatter(value: String) {
        settings.timeFormatter = value
        saveSettings()
    }

    fun updateLanguage(value: String) {
        settings.language = value
        saveSettings()
    }

    fun updateExportFolder(path: String) {
        settings.exportLocation = path
        _exportFolder.value = path
        saveSettings()
    }

    fun updateAskToDelete(value: Boolean) {
        settings.askToDelete = value
        saveSettings()
    }

    /**
     * A missing "version" key gives "no version", while a missing resource or a read error is
     * caught and gives "No version".
     */
    fun getVersion(): String {
        return try {
            val properties = Properties().apply {
                load(SettingsManager::class.java.getResourceAsStream("/version.properties"))
            }
            properties.getProperty("version") ?: "no version"
        } catch (ex: Exception) {
            ex.printStackTrace()
            "No version"
        }
    }

    fun toggleDevMode() {
        settings.isDevMode = !settings.isDevMode
        _isDevMode.value = settings.isDevMode
        saveSettings()
    }

    fun changeUnitSystem(unit: UnitsSystem) {
        // The flow is set before the record is saved, so collectors can see the new unit before
        // the write to the cache.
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

    private fun saveSettings() {
        DataBaseManager.saveToCache(
            "general_settings_v4.json",
            settings,
            Settings.serializer()
        )
    }

    private fun getMacMeasurementSystem(): UnitsSystem {
        return try {
            // Only the first output line is compared, in lower case. Any other answer, including
            // no output when the key is unset, falls back to METRIC.
            val process = Runtime.getRuntime().exec("defaults read -g AppleMeasurementUnits")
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
    }

    private fun getWindowsMeasurementSystem(): UnitsSystem {
        return try {
            val process =
                // The number format holds no measurement system: the user's regional setting
                // (iMeasure, 0 metric and 1 U.S.) is printed as the marker read below.
                Runtime.getRuntime().exec("powershell -Command \"'MeasurementSystem=' + (Get-ItemProperty 'HKCU:\\Control Panel\\International').iMeasure\"")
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
}
