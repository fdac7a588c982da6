/*
 * Decides which footage is listed. Videos are filtered by their locked flag when the option is on;
 * photos are always passed through unchanged.
 */
package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.models.photo.Photo
import com.callelia.desktop.models.video.Video

/** Which footage is shown: with [showOnlyLockedFiles], only the locked (incident) videos. */
data class FootageFilterOption(
    val showOnlyLockedFiles: Boolean = false,
) {
    fun filterVideos(videos: List<Video>): List<Video> =
        if (showOnlyLockedFiles) videos.filter { it.isLockedFile } else videos

    /** Photos are never locked, so the locked-only filter leaves them as they are. */
    fun filterPhotos(photos: List<Photo>): List<Photo> = photos
}
