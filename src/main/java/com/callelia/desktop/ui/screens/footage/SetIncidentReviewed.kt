package com.callelia.desktop.ui.screens.footage

import com.callelia.desktop.managers.IncidentsReviewStore
import com.callelia.desktop.models.video.Video
import java.io.File

/**
 * Sets the `isReviewed` flag on an incident clip's file, patches the
 * in-memory copy and adjusts the device's incident count accordingly.
 */
internal suspend fun FootageViewModel.markIncidentReviewed(video: Video, reviewed: Boolean) {
    // The file is written first; if this throws, neither the in-memory copy nor the count changes.
    Video.setReviewedStatus(File(video.filePath), reviewed)
    optimisticReplaceReviewed(video.filePath, reviewed)
    // Unreviewing counts it; reviewing retires it.
    val delta = if (video.metadata.isReviewed == true) 1 else -1
    // Without a device key the count is left as it was.
    deviceKey()?.let { IncidentsReviewStore.delta(it, delta) }
}
