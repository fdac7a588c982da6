/*
 * Imports the chosen video files into the view model, then recomputes which videos are active.
 * Each path is read into a Video. Failures are tracked and skipped, while successes are appended
 * to the view model's shared video list and counted in analytics. After the loop, the view model
 * merges its videos and the folder of the first file is cached for the next dialog.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.managers.AnalyticEvent
import com.callelia.desktop.managers.AnalyticsManager
import com.callelia.desktop.managers.AnalyticsProfile
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.models.video.Video

import java.io.File

import kotlinx.serialization.builtins.serializer

internal class ChooseVideoFilesAction(
    private val files: List<String>,
    private val viewModel: CreateVideoViewModel,
) {
    suspend fun run() {
        var atLeastOneVideoImported = false
        files.forEach { filePath ->
            val file = File(filePath)
            val video = Video.getVideoFromFile(file)
            if (video == null) {
                AnalyticsManager.trackEvent(AnalyticEvent.IMPORT_VIDEO_FAILED, hashMapOf("reason" to "getVideoFromFile is null"))
                return@forEach
            }
            viewModel._videos.value += video

            atLeastOneVideoImported = true
            AnalyticsManager.trackEvent(
                AnalyticEvent.IMPORT_VIDEO_SUCCESS,
                hashMapOf("filepath" to filePath),
            )
            AnalyticsProfile.incrementProfile("videosImported")
        }
        // The last-import timestamp is only touched when at least one file was read, so a batch of
        // failures leaves it unchanged.
        if (atLeastOneVideoImported) {
            AnalyticsProfile.touch("lastImportAt")
        }
        viewModel.findActivesAndMergeVideos()
        // Remember the directory of the chosen files for the next file dialog
        DataBaseManager.saveToCache("choose_video", File(files[0]).parent, String.serializer())
    }
}
