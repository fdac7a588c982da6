/*
 * Callbacks for a fetch of photos starting and ending, and for one photo being deleted, added or
 * changed.
 */
package com.callelia.desktop.managers

import com.callelia.desktop.models.photo.Photo

interface PhotosManagerListener {
    fun didStartFetchPhotos()
    fun didEndFetchPhotos(photos: List<Photo>)
    fun didDeletedPhoto(name: String)
    fun didAddedPhoto(photo: Photo)
    fun didChangedPhoto(photo: Photo)
}
