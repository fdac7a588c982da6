/*
 * Wraps a Video or a Photo in one sealed type, so listeners can handle both with an exhaustive
 * when.
 */
package com.callelia.desktop.utils

import com.callelia.desktop.models.photo.Photo
import com.callelia.desktop.models.video.Video

/** A file that a FolderMonitor reports, read as the media type it watches. */
sealed interface Media

data class VideoMedia(val video: Video) : Media

data class PhotoMedia(val photo: Photo) : Media
