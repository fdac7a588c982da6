/*
 * Callbacks for a video scan's start, each added video, its result, and folder changes.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.models.video.Video

interface VideosManagerListener {
    fun didStartFetchVideos()
    fun didEndFetchVideos(videos: List<Video>)
    fun didDeletedVideo(name: String)
    fun didAddedVideo(video: Video)
    fun didChangedVideo(video: Video)
}
