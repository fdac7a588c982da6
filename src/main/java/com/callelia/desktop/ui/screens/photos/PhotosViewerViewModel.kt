/*
 * Keeps the position of one photo within a list and decodes that photo's file into an image flow,
 * away from the UI thread. Stepping goes through show, which sets the index, then the photo, then
 * calls load. This keeps the three flows moving together.
 */
package com.callelia.desktop.ui.screens.photos

import androidx.compose.ui.graphics.ImageBitmap
import com.alphicc.brick.TreeRouter
import com.callelia.desktop.models.photo.Photo
import com.callelia.desktop.ui.controls.loadImageBitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shows one photo of [photos] at a time, starting at [photo], and steps through them. */
class PhotosViewerViewModel(
    private val router: TreeRouter,
    photo: Photo,
    private val photos: List<Photo>,
) {
    data class PhotosScreenParams(
        val router: TreeRouter,
        val photo: Photo,
        val photos: List<Photo>,
    )

    private val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loadJob: Job? = null

    /**
     * The start index is found by file path. If the photo is not in the list, indexOfFirst gives
     * -1, which is raised to 0, so the first photo shows.
     */
    private val _index = MutableStateFlow(photos.indexOfFirst { it.filePath == photo.filePath }.coerceAtLeast(0))
    val index: StateFlow<Int> = _index

    /**
     * With an empty list, getOrNull(0) is null, so the photo passed in is used instead.
     */
    private val _photo = MutableStateFlow(photos.getOrNull(_index.value) ?: photo)
    val currentPhoto: StateFlow<Photo> = _photo

    /** The decoded current photo; null while it loads. */
    private val _image = MutableStateFlow<ImageBitmap?>(null)
    val image: StateFlow<ImageBitmap?> = _image

    val count: Int get() = photos.size

    init {
        load()
    }

    fun canGoBack(): Boolean = _index.value > 0

    /**
     * With an empty list, lastIndex is -1, so this is false and Next stays disabled.
     */
    fun canGoForward(): Boolean = _index.value < photos.lastIndex

    fun backwardPhoto() {
        if (canGoBack()) show(_index.value - 1)
    }

    fun forwardPhoto() {
        if (canGoForward()) show(_index.value + 1)
    }

    fun onBackClicked() {
        router.backChild()
    }

    fun onDestroy() {
        viewModelScope.cancel()
    }

    private fun show(index: Int) {
        _index.value = index
        _photo.value = photos[index]
        load()
    }

    private fun load() {
        // Cancelling the previous job first stops a slow decode of an earlier photo from
        // overwriting the image of the one now shown.
        loadJob?.cancel()
        _image.value = null
        // The path is read once here, so the job decodes the photo chosen at this call even if the
        // index changes before the job runs.
        val path = _photo.value.filePath
        loadJob = viewModelScope.launch {
            _image.value = withContext(Dispatchers.IO) { File(path).loadImageBitmap() }
        }
    }
}
