/*
 * Turns each chosen path into a video appended to the view model's list, logging an analytics
 * event per path, then merges once and caches the first path's folder.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.models.video.Video
import java.io.File
import kotlinx.serialization.builtins.serializer

suspend fun CreateVideoViewModel.chooseVideoFiles(files: List<String>) {
    files.forEach { path ->
        val videoFile = File(path)
        val video = Video.getVideoFromFile(videoFile)
        // Files that yield no video are skipped and only reported with a failure reason.
        video?.let {
            _videos.value += it
            AnalyticsManager.trackEvent(AnalyticEvent.IMPORT_VIDEO_SUCCESS)
        } ?: AnalyticsManager.trackEvent(AnalyticEvent.IMPORT_VIDEO_FAILED, hashMapOf("reason" to "getVideoFromFile is null"))
    }
    findActivesAndMergeVideos()

    // save cache
    val directory = File(files[0]).parent
    DataBaseManager.saveToCache("choose_video", directory, String.serializer())
}
