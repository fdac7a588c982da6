/*
 * Loads each chosen path as a video, appends the ones that parse, caches the first path's folder,
 * then runs activity matching and merging.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.models.video.Video

import java.io.File

import kotlinx.serialization.builtins.serializer

internal suspend fun CreateVideoViewModel.chooseVideoFiles(files: List<String>) {
    files.forEach { file ->
        val videoFile = File(file)
        val video = Video.getVideoFromFile(videoFile)
        video?.let {
            _videos.value = _videos.value + it
        }
    }
    // Needs at least one path, since files[0] throws on an empty list; the folder is cached even
    // when no file parsed.
    val directory = File(files[0]).parent
    DataBaseManager.saveToCache("choose_video", directory, String.serializer())

    findActivesAndMergeVideos()
}
