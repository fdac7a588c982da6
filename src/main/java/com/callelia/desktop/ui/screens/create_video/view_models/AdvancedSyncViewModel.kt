/*
 * Keeps the two offsets of the advanced sync screen as state flows the UI collects: load sets both
 * at once from cached values, and moveActivity and moveVideo nudge each one by relative seconds.
 */
package com.callelia.desktop.ui.screens.create_video.view_models

import com.callelia.desktop.models.video.Video
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/**
 * The advanced sync: the user moves the activity's map ([activityOffset]) and the video
 * ([videoOffset]) by seconds until the two show the same moment. [AdvancedCachedOffset] is how
 * the editor reads offsets cached per activity (advanced_sync.json).
 */
class AdvancedSyncViewModel(
    val videos: List<Video>,
    val video: Video,
    val activityId: Long,
    val startRideColor: String,
    val endRideColor: String,
    val isRotated: Boolean,
) {
    /**
     * Serializable, so kotlinx.serialization can write and read the pair as JSON.
     */
    @Serializable
    data class AdvancedCachedOffset(val activityOffset: Int, val videoOffset: Int)

    private val _activityOffset = MutableStateFlow(0)
    val activityOffset: StateFlow<Int> = _activityOffset

    private val _videoOffset = MutableStateFlow(0)
    val videoOffset: StateFlow<Int> = _videoOffset

    fun load(activityOffset: Int, videoOffset: Int) {
        _activityOffset.value = activityOffset
        _videoOffset.value = videoOffset
    }

    fun moveActivity(seconds: Int) {
        // Each call adds to the current value, so negative seconds move back and repeated calls
        // accumulate.
        _activityOffset.value += seconds
    }

    fun moveVideo(seconds: Int) {
        _videoOffset.value += seconds
    }
}
