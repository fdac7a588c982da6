package com.callelia.desktop.managers

import com.callelia.desktop.AppFileLogger
import com.callelia.desktop.utils.FileUtils
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

object DataBaseManager {

    private val cacheDir: Path by lazy {
        val tempFolder = FileUtils.getTempFolder()
        Paths.get(tempFolder.toURI())
    }

    const val DEVICES = "devices_v11.json"

    const val VERSIONS = "device_firmware_versions.json"

    const val YOUTUBE_TOKEN_INFO = "youtube_token_info_v3.json"

    const val YOUTUBE_PROFILE_INFO = "youtube_profile_info_v3.json"

    const val STRAVA_TOKEN_INFO = "strava_token_info.json"

    const val STRAVA_ATHLETE_INFO = "strava_athlete_info.json"

    const val VIDEO_SETTINGS = "video_settings_v3.json"

    const val TRAMLINE_SETTINGS = "tramline_settings_v5.json"

    const val OVERLAY_SETTINGS = "overlay_settings_v2.json"

    const val GENERAL_SETTINGS = "general_settings_v4.json"

    const val FIT_DIRECTORY = "fit_directory"

    const val CHOOSE_VIDEO_DIRECTORY = "choose_video"

    const val ADVANCED_SYNC = "advanced_sync.json"

    private val _corruptedFiles = MutableStateFlow<List<String>>(emptyList())


    /**
     * A null value writes nothing and leaves any existing file untouched. Write failures are only
     * logged, so callers never see an exception.
     */
    fun <T> saveToCache(fileName: String, data: T?, serializer: KSerializer<T>) {
        if (data != null) {
            try {
                val file = cacheDir.resolve(fileName)
                val json = Json { prettyPrint = true }
                val serializedData = json.encodeToString(serializer, data)
                // With no open options this creates the file or truncates it, so each save fully
                // replaces the earlier content.
                Files.write(file, serializedData.toByteArray())
                AppFileLogger.log("DataBaseManager: Saved ${fileName} to ${file.toAbsolutePath()}")
            } catch (e: Exception) {
                AppFileLogger.log("DataBaseManager: Failed saving $fileName")
                AppFileLogger.log("Exception: ${e.localizedMessage}\n\n" )
                AppFileLogger.log(e.stackTraceToString())
            }

        }
    }

    /**
     * Returns null when the file is absent or does not decode, so a damaged file counts as nothing
     * usable. Read errors propagate to the caller, unlike in saveToCache.
     */
    fun <T> loadFromCache(fileName: String, serializer: KSerializer<T>): T? {
        val file = cacheDir.resolve(fileName)
        return if (Files.exists(file)) {
            // Extra fields in the stored JSON are skipped instead of failing the decode.
            val json = Json { ignoreUnknownKeys = true }
            val data = Files.readString(file)
            try {
                json.decodeFromString(serializer, data)
            } catch (e: IllegalArgumentException) {
                // Malformed JSON or content that does not fit the type: the file is listed for the
                // corrupted-cache dialog and the caller goes on as if it were absent.
                _corruptedFiles.update { if (fileName in it) it else it + fileName }
                null
            }
        } else {
            null
        }
    }

    /** The file's text as it is, for logging a file that does not decode; null when absent. */
    fun loadTextFromCache(fileName: String): String? {
        val file = cacheDir.resolve(fileName)
        return if (Files.exists(file)) Files.readString(file) else null
    }

    /** The cache files that failed to decode in this run, by name, in the order they were met. */
    fun getCorruptedFiles(): StateFlow<List<String>> = _corruptedFiles

    fun deleteFile(fileName: String): Boolean {
        val file = cacheDir.resolve(fileName)
        // False means there was no file to delete.
        return Files.deleteIfExists(file)
    }

    fun clearCache() {
        // Returns at once, before clearing finishes. The scope is created per call and not tied to
        // any lifecycle.
        CoroutineScope(Dispatchers.Default).launch {
            clearCacheFiles()
        }
    }

    fun clearCacheAndSettings() {
        CoroutineScope(Dispatchers.Default).launch {
            clearCacheAndSettingsFiles()
        }
    }

    private fun clearCacheFiles() {
        val cacheDir = FileUtils.getTempFolder()
        FileUtils.deleteFilesWithNames(cacheDir, listOf("video_", "detail_activity", "activity_strava"))
        FileUtils.deleteFilesWithExtensions(cacheDir, listOf("jpg", "png", "log"))
        FileUtils.clearData(FileUtils.getTempMapFolder())
    }

    private fun clearCacheAndSettingsFiles() {
        clearCacheFiles()
        listOf(GENERAL_SETTINGS, VIDEO_SETTINGS, TRAMLINE_SETTINGS, OVERLAY_SETTINGS, ADVANCED_SYNC, FIT_DIRECTORY, CHOOSE_VIDEO_DIRECTORY)
            .forEach { deleteFile(it) }
    }

}
