/*
 * Callbacks for video-list fetches and for single videos deleted, added or changed.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.models.video.Video

interface VideosManagerListener {
    fun didStartFetchVideos()

    /**
     * Empty default body makes overriding optional.
     */
    fun didLoadVideoList(videos: List<Video>) {}

    fun didEndFetchVideos(videos: List<Video>, incidentsForReview: Int = 0)
    fun didDeletedVideo(name: String)
    fun didAddedVideo(video: Video)

    fun didChangedVideo(video: Video)
}
