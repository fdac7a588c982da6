/*
 * Saves and loads JSON files by name in the app's temp folder, which is looked up once on first
 * use. Callers pass one of the file-name constants together with a KSerializer, and loading only
 * decodes what saving wrote when both use the same serializer for that name. The clearing methods
 * start a coroutine on Dispatchers.Default and return at once, so files may still be there when
 * the call returns.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.utils.FileUtils

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

@Suppress("detekt:LongMethod", "detekt:NestedBlockDepth")
object DataBaseManager {
    /**
     * Changing one of these names makes save and load use a different file, and data stored under
     * the old name is no longer read.
     */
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

    // Directory for storing cached files
    private val cacheDir: Path by lazy {
        val tempFolder = FileUtils.getTempFolder()
        Paths.get(tempFolder.toURI())
    }

    /**
     * Saves data to JSON file
     */
    fun <T> saveToCache(fileName: String, data: T?, serializer: KSerializer<T>) {
        // A null value writes nothing, so any existing file keeps its old content.
        data ?: return

        val file = cacheDir.resolve(fileName)
        val json = Json { prettyPrint = true }
        val jsonString = json.encodeToString(serializer, data)
        val byteArray = jsonString.toByteArray(Charsets.UTF_8)
        // With no open options, Files.write creates the file or truncates it, so each save
        // replaces the whole content.
        Files.write(file, byteArray)
    }

    /**
     * Loads data from JSON file
     */
    fun <T> loadFromCache(fileName: String, serializer: KSerializer<T>): T? {
        val file = cacheDir.resolve(fileName)
        if (Files.exists(file)) {
            // Extra fields in the file are skipped, but malformed JSON or a missing required field
            // still throws to the caller.
            val json = Json { ignoreUnknownKeys = true }
            val jsonString = Files.readString(file)
            return json.decodeFromString(serializer, jsonString)
        }
        // A missing file gives the same null as a value that was never saved.
        return null
    }

    /**
     * Deletes a specific JSON file
     */
    fun deleteFile(fileName: String): Boolean {
        val file = cacheDir.resolve(fileName)
        // Returns false when there was no file to delete.
        return Files.deleteIfExists(file)
    }

    /**
     * Deletes cached video, activity, image and log files and clears the temporary map folder
     */
    fun clearCache() {
        // The job is not returned or awaited, so the caller gets no completion signal and never
        // sees its exceptions.
        CoroutineScope(Dispatchers.Default).launch {
            FileUtils.deleteFilesWithNames(cacheDir, listOf("video_", "detail_activity", "activity_strava"))
            FileUtils.deleteFilesWithExtensions(cacheDir, listOf("jpg", "png", "log"))
            FileUtils.clearData(FileUtils.getTempMapFolder())
        }
    }

    /**
     * Like clearCache, this starts clearCacheAndSettingsTask in the background and returns without
     * waiting for it.
     */
    fun clearCacheAndSettings() {
        CoroutineScope(Dispatchers.Default).launch {
            clearCacheAndSettingsTask()
        }
    }
}
